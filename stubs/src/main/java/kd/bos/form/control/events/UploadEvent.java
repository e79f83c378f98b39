// Stand-in for the host platform's upload event: the uploaded files (maps of name, url, description, ...).
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public void setUrls(Object[] urls) {
        this.urls = urls;
    }
}
