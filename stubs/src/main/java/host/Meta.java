// Stand-in for the host platform's form and entity metadata: read from the project's
// src/main/resources/metadata/<formId>.json (kind, entity, plug-ins, operations, typed fields, controls).
package host;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Meta implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, Meta> FORMS = new HashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static boolean scanned;

    /** form id */
    public String id;
    /** bill, base, dynamic, list */
    public String kind = "dynamic";
    /** entity number stored by the form (a list: the entity it lists) */
    public String entity;
    /** the bill form a list opens */
    public String billForm;
    public List<String> plugins = new ArrayList<>();
    /** operation key to {kind, opplugin} */
    public Map<String, Op> operations = new LinkedHashMap<>();
    /** control key to stand-in control class simple name (Label, Spread, Tab, ...) */
    public Map<String, String> controls = new LinkedHashMap<>();
    public Map<String, Field> fields = new LinkedHashMap<>();
    /** list columns shown when a list is printed */
    public List<String> columns = new ArrayList<>();
    /** table and column aliases, entry name to table */
    public Map<String, String> tables = new LinkedHashMap<>();

    public static class Op implements Serializable {
        private static final long serialVersionUID = 1L;
        public String kind;
        public String opplugin;
        /** the name the user sees (the operation's key when not given) */
        public String name;
        /** newentry / deleteentry: the entry they work on (default: the form's first entry) */
        public String entry;
    }

    public static class Field implements IDataEntityProperty, Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        /** text, basedata, mulbasedata, entry, subentry, combo, date, boolean, integer, decimal, mulilang */
        public String type = "text";
        public String entity;
        public Object dflt;
        public String alias;
        public Map<String, Field> fields = new LinkedHashMap<>();

        public Field() {
        }

        public Field(String name, String type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        public boolean isEntry() {
            return "entry".equals(type) || "subentry".equals(type);
        }
    }

    public static synchronized Meta get(String formId) {
        scan();
        Meta meta = FORMS.get(formId);
        if (meta == null) {
            meta = new Meta();
            meta.id = formId;
            meta.entity = formId;
        }
        return meta;
    }

    public static synchronized boolean exists(String formId) {
        scan();
        return FORMS.containsKey(formId);
    }

    /** the type of an entity: fields of the first form storing it; an entity without metadata is untyped */
    public static synchronized DynamicObjectType type(String entity) {
        scan();
        DynamicObjectType type = TYPES.get(entity);
        if (type == null) {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Meta m : FORMS.values()) {
                if (entity.equals(m.entity) && !"list".equals(m.kind)) {
                    fields.putAll(m.fields);
                }
            }
            type = new DynamicObjectType(entity, fields);
            TYPES.put(entity, type);
        }
        return type;
    }

    /** the form metadata of an entity (its bill/base form) */
    public static synchronized Meta ofEntity(String entity) {
        scan();
        for (Meta m : FORMS.values()) {
            if (entity.equals(m.entity) && !"list".equals(m.kind) && m.id.equals(entity)) {
                return m;
            }
        }
        for (Meta m : FORMS.values()) {
            if (entity.equals(m.entity) && !"list".equals(m.kind)) {
                return m;
            }
        }
        return null;
    }

    /** the list form of a bill form (a bos_list / bos_listf7 opened for it): its list metadata, else a plain list */
    public static synchronized Meta listOf(String billFormId) {
        scan();
        for (Meta m : FORMS.values()) {
            if ("list".equals(m.kind) && billFormId.equals(m.billForm != null ? m.billForm : m.entity)) {
                return m;
            }
        }
        Meta m = new Meta();
        m.id = billFormId + "_list";
        m.kind = "list";
        m.entity = get(billFormId).entity;
        m.billForm = billFormId;
        return m;
    }

    public static synchronized List<Meta> all() {
        scan();
        return new ArrayList<>(FORMS.values());
    }

    private static void scan() {
        if (scanned) {
            return;
        }
        scanned = true;
        try {
            URL dir = Meta.class.getClassLoader().getResource("metadata");
            if (dir == null) {
                return;
            }
            File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"));
            if (files == null) {
                return;
            }
            for (File file : files) {
                try (InputStream in = file.toURI().toURL().openStream()) {
                    byte[] bytes = readAll(in);
                    JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
                    Meta meta = parse(json);
                    meta.id = file.getName().substring(0, file.getName().length() - 5);
                    if (meta.entity == null) {
                        meta.entity = meta.id;
                    }
                    FORMS.put(meta.id, meta);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("metadata: " + e.getMessage(), e);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Meta parse(JSONObject json) {
        Meta meta = new Meta();
        meta.kind = json.getString("kind") == null ? "dynamic" : json.getString("kind");
        meta.entity = json.getString("entity");
        meta.billForm = json.getString("billForm");
        if (json.getJSONArray("plugins") != null) {
            meta.plugins = json.getJSONArray("plugins").toJavaList(String.class);
        }
        if (json.getJSONArray("columns") != null) {
            meta.columns = json.getJSONArray("columns").toJavaList(String.class);
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                Object v = ops.get(key);
                Op op = new Op();
                if (v instanceof JSONObject) {
                    op.kind = ((JSONObject) v).getString("kind");
                    op.opplugin = ((JSONObject) v).getString("opplugin");
                    op.entry = ((JSONObject) v).getString("entry");
                    op.name = ((JSONObject) v).getString("name");
                } else {
                    op.kind = String.valueOf(v);
                }
                meta.operations.put(key, op);
            }
        }
        JSONObject controls = json.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                meta.controls.put(key, controls.getString(key));
            }
        }
        JSONObject tables = json.getJSONObject("tables");
        if (tables != null) {
            for (String key : tables.keySet()) {
                meta.tables.put(key, tables.getString(key));
            }
        }
        meta.fields = parseFields(json.getJSONObject("fields"));
        return meta;
    }

    private static Map<String, Field> parseFields(JSONObject json) {
        Map<String, Field> fields = new LinkedHashMap<>();
        if (json == null) {
            return fields;
        }
        for (String key : json.keySet()) {
            Object v = json.get(key);
            Field f = new Field(key, "text");
            if (v instanceof String) {
                String s = (String) v;
                int colon = s.indexOf(':');
                f.type = colon < 0 ? s : s.substring(0, colon);
                f.entity = colon < 0 ? null : s.substring(colon + 1);
            } else if (v instanceof JSONObject) {
                JSONObject o = (JSONObject) v;
                f.type = o.getString("type") == null ? "text" : o.getString("type");
                f.entity = o.getString("entity");
                f.dflt = o.get("default");
                f.alias = o.getString("alias");
                f.fields = parseFields(o.getJSONObject("fields"));
            }
            fields.put(key, f);
        }
        return fields;
    }

    /** finds the field by name, also inside entries; returns the path of entry keys in entryPath */
    public static Field find(Map<String, Field> fields, String name, List<String> entryPath) {
        Field f = fields.get(name);
        if (f != null) {
            return f;
        }
        for (Field e : fields.values()) {
            if (e.isEntry()) {
                entryPath.add(e.name);
                Field inner = find(e.fields, name, entryPath);
                if (inner != null) {
                    return inner;
                }
                entryPath.remove(entryPath.size() - 1);
            }
        }
        return null;
    }
}
