// Stand-in for the host platform's pre-installed data script builder: the DELETE and INSERT statements that put the
// stored rows of one table matching a where clause into another database. Tables and columns are the aliases of the
// project's metadata (EntityMetadataCache); the where clause may use "col in (values)", "col in (select col from
// table where ...)", "col = value" and "and".
package kd.bos.sqlscript;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class PreInsDataScriptBuilder {
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[(),=]|[^\\s(),=']+)");

    /**
     * the script of the rows of the table matching the where clause (all rows when it is empty): one DELETE of the
     * where clause, then one INSERT per row of the given columns, the table's key column first; each statement on a
     * line of its own, ending with ';'. The result holds it under "sql"; the two further options (empty here) are not used.
     */
    public Map<String, Object> genInsertSQLScript(DBRoute route, String table, String fields, String where,
            String orderBy, String option) {
        List<String> columns = new ArrayList<>();
        for (String column : fields.split(",")) {
            if (!column.trim().isEmpty()) {
                columns.add(column.trim().toUpperCase(Locale.ROOT));
            }
        }
        String pk = tableType(table).getPrimaryKey().getAlias().toUpperCase(Locale.ROOT);
        if (!columns.contains(pk)) {
            columns.add(0, pk);
        }
        Where test = where == null || where.trim().isEmpty() ? null : new Where(where);
        StringBuilder sql = new StringBuilder();
        sql.append("\nDELETE FROM ").append(table).append(test == null ? "" : " WHERE " + where.trim()).append(';');
        for (Map<String, Object> row : rows(table)) {
            if (test != null && !test.test(row)) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                if (!row.containsKey(column)) {
                    throw new IllegalArgumentException("no column " + column + " in table " + table);
                }
                values.add(literal(row.get(column)));
            }
            sql.append("\nINSERT INTO ").append(table).append('(').append(String.join(",", columns))
                .append(") VALUES (").append(String.join(",", values)).append(");");
        }
        Map<String, Object> result = new HashMap<>();
        result.put("sql", sql.toString());
        return result;
    }

    private static String literal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "'1'" : "'0'";
        }
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
            : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    /** the entity type stored in the table */
    private static EntityType tableType(String table) {
        for (Meta meta : Meta.all()) {
            if (meta.tables.isEmpty() || "list".equals(meta.kind)) {
                continue;
            }
            MainEntityType main = EntityMetadataCache.getDataEntityType(meta.entity);
            for (EntityType type : main.getAllEntities().values()) {
                if (table.equalsIgnoreCase(type.getAlias())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("no table " + table);
    }

    /** the stored rows of the table, column (upper case) to value */
    private static List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = new ArrayList<>();
        EntityType type = tableType(table);
        for (Object[] objAndParent : objects(type)) {
            DynamicObject obj = (DynamicObject) objAndParent[0];
            Map<String, Object> row = new LinkedHashMap<>();
            if (type.getParent() != null) {
                row.put(type.getParent().getPrimaryKey().getAlias().toUpperCase(Locale.ROOT), objAndParent[1]);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (property.getAlias() != null) {
                    row.put(property.getAlias().toUpperCase(Locale.ROOT), obj.get(property.getName()));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** the stored header rows of a main type, or the rows of an entry in every stored parent row; each with its parent's id */
    private static List<Object[]> objects(EntityType type) {
        List<Object[]> objs = new ArrayList<>();
        if (type.getParent() == null) {
            Store.query(type.getName()).forEach(obj -> objs.add(new Object[] {obj, null}));
            return objs;
        }
        for (Object[] parent : objects((EntityType) type.getParent())) {
            DynamicObject parentObj = (DynamicObject) parent[0];
            parentObj.getDynamicObjectCollection(type.getName())
                .forEach(obj -> objs.add(new Object[] {obj, parentObj.getPkValue()}));
        }
        return objs;
    }

    /** a where clause parsed into a test of a row; a sub-select is run while parsing */
    private static final class Where {
        private final List<String> tokens = new ArrayList<>();
        private final Predicate<Map<String, Object>> test;
        private int pos;

        Where(String text) {
            Matcher m = TOKEN.matcher(text);
            while (m.find() && !m.group(1).isEmpty()) {
                tokens.add(m.group(1));
            }
            test = condition();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("where clause: unexpected " + tokens.get(pos));
            }
        }

        boolean test(Map<String, Object> row) {
            return test.test(row);
        }

        private Predicate<Map<String, Object>> condition() {
            Predicate<Map<String, Object>> p = atom();
            while (pos < tokens.size() && "and".equalsIgnoreCase(tokens.get(pos))) {
                pos++;
                p = p.and(atom());
            }
            return p;
        }

        private Predicate<Map<String, Object>> atom() {
            if ("(".equals(tokens.get(pos))) {
                pos++;
                Predicate<Map<String, Object>> p = condition();
                expect(")");
                return p;
            }
            String column = tokens.get(pos++).toUpperCase(Locale.ROOT);
            String op = tokens.get(pos++);
            Set<String> values = new HashSet<>();
            if ("=".equals(op)) {
                values.add(key(tokens.get(pos++)));
            } else if ("in".equalsIgnoreCase(op)) {
                expect("(");
                if ("select".equalsIgnoreCase(tokens.get(pos))) {
                    values.addAll(select());
                } else {
                    values.add(key(tokens.get(pos++)));
                    while (",".equals(tokens.get(pos))) {
                        pos++;
                        values.add(key(tokens.get(pos++)));
                    }
                }
                expect(")");
            } else {
                throw new IllegalArgumentException("where clause: unknown operator " + op);
            }
            return row -> {
                if (!row.containsKey(column)) {
                    throw new IllegalArgumentException("where clause: no column " + column);
                }
                return values.contains(key(row.get(column)));
            };
        }

        /** select col from table where ...: the values of the column in the matching rows */
        private List<String> select() {
            pos++;
            String column = tokens.get(pos++).toUpperCase(Locale.ROOT);
            expect("from");
            String table = tokens.get(pos++);
            expect("where");
            Predicate<Map<String, Object>> where = condition();
            return rows(table).stream().filter(where).map(row -> key(row.get(column))).collect(Collectors.toList());
        }

        private void expect(String token) {
            if (pos >= tokens.size() || !token.equalsIgnoreCase(tokens.get(pos))) {
                throw new IllegalArgumentException("where clause: expected " + token);
            }
            pos++;
        }

        /** a value as compared: ids and literals without quotes */
        private static String key(Object value) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            String text = String.valueOf(value);
            if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
                text = text.substring(1, text.length() - 1).replace("''", "'");
            }
            return text;
        }
    }
}
