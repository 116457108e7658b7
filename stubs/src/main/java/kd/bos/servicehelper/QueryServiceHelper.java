/*
 * Stand-in for the kd.bos platform (the host): flat query rows of an entity. Fields are comma
 * separated, each "key", "ref.key" (a LEFT JOIN to the reference's table), "entry.key" (a row
 * for each entry row) or "key alias"; a row is keyed by what was written (the alias, or the key
 * itself) and a reference gives its id.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Builds one SELECT from the field list, the filters joined by AND, and the optional order list.
 * Each distinct dotted head adds a single LEFT JOIN. Each result row is then copied into a flat
 * object keyed by the alias or field. A "ref.key" field takes its column as F plus the upper-cased
 * key and its table as T_ plus the upper-cased entity, with no check of that entity's fields. An
 * "entry.key" field yields one row per entry row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = DynamicObjectType.of(entity);
        Map<String, String> joins = new LinkedHashMap<>();
        Map<String, String> selects = new LinkedHashMap<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            selects.put(parts.length > 1 ? parts[1] : parts[0], column(type, parts[0], joins));
        }
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>();
        for (QFilter filter : filters) {
            where.add(filter.toSql(p -> column(type, p, joins), params));
        }
        List<String> order = new ArrayList<>();
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            order.add(column(type, parts[0], joins) + (parts.length > 1 ? " " + parts[1] : ""));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        List<String> labels = new ArrayList<>(selects.keySet());
        for (int i = 0; i < labels.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(selects.get(labels.get(i)));
        }
        sql.append(" FROM ").append(type.getTable()).append(" t");
        joins.forEach((head, join) -> sql.append(join));
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", where));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, labels);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        try (Connection c = DB.connect(); PreparedStatement ps = c.prepareStatement(sql.toString())) {
            DB.bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (int i = 0; i < labels.size(); i++) {
                        row.set(labels.get(i), rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    /** The SQL column of a property; "ref.key" and "entry.key" join the table once. */
    private static String column(DynamicObjectType type, String property, Map<String, String> joins) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            String col = type.getColumns().get(property);
            if (col == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + property);
            }
            return "t." + col;
        }
        String head = property.substring(0, dot);
        String key = property.substring(dot + 1);
        String alias = "j" + head;
        DynamicObjectType entryType = type.getEntryType(head);
        if (entryType != null) {
            joins.putIfAbsent(head, " LEFT JOIN " + entryType.getTable() + " " + alias + " ON " + alias + ".FID = t.FID");
            return alias + "." + entryType.getColumns().get(key);
        }
        if (type.getRefEntity(head) == null) {
            throw new IllegalArgumentException(type.getName() + " has no reference " + head);
        }
        joins.putIfAbsent(head, " LEFT JOIN T_" + type.getRefEntity(head).toUpperCase() + " " + alias + " ON " + alias + ".FID = t." + type.getColumns().get(head));
        return alias + ".F" + key.toUpperCase();
    }
}
