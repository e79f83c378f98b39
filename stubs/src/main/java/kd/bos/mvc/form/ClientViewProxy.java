// Stand-in for the host platform's browser-side proxy: records and prints every client call.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Out;
import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final String pageId;
    private final List<Object[]> calls = new ArrayList<>();
    private final Map<String, Object> viewState = new HashMap<>();

    public ClientViewProxy(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        // Each call is recorded in calls and printed through Out rather than sent to a browser
        // page, as the platform's proxy does.
        calls.add(new Object[] {key, method, args});
        Out.line("[client] " + pageId + " " + key + "." + method + " " + JSON.toJSONString(args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        calls.add(new Object[] {key, property, new Object[] {value}});
        Out.line("[client] " + pageId + " " + key + "." + property + " = " + JSON.toJSONString(value));
    }

    @Override
    public Object getViewState(String key) {
        return viewState.get(key);
    }

    /** the browser's state of a control, as the shell's spread lines post it */
    public void putViewState(String key, Object state) {
        viewState.put(key, state);
    }

    public List<Object[]> getCalls() {
        return calls;
    }
}
