// Host stand-in: opens forms from their metadata and calls their plug-ins in the host's order,
// keeps the forms the user has open, runs operations (a copy opens the bill new from the copied row),
// confirm boxes and close callbacks.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Host {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Deque<FormView> STACK = new ArrayDeque<>();
    private static final Deque<Object[]> CONFIRMS = new ArrayDeque<>();
    private static final Set<FormShowParameter> COPIES = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int pageSeq;
    private static FormView focus;
    private static final String MAIN_PAGE = "main_page";
    /** the kinds of operation that work on the selected rows of a list: refused when none is selected */
    private static final String ROW_OPERATIONS = "save|submit|unsubmit|audit|unaudit|delete|enable|disable|copy";
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.form.spread.", "kd.bos.list."};

    private Host() {
    }

    /** forgets every form, confirm, stored row and printed line */
    public static synchronized void reset() {
        VIEWS.clear();
        STACK.clear();
        CONFIRMS.clear();
        COPIES.clear();
        pageSeq = 0;
        focus = null;
        Store.reset();
        Out.clear();
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** the form the user works on: the last one opened that is not embedded in another */
    public static FormView top() {
        if (focus != null) {
            return focus;
        }
        if (STACK.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return STACK.peek();
    }

    /** the embedded form the shell's next action works on instead of the top form (null: the top form) */
    static void focus(FormView view) {
        focus = view;
    }

    public static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /** the platform's main page: the parent of every form opened as a main tab; it has no plug-ins */
    public static FormView mainPage() {
        FormView main = VIEWS.get(MAIN_PAGE);
        if (main == null) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(MAIN_PAGE);
            param.setPageId(MAIN_PAGE);
            main = new FormView(param, Meta.get(MAIN_PAGE), null);
            VIEWS.put(MAIN_PAGE, main);
        }
        return main;
    }

    /** new instances of the plug-ins of the view's form, in the metadata's order */
    static List<AbstractFormPlugin> plugins(FormView view) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String className : view.meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of " + view.meta.id + ": " + e, e);
            }
        }
        return plugins;
    }

    /**
     * one request of the browser to a form: like the platform, the host serves it with new instances of the
     * form's plug-ins (unless the form is already serving a request, whose plug-ins go on)
     */
    public static void request(FormView view, Runnable work) {
        if (view.busy) {
            work.run();
            return;
        }
        view.renew();
        view.busy = true;
        try {
            work.run();
        } finally {
            view.busy = false;
        }
    }

    public static FormView open(FormShowParameter param, FormView parent) {
        if (parent == null) {
            parent = mainPage();
        }
        Meta meta = Meta.get(param.getFormId());
        if (param instanceof ListShowParameter && !"list".equals(meta.kind)) {
            meta = Meta.listOf(((ListShowParameter) param).getBillFormId());
        }
        if (param.getPageId() == null || VIEWS.containsKey(param.getPageId())) {
            param.setPageId(param.getFormId() + "-" + (++pageSeq));
        }
        param.setParentPageId(parent.getPageId());
        FormView view = "list".equals(meta.kind) ? new ListView(param, meta, parent) : new FormView(param, meta, parent);
        VIEWS.put(param.getPageId(), view);
        CloseCallBack cb = param.getCloseCallBack();
        Out.line("[form] open " + meta.id + " " + param.getPageId()
                + (param.getCustomParams().isEmpty() ? "" : " " + JSON.toJSONString(shorten(Json.plain(param.getCustomParams(), 1))))
                + (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null
                    ? " pk=" + ((BillShowParameter) param).getPkId() : "")
                + (cb == null ? "" : " callback=" + cb.getActionId())
                + " " + param.getOpenStyle().getShowType()
                + (param.getOpenStyle().getTargetKey() == null ? "" : "@" + param.getOpenStyle().getTargetKey())
                + " " + param.getStatus());
        String caption = param.getCaption();
        view.renew();
        EventObject e = new EventObject(view);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view);
        view.plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            VIEWS.remove(param.getPageId());
            Out.line("[form] not opened " + meta.id + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return null;
        }
        if (param.getOpenStyle().getShowType() != ShowType.InContainer) {
            STACK.push(view);
        }
        view.load();
        view.plugins.forEach(p -> p.beforeBindData(e));
        view.plugins.forEach(p -> p.afterBindData(e));
        if (param.getCaption() != null && !param.getCaption().equals(caption)) {
            Out.line("[caption] " + meta.id + " " + param.getCaption());
        }
        return view;
    }

    /** long texts of printed custom params (serialized objects) as their start and length */
    private static Object shorten(Object params) {
        Map<Object, Object> map = new LinkedHashMap<>((Map<?, ?>) params);
        map.replaceAll((k, v) -> v instanceof String && ((String) v).length() > 80
                ? ((String) v).substring(0, 20) + "… (" + ((String) v).length() + " chars)" : v);
        return map;
    }

    /** the copy operation: the bill form opens new (ADDNEW) with the pk of the row it copies */
    public static FormView copy(FormView from, Object pk) {
        String formId = from instanceof ListView ? ((ListView) from).getBillFormId() : from.getFormId();
        BillShowParameter param = "base".equals(Meta.get(formId).kind) ? new BaseShowParameter() : new BillShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        COPIES.add(param);
        return open(param, from);
    }

    static boolean isCopy(FormShowParameter param) {
        return COPIES.contains(param);
    }

    public static void close(FormView view) {
        if (view.closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.plugins.forEach(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Out.line("[form] close cancelled " + view.getFormId());
            return;
        }
        view.closed = true;
        STACK.remove(view);
        VIEWS.remove(view.getPageId());
        Out.line("[form] close " + view.getFormId() + " " + view.getPageId()
                + (view.returnData == null ? "" : " returns " + Json.show(view.returnData)));
        CloseCallBack cb = view.getFormShowParameter().getCloseCallBack();
        FormView parent = view.parent;
        if (cb == null && parent != null && view instanceof ListView) {
            ((ListView) view).answerF7(parent);
        }
        if (cb != null && parent != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, cb.getActionId(), view.returnData);
            request(parent, () -> targets(parent, cb.getPlugin(), cb.getClassName()).forEach(p -> p.closedCallBack(event)));
        }
    }

    /** the plug-ins a callback goes to: those of the callback's plug-in class (a new request has new instances) */
    private static List<AbstractFormPlugin> targets(FormView view, Object plugin, String className) {
        List<AbstractFormPlugin> list = new ArrayList<>();
        String name = plugin != null ? plugin.getClass().getName() : className;
        for (AbstractFormPlugin p : view.plugins) {
            if (name == null || p.getClass().getName().equals(name)) {
                list.add(p);
            }
        }
        if (list.isEmpty() && plugin instanceof AbstractFormPlugin) {
            list.add((AbstractFormPlugin) plugin);
        }
        return list;
    }

    public static void confirm(FormView view, String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        CONFIRMS.push(new Object[] {view, listener, options});
        Out.line("[confirm] " + msg + (listener == null ? "" : " (" + listener.getCallBackId() + ")"));
    }

    public static boolean hasConfirm() {
        return !CONFIRMS.isEmpty();
    }

    /** the user answers the last confirm box */
    public static void answer(boolean yes) {
        if (CONFIRMS.isEmpty()) {
            throw new IllegalStateException("no confirm box is open");
        }
        Object[] c = CONFIRMS.pop();
        FormView view = (FormView) c[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) c[1];
        if (listener == null) {
            return;
        }
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : (c[2] == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        request(view, () -> targets(view, listener.getPlugin(), null).forEach(p -> p.confirmCallBack(event)));
    }

    /** runs an operation as its button does: plug-ins' beforeDoOperation, the work, afterDoOperation */
    public static OperationResult operate(FormView view, String key, OperateOption option) {
        Meta.Op op = view.meta.operations.get(key);
        String kind = op != null && op.kind != null ? op.kind : key;
        OperationResult result = new OperationResult();
        if (view instanceof ListView && kind.matches(ROW_OPERATIONS) && ((ListView) view).getSelectedRows().isEmpty()) {
            view.showTipNotification("请选择要执行的数据。");
            result.setSuccess(false);
            return result;
        }
        FormOperate operate = new FormOperate(key, option, view);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins)) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            Out.line("[op] " + key + " cancelled");
            return result;
        }
        if (!"refresh".equals(kind) && !"close".equals(kind) && !mustInputFilled(view)) {
            result.setSuccess(false);
            Out.line("[op] " + key + " failed");
            return result;
        }
        List<DynamicObject> entities = view.operationEntities();
        Operations.execute(view, key, kind, op == null ? null : op.opplugin, operate.getOption(), entities, result);
        Out.line("[op] " + key + (result.isSuccess() ? " ok" : " failed") 
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        if (view instanceof ListView && !view.closed && !"refresh".equals(kind) && result.isSuccess()) {
            view.refresh();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** the must-input fields of the form have values; else a tip names the first empty one */
    private static boolean mustInputFilled(FormView view) {
        for (Control c : view.controls().values()) {
            if (c instanceof FieldEdit && ((FieldEdit) c).isMustInput()) {
                Object v = view.getModel().getValue(c.getKey());
                if (v == null || v.toString().trim().isEmpty()) {
                    view.showTipNotification("请按要求填写“" + c.getKey() + "”。");
                    return false;
                }
            }
        }
        return true;
    }

    /** runs an entity's operation on the server, without a form (OperationServiceHelper) */
    public static OperationResult serverOperate(String entity, String key, List<DynamicObject> objs, OperateOption option) {
        Meta meta = Meta.ofEntity(entity);
        Meta.Op op = meta == null ? null : meta.operations.get(key);
        OperationResult result = new OperationResult();
        Operations.execute(null, key, op != null && op.kind != null ? op.kind : key, op == null ? null : op.opplugin,
                option, objs, result);
        Out.line("[op] " + entity + " " + key + (result.isSuccess() ? " ok" : " failed")
                + (result.getMessage() == null ? "" : ": " + result.getMessage()));
        return result;
    }

    /** the control of a key: its class from the metadata, else from its field's type */
    public static Control newControl(Meta meta, String key) {
        String type = controlSpec(meta, key)[0];
        if (type == null) {
            Meta.Field f = Meta.find(Meta.type(meta.entity).getFields(), key, new ArrayList<>());
            type = f == null ? "Control" : Operations.editorOf(f.type);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no control class " + type + " for " + key);
    }

    /** the metadata of a control: "Type" or "Type:operationKey" */
    public static String[] controlSpec(Meta meta, String key) {
        String spec = meta.controls.get(key);
        if (spec == null) {
            return new String[] {null, null};
        }
        int colon = spec.indexOf(':');
        return colon < 0 ? new String[] {spec, null} : new String[] {spec.substring(0, colon), spec.substring(colon + 1)};
    }
}
