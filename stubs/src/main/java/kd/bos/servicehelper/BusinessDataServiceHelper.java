/*
 * Stand-in for the kd.bos platform (the host): loads whole data objects from H2. A loaded object
 * holds its fields, its references as objects with the target row's own fields (their references
 * as objects holding only the id), and its entries with their rows in seq order.
 */
package kd.bos.servicehelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

/**
 * Loads an object with one SELECT on its table by FID and returns null when no row matches. At
 * depth 0 it then reads each entry's rows, ordered by FSEQ. A reference whose value is null or 0
 * becomes null. Other references are loaded one level deep, and their own references are objects
 * holding only the id. In this stub, loadSingleFromCache keeps no cache and reads the database on
 * every call, unlike the platform, which serves it from its cache.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        Map<String, DynamicObjectType> types = new HashMap<>();
        try (Connection c = DB.connect()) {
            return load(c, type(types, entity), pk, 0, types);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    private static DynamicObjectType type(Map<String, DynamicObjectType> types, String entity) {
        return types.computeIfAbsent(entity, DynamicObjectType::of);
    }

    private static DynamicObject load(Connection c, DynamicObjectType type, Object pk, int depth,
                                      Map<String, DynamicObjectType> types) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + type.getTable() + " WHERE FID = ?")) {
            ps.setObject(1, pk);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DynamicObject obj = new DynamicObject(type);
                fill(c, obj, rs, depth, types);
                for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
                    if (depth > 0) {
                        break;
                    }
                    DynamicObjectType rowType = entry.getValue();
                    DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                    try (PreparedStatement eps = c.prepareStatement("SELECT * FROM " + rowType.getTable() + " WHERE FID = ? ORDER BY FSEQ")) {
                        eps.setObject(1, pk);
                        try (ResultSet ers = eps.executeQuery()) {
                            while (ers.next()) {
                                DynamicObject row = new DynamicObject(rowType);
                                fill(c, row, ers, depth, types);
                                rows.add(row);
                            }
                        }
                    }
                    obj.set(entry.getKey(), rows);
                }
                return obj;
            }
        }
    }

    private static void fill(Connection c, DynamicObject obj, ResultSet rs, int depth,
                             Map<String, DynamicObjectType> types) throws SQLException {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, String> col : type.getColumns().entrySet()) {
            Object v = rs.getObject(col.getValue());
            String target = type.getRefEntity(col.getKey());
            if (target != null) {
                if (v == null || ((Number) v).longValue() == 0L) {
                    v = null;
                } else if (depth == 0) {
                    v = load(c, type(types, target), v, 1, types);
                } else {
                    DynamicObject ref = new DynamicObject(type(types, target));
                    ref.set("id", v);
                    v = ref;
                }
            }
            obj.set(col.getKey(), v);
        }
    }
}
