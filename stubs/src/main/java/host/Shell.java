// Host stand-in: the start. Plays the host and the user: reads a script, one action per line
// ('#' comments), and prints every effect a user would see. See README.md for the script format.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;

public final class Shell {
    /** the lines that are a request of the browser to the top form */
    private static final String REQUESTS = "upload|set|row|click|item|op|f7|select|link|pks|return|close|spread";

    private Shell() {
    }

    public static void main(String[] args) throws IOException {
        List<String> lines = args.length > 0 ? Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new java.util.ArrayList<>();
        if (args.length == 0) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String l = in.readLine(); l != null; l = in.readLine()) {
                lines.add(l);
            }
        }
        for (String line : lines) {
            try {
                run(line);
            } catch (RuntimeException e) {
                Out.line("[fail] " + line + ": " + e);
            }
        }
    }

    /** runs the script lines in order */
    public static void run(String... lines) {
        for (String line : lines) {
            exec(line);
        }
    }

    /** runs one script line */
    public static void exec(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        Out.line("> " + text);
        perform(text);
    }

    private static void perform(String text) {
        String[] p = text.split("\\s+", 2);
        String rest = p.length > 1 ? p[1] : "";
        String[] words = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (p[0].matches(REQUESTS)) {
            Host.request(Host.top(), () -> act(p[0], rest, words, text));
        } else {
            act(p[0], rest, words, text);
        }
    }

    private static void act(String verb, String rest, String[] words, String text) {
        switch (verb) {
            case "data":
                data(words[0], rest.substring(words[0].length()).trim());
                break;
            case "in":
                in(words[0], rest.substring(words[0].length()).trim());
                break;
            case "open":
                open(words, rest, null);
                break;
            case "child":
                open(words, rest, Host.top());
                break;
            case "upload":
                upload(Host.top(), words[0], rest.substring(words[0].length()).trim());
                break;
            case "set":
                set(words, rest);
                break;
            case "row":
                row(words[0], Integer.parseInt(words[1]));
                break;
            case "click":
                click(Host.top(), words[0]);
                break;
            case "item":
                item(Host.top(), words[0], words[1]);
                break;
            case "op":
                op(words[0], rest.substring(words[0].length()).trim());
                break;
            case "f7":
                f7(Host.top(), words[0], words.length > 1 ? Integer.parseInt(words[1]) : -1);
                break;
            case "select":
                select(Host.top(), words);
                break;
            case "link":
                ((ListView) Host.top()).link(words[0], words[1]);
                break;
            case "pks":
                ((ListView) Host.top()).pick(java.util.Arrays.asList(words));
                break;
            case "answer":
                Host.answer("yes".equals(words[0]));
                break;
            case "return":
                Host.top().returnDataToParent(JSON.parse(rest));
                Host.top().close();
                break;
            case "close":
                Host.top().close();
                break;
            case "spread":
                spread(words[0], rest.substring(words[0].length()).trim());
                break;
            case "show":
                Out.line("[show] " + words[0] + " = " + Json.show(Host.top().getModel().getValue(words[0])));
                break;
            case "dump":
                for (DynamicObject row : Store.query(words[0])) {
                    Out.line("[row] " + words[0] + " " + Json.show(row));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown script line: " + text);
        }
    }

    /** runs a line on the last opened form of that id that is embedded in another (shown InContainer) */
    private static void in(String formId, String line) {
        FormView target = null;
        for (FormView view : Host.views()) {
            if (view.getFormId().equals(formId)) {
                target = view;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("no open form " + formId);
        }
        Host.focus(target);
        try {
            perform(line);
        } finally {
            Host.focus(null);
        }
    }

    private static void data(String entity, String json) {
        DynamicObject row = Json.row(Meta.type(entity), JSON.parseObject(json));
        Store.save(row);
        Out.line("[data] " + entity + " " + row.getPkValue());
    }

    /** opens a form: from the shell, or as a child of the top form (as its plug-in's showForm does) */
    private static void open(String[] words, String rest, FormView parent) {
        String formId = words[0];
        Meta meta = Meta.get(formId);
        String tail = rest.substring(formId.length()).trim();
        Object pk = null;
        if (!tail.isEmpty() && !tail.startsWith("{")) {
            String first = tail.split("\\s+")[0];
            pk = Store.key(first);
            tail = tail.substring(first.length()).trim();
        }
        FormShowParameter param;
        if ("list".equals(meta.kind)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(meta.billForm == null ? meta.entity : meta.billForm);
            param = lp;
        } else if ("bill".equals(meta.kind) || "base".equals(meta.kind)) {
            BillShowParameter bp = "base".equals(meta.kind) ? new BaseShowParameter() : new BillShowParameter();
            bp.setPkId(pk);
            bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            param = bp;
        } else {
            param = new FormShowParameter();
        }
        param.setFormId(formId);
        param.getOpenStyle().setShowType(parent == null ? ShowType.MainNewTabPage : ShowType.Modal);
        if (!tail.isEmpty()) {
            JSONObject params = JSON.parseObject(tail);
            for (String key : params.keySet()) {
                Object v = params.get(key);
                param.setCustomParam(key, v instanceof Integer ? Long.valueOf((Integer) v) : v);
            }
        }
        Host.open(param, parent);
    }

    /**
     * the user uploads files ([{"name":..,"url":..}]) to an attachment panel of the top form: its upload
     * listeners see them first, then they are kept on the form's data
     */
    @SuppressWarnings("unchecked")
    private static void upload(FormView view, String key, String json) {
        AttachmentPanel panel = view.getControl(key);
        Object[] urls = JSON.parseArray(json).stream().map(o -> new LinkedHashMap<String, String>((Map<String, String>) o))
                .toArray();
        UploadEvent event = new UploadEvent(panel, urls);
        panel.getUploadListeners().forEach(l -> l.upload(event));
        List<Map<String, Object>> files = new ArrayList<>();
        for (Object url : event.getUrls()) {
            files.add(new LinkedHashMap<>((Map<String, Object>) url));
        }
        AttachmentServiceHelper.upload(view.getEntityId(), view.getModel().getDataEntity().getPkValue(), key, files);
        Out.line("[upload] " + key + " " + JSON.toJSONString(files));
    }

    private static void set(String[] words, String rest) {
        FormView view = Host.top();
        String field = words[0];
        String tail = rest.substring(field.length()).trim();
        int row = -1;
        int space = tail.lastIndexOf(' ');
        if (space > 0 && tail.substring(space + 1).matches("\\d+") && isJson(tail.substring(0, space))) {
            row = Integer.parseInt(tail.substring(space + 1));
            tail = tail.substring(0, space).trim();
        }
        Object value = JSON.parse(tail);
        Meta.Field f = Meta.find(fields(view), field, new java.util.ArrayList<>());
        value = Json.value(f, value, view.getModel().getDataEntity());
        view.getModel().setValue(field, value, row);
    }

    private static java.util.Map<String, Meta.Field> fields(FormView view) {
        return view.getModel().getDataEntity().getDataEntityType().getFields();
    }

    /** selects rows of the top list, or rows of an entry grid: select <entryKey> <n>... */
    private static void select(FormView view, String[] words) {
        if (view instanceof ListView) {
            ((ListView) view).select(java.util.Arrays.asList(words));
            return;
        }
        int[] rows = new int[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            rows[i - 1] = Integer.parseInt(words[i]);
        }
        ((EntryGrid) view.getControl(words[0])).selectRows(rows);
        Out.line("[select] " + words[0] + " " + java.util.Arrays.toString(rows));
    }

    private static boolean isJson(String text) {
        try {
            JSON.parse(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void row(String entryKey, int n) {
        FormView view = Host.top();
        while (view.getModel().getEntryRowCount(entryKey) <= n) {
            view.getModel().createNewEntryRow(entryKey);
        }
        view.getModel().setEntryCurrentRowIndex(entryKey, n);
        Out.line("[row] " + entryKey + " " + n);
    }

    /** the user clicks a control: its click listeners, then the operation it is bound to */
    public static void click(FormView view, String key) {
        Control control = view.getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : control.getClickListeners()) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            Out.line("[click] " + key + " cancelled");
            return;
        }
        for (ClickListener l : control.getClickListeners()) {
            l.click(new EventObject(control));
        }
        String opKey = Host.controlSpec(view.meta, key)[1];
        if (opKey != null) {
            Host.operate(view, opKey, OperateOption.create());
        }
    }

    /** the user opens the F7 lookup of a basedata field: its BeforeF7SelectListeners, then the lookup list */
    public static void f7(FormView view, String field, int row) {
        List<String> path = new java.util.ArrayList<>();
        Meta.Field f = Meta.find(fields(view), field, path);
        if (row >= 0 && !path.isEmpty()) {
            view.getModel().setEntryCurrentRowIndex(path.get(path.size() - 1), row);
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(f.entity);
        param.setLookUp(true);
        param.setMultiSelect("mulbasedata".equals(f.type));
        BasedataEdit edit = view.getControl(field);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, f, row < 0 && !path.isEmpty()
                ? view.getModel().getEntryCurrentRowIndex(path.get(path.size() - 1)) : row, param);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Out.line("[f7] " + field + " cancelled");
            return;
        }
        param.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        boolean own = param.getCloseCallBack() == null;
        FormView lookup = Host.open(param, view);
        if (own && lookup instanceof ListView) {
            ((ListView) lookup).f7Field = field;
            ((ListView) lookup).f7Row = row;
        }
    }

    /** the user clicks a toolbar item: item listeners (a list's plug-ins too), then the operation it is bound to */
    public static void item(FormView view, String toolbar, String itemKey) {
        Control bar = view.getControl(toolbar);
        String opKey = Host.controlSpec(view.meta, itemKey)[1];
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, opKey);
        List<ItemClickListener> listeners = new java.util.ArrayList<>(bar.getItemClickListeners());
        if (view instanceof ListView) {
            view.plugins.stream().filter(p -> p instanceof AbstractListPlugin && !listeners.contains(p))
                    .forEach(listeners::add);
        }
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Out.line("[item] " + itemKey + " cancelled");
            return;
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(bar, itemKey, opKey));
        }
        if (opKey != null) {
            Host.operate(view, opKey, OperateOption.create());
        }
    }

    private static void op(String key, String json) {
        OperateOption option = OperateOption.create();
        if (!json.isEmpty()) {
            JSONObject vars = JSON.parseObject(json);
            for (String k : vars.keySet()) {
                option.setVariableValue(k, vars.getString(k));
            }
        }
        Host.operate(Host.top(), key, option);
    }

    /**
     * the browser spreadsheet of the top form posts an event to the form's ISpreadAction service: selRows, selCols
     * and values are its post data, selections the control's view state, every other key an invoke parameter;
     * then the page-cache entries the event changed are printed
     */
    @SuppressWarnings("unchecked")
    private static void spread(String method, String json) {
        FormView view = Host.top();
        ISpreadAction action = view.getService(ISpreadAction.class);
        if (action == null) {
            throw new IllegalStateException(view.getFormId() + " has no spreadsheet service");
        }
        String key = view.meta.controls.entrySet().stream().filter(e -> "Spread".equals(e.getValue()))
                .map(Map.Entry::getKey).findFirst().orElse("spreadap");
        JSONObject post = json.isEmpty() ? new JSONObject() : JSON.parseObject(json);
        if ("invokePluginMethod".equals(method) && post.get("data") instanceof JSONObject) {
            post.put("data", post.getJSONObject("data").toJSONString());
        }
        Object selections = post.remove("selections");
        if (selections != null) {
            view.getService(ClientViewProxy.class).putViewState(key, Collections.singletonMap("selections", selections));
        }
        List<Integer> rows = ints(post.remove("selRows"));
        List<Integer> cols = ints(post.remove("selCols"));
        List<LinkedHashMap<String, Object>> values = null;
        if (post.get("values") != null) {
            values = new ArrayList<>();
            for (Object v : (List<Object>) post.remove("values")) {
                values.add(new LinkedHashMap<>((Map<String, Object>) v));
            }
        }
        SpreadPostDataInfo data = new SpreadPostDataInfo((LinkedHashMap<String, Object>) plain(post), rows, cols, values);
        Spread spread = view.getControl(key);
        spread.setPostDataInfo(data);
        Map<String, String> before = new HashMap<>(view.getPageCache().getAll());
        try {
            ISpreadAction.class.getMethod(method, SpreadEvent.class).invoke(action, new SpreadEvent(spread, data));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("unknown spreadsheet event: " + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        view.getPageCache().getAll().forEach((k, v) -> {
            if (!v.equals(before.get(k))) {
                Out.line("[cache] " + k + " = " + cacheText(v));
            }
        });
    }

    /** posted JSON as the host hands it over: objects as LinkedHashMap, arrays as ArrayList */
    private static Object plain(Object json) {
        if (json instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (json instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) json).forEach(v -> list.add(plain(v)));
            return list;
        }
        return json;
    }

    private static List<Integer> ints(Object list) {
        if (list == null) {
            return null;
        }
        List<Integer> ints = new ArrayList<>();
        for (Object o : (List<?>) list) {
            ints.add(((Number) o).intValue());
        }
        return ints;
    }

    /** a page-cache value as printed: short text as it is, a serialized object as its text, else its start */
    private static String cacheText(String v) {
        if (v.length() <= 80) {
            return v;
        }
        try {
            return String.valueOf(SerializationUtils.deSerializeFromBase64(v));
        } catch (RuntimeException e) {
            return v.substring(0, 60) + "… (" + v.length() + " chars)";
        }
    }
}
