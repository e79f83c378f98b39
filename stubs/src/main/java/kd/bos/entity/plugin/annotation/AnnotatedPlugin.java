// Stand-in for the host platform's description of a deployed plug-in class.
package kd.bos.entity.plugin.annotation;

import java.io.Serializable;

public class AnnotatedPlugin implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String className;

    public AnnotatedPlugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
