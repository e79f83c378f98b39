// Host stand-in: the form view. Builds the model from the metadata, holds the plug-ins, page cache,
// controls and services, and prints what the user sees (notifications, confirms, visibility, forms).
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final Meta meta;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final ClientViewProxy proxy;
    Object returnData;
    boolean closed;
    /** the form is serving a request (Host.request) */
    boolean busy;

    public FormView(FormShowParameter parameter, Meta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.proxy = new ClientViewProxy(parameter.getPageId());
        services.put(IClientViewProxy.class, proxy);
        services.put(ClientViewProxy.class, proxy);
        DynamicObject data = new DynamicObject(Meta.type(meta.entity));
        this.model = new AbstractFormDataModel(data, e -> plugins.forEach(p -> p.propertyChanged(e)));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Meta getMeta() {
        return meta;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.entity;
    }

    @Override
    public String getFormId() {
        return meta.id;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = Host.newControl(meta, key);
            control.setKey(key);
            control.setView(this);
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            for (AbstractFormPlugin p : plugins) {
                p.onGetControl(args);
            }
            control = args.getControl();
            controls.put(key, control);
        }
        return (T) control;
    }

    public Map<String, Control> controls() {
        return controls;
    }

    @Override
    public void showForm(FormShowParameter param) {
        Host.open(param, this);
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        Host.confirm(this, msg, options, listener);
    }

    /**
     * This stub drops the detail text, the confirm type and the button names, whereas the platform
     * shows the detail under the message and puts the given names on the buttons.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames) {
        Host.confirm(this, msg, options, listener);
    }

    @Override
    public void showTipNotification(String msg) {
        Out.line("[tip] " + msg);
    }

    /**
     * The display time is ignored here, whereas the platform keeps the tip up for that many
     * milliseconds.
     */
    @Override
    public void showTipNotification(String msg, int ms) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Out.line("[error] " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Out.line("[success] " + msg);
    }

    /**
     * The display time is ignored, as in showTipNotification.
     */
    @Override
    public void showSuccessNotification(String msg, int ms) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        Out.line("[message] " + msg);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        if (tip.getTip() != null && !tip.getTip().isEmpty()) {// an empty tip clears the field's tip
            Out.line("[fieldtip] " + tip.getFieldKey() + ": " + tip.getTip());
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        Out.line("[visible] " + getFormId() + " " + String.join(",", keys) + " = " + visible);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        Out.line("[enable] " + getFormId() + " " + String.join(",", keys) + " = " + enable);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        Out.line("[enable] " + getFormId() + " " + String.join(",", keys) + " row " + row + " = " + enable);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Out.line("[status] " + getFormId() + " " + status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        Out.line("[title] " + title);
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        return Host.operate(this, key, option);
    }

    /**
     * This overload and the two below do nothing here, whereas the platform sends the model's
     * current values of the form, field or row to the browser.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> map) {
        Out.line("[control] " + getFormId() + " " + key + " " + JSON.toJSONString(map));
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Does nothing here, whereas the platform writes the show parameter to the page cache so later
     * requests see its changes; in this stub the same parameter object stays on the view across
     * requests, so changes are kept anyway.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    /**
     * a new request: new instances of the plug-ins (initialize, onGetControl of the controls in use, registerListener);
     * the old instances' listeners leave the controls
     */
    void renew() {
        plugins.clear();
        plugins.addAll(Host.plugins(this));
        plugins.forEach(AbstractFormPlugin::initialize);
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            c.getValue().clearListeners();
            OnGetControlArgs args = new OnGetControlArgs(this, c.getKey(), c.getValue());
            plugins.forEach(p -> p.onGetControl(args));
            c.setValue(args.getControl());
        }
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** loads the stored row of the shown pk into the model, or creates new data */
    void load() {
        EventObject e = new EventObject(this);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && Host.isCopy(parameter) && Store.exists(meta.entity, pk)) {
            DynamicObject data = Store.load(meta.entity, pk);
            newIds(data);
            model.setData(data);
            plugins.forEach(p -> p.afterCopyData(e));
        } else if (pk != null && Store.exists(meta.entity, pk)) {
            model.setData(Store.load(meta.entity, pk));
            plugins.forEach(p -> p.afterLoadData(e));
        } else {
            DynamicObject data = new DynamicObject(Meta.type(meta.entity));
            data.getDataEntityType().getFields().values().stream().filter(f -> f.dflt != null)
                    .forEach(f -> data.get(f.name));
            model.setData(data);
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        model.setDataChanged(false);
    }

    /** a copied row gets new ids when it is saved: its own and its entry rows' ids are cleared */
    private static void newIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Meta.Field f = obj.getDataEntityType().getField(e.getKey());
            if (f != null && f.isEntry() && e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(FormView::newIds);
            }
        }
    }

    /** the refresh operation: loads the data again and binds it again */
    public void refresh() {
        load();
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    /** the rows an operation works on: the form's data */
    List<DynamicObject> operationEntities() {
        List<DynamicObject> list = new ArrayList<>();
        list.add(model.getDataEntity());
        return list;
    }

    @Override
    public String toString() {
        return getFormId() + "(" + getPageId() + ")";
    }

    /** the page cache: string values kept per page */
    static class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void put(Map<String, String> map) {
            map.forEach(this::put);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }

    static List<String> list(String... keys) {
        return Arrays.asList(keys);
    }
}
