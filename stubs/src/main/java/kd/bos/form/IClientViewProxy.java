// Stand-in for the host platform's browser-side proxy: records and prints every client call.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    Object getViewState(String key);
}
