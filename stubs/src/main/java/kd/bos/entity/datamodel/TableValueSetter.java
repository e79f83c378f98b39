// Stand-in for the host platform's batch values of new entry rows: one value per row for each field.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            values.put(f, new ArrayList<>());
        }
    }

    public void addField(String field, Object... rowValues) {
        List<Object> list = values.computeIfAbsent(field, k -> new ArrayList<>());
        for (Object v : rowValues) {
            list.add(v);
        }
    }

    public void set(String field, Object value, int row) {
        List<Object> list = values.computeIfAbsent(field, k -> new ArrayList<>());
        while (list.size() <= row) {
            list.add(null);
        }
        list.set(row, value);
    }

    public Map<String, List<Object>> getValues() {
        return values;
    }

    public int getCount() {
        int n = 0;
        for (List<Object> list : values.values()) {
            n = Math.max(n, list.size());
        }
        return n;
    }
}
