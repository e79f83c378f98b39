// Stand-in for the host platform's data model over one DynamicObject built from the metadata;
// a changed value calls the plug-ins' propertyChanged.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel {
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final transient java.util.function.Consumer<PropertyChangedArgs> changed;
    private boolean dataChanged;
    private int initDepth;

    public AbstractFormDataModel(DynamicObject data, java.util.function.Consumer<PropertyChangedArgs> changed) {
        this.data = data;
        this.changed = changed;
    }

    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored in this stub, which always returns the whole object with its entry rows,
     * whereas the platform loads entry rows only when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    private Meta.Field field(String key, List<String> entryPath) {
        return Meta.find(data.getDataEntityType().getFields(), key, entryPath);
    }

    /** the row object holding a field: the header, or row n of its entry */
    private DynamicObject holder(String key, int row) {
        return holder(key, row, -1);
    }

    /** the row object holding a field, a sub-entry field's parent row given (or -1: the focused one) */
    private DynamicObject holder(String key, int row, int parentRow) {
        List<String> path = new ArrayList<>();
        field(key, path);
        DynamicObject obj = data;
        for (int i = 0; i < path.size(); i++) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(path.get(i));
            int index = i == path.size() - 1 && row >= 0 ? row
                    : i == path.size() - 2 && parentRow >= 0 ? parentRow : Math.max(0, getEntryCurrentRowIndex(path.get(i)));
            if (index >= rows.size()) {
                return null;
            }
            obj = rows.get(index);
        }
        return obj;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = holder(key, row);
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject obj = holder(key, row, parentRow);
        if (obj == null) {
            return;
        }
        List<String> path = new ArrayList<>();
        Meta.Field f = field(key, path);
        Object old = obj.get(key);
        if (f != null && "mulbasedata".equals(f.type) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : ids(value)) {
                rows.addNew().set("fbasedataid", id instanceof DynamicObject ? id : Store.ref(f.entity, id));
            }
            value = rows;
        } else if (f != null && "date".equals(f.type) && value instanceof String) {
            value = host.Json.date((String) value);
        }
        obj.set(key, value);
        dataChanged = true;
        if (initDepth == 0) {
            obj.getDataEntityState().setBizChanged(key, true);
        }
        if (initDepth == 0 && changed != null) {
            int rowIndex = path.isEmpty() ? 0 : (row >= 0 ? row : getEntryCurrentRowIndex(path.get(path.size() - 1)));
            IDataEntityProperty prop = f != null ? f : new Meta.Field(key, "text");
            changed.accept(new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(rowIndex, obj, old, obj.get(key))}));
        }
    }

    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                ids.add(o);
            }
        } else if (value instanceof java.util.Collection) {
            ids.addAll((java.util.Collection<?>) value);
        } else if (value != null) {
            ids.add(value);
        }
        return ids;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> path = new ArrayList<>();
        field(entryKey, path);
        DynamicObject obj = data;
        for (String p : path) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p);
            int index = Math.max(0, getEntryCurrentRowIndex(p));
            if (index >= rows.size()) {
                return new DynamicObjectCollection();
            }
            obj = rows.get(index);
        }
        return obj.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int count = setter.getCount();
        int[] rows = new int[count];
        beginInit();
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
            for (Map.Entry<String, List<Object>> e : setter.getValues().entrySet()) {
                if (i < e.getValue().size()) {
                    setValue(e.getKey(), e.getValue().get(i), rows[i]);
                }
            }
        }
        endInit();
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return field(key, new ArrayList<>());
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            data.getDataEntityState().clearBizChanged();
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    /**
     * An empty body in this stub, so nothing is written to a cache, unlike the platform's model,
     * which saves its current data to the page cache here.
     */
    @Override
    public void updateCache() {
    }
}
