/*
 * Stand-in for the kd.bos platform (the host): writes data objects to H2. A row is inserted, or
 * updated when its id is already stored; a new object takes its id from the one id sequence.
 * Every entry the object holds is then rewritten: existing row ids are kept, new rows get ids.
 */
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

/**
 * Saves each object over one connection. An id that is null or 0 takes the next value of
 * KD_ID_SEQ; otherwise a SELECT on FID chooses UPDATE over INSERT. Only properties the object
 * contains are written. Each entry the object contains has all its rows deleted by parent FID and
 * then inserted again. Rows without an id get new ids, and a seq of 0 becomes the row's 1-based
 * position. update simply calls save with that one object.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        try (Connection c = DB.connect()) {
            for (DynamicObject obj : objs) {
                DynamicObjectType type = obj.getDynamicObjectType();
                Object pk = obj.getPkValue();
                boolean stored = false;
                if (pk == null || ((Number) pk).longValue() == 0L) {
                    obj.set("id", nextId(c));
                } else {
                    try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + type.getTable() + " WHERE FID = ?")) {
                        ps.setObject(1, pk);
                        try (ResultSet rs = ps.executeQuery()) {
                            stored = rs.next();
                        }
                    }
                }
                write(c, obj, stored, null);
                for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
                    if (!obj.containsProperty(entry.getKey())) {
                        continue;
                    }
                    try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + entry.getValue().getTable() + " WHERE FID = ?")) {
                        ps.setObject(1, obj.getPkValue());
                        ps.execute();
                    }
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = rows.get(i);
                        if (row.getPkValue() == null || ((Number) row.getPkValue()).longValue() == 0L) {
                            row.set("id", nextId(c));
                        }
                        if (row.getInt("seq") == 0) {
                            row.set("seq", i + 1);
                        }
                        write(c, row, false, obj.getPkValue());
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            ids[i] = objs[i].getPkValue();
        }
        return ids;
    }

    public static Object[] update(DynamicObject obj) {
        return save(new DynamicObject[] {obj});
    }

    private static long nextId(Connection c) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT NEXT VALUE FOR KD_ID_SEQ"); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Inserts the row, or updates it when stored; an entry row also gets its parent id. */
    private static void write(Connection c, DynamicObject obj, boolean stored, Object parentId) throws SQLException {
        DynamicObjectType type = obj.getDynamicObjectType();
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, String> col : type.getColumns().entrySet()) {
            if (obj.containsProperty(col.getKey()) && !"id".equals(col.getKey())) {
                cols.add(col.getValue());
                values.add(obj.get(col.getKey()));
            }
        }
        if (parentId != null) {
            cols.add("FID");
            values.add(parentId);
        }
        values.add(obj.getPkValue());
        String sql;
        if (stored) {
            sql = "UPDATE " + type.getTable() + " SET " + String.join(" = ?, ", cols) + " = ? WHERE FID = ?";
        } else {
            cols.add(type.getColumns().get("id"));
            sql = "INSERT INTO " + type.getTable() + " (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
        }
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            DB.bind(ps, values.toArray());
            ps.execute();
        }
    }
}
