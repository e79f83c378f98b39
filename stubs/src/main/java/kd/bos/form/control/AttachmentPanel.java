// Stand-in for the host platform's attachment panel: its upload listeners, and the attachments bound to it
// (sent to the browser).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void bindData(Object attachments) {
        client("bindData", attachments);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        uploadListeners.clear();
    }
}
