// Stand-in for the host platform's control: a key on a view; what it does in the browser is printed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** a new request: the listeners of the old plug-ins leave the control (the new ones register theirs) */
    public void clearListeners() {
        clickListeners.clear();
        itemClickListeners.clear();
    }

    /** sends one call to the browser */
    protected void client(String method, Object... args) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, method, args);
    }
}
