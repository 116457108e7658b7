/*
 * Stand-in for the kd.bos platform (the host): the shape of an entity, read from the H2 tables
 * that the naming conventions give. Entity "mds_fnreport" is table T_MDS_FNREPORT and field
 * "setid" column FSETID; a column with a foreign key is a reference to the target table's entity;
 * an entry "entryentity" is table T_<ENTITY>_ENTRYENTITY with FENTRYID (the row id), FID (the
 * parent) and FSEQ (seq). A type made for query rows has plain properties only.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;

public class DynamicObjectType {

    private final String name;
    private final String table;
    /** property -> column */
    private final Map<String, String> columns = new LinkedHashMap<>();
    /** reference property -> target entity */
    private final Map<String, String> refs = new HashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    private DynamicObjectType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    /** A type of plain properties, as query rows have. */
    public DynamicObjectType(String name, Collection<String> properties) {
        this(name, (String) null);
        for (String p : properties) {
            columns.put(p, p);
        }
    }

    public static DynamicObjectType of(String entity) {
        try (Connection c = DB.connect()) {
            return read(c.getMetaData(), entity, "T_" + entity.toUpperCase(), false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static DynamicObjectType read(DatabaseMetaData md, String name, String table, boolean entry) throws SQLException {
        DynamicObjectType type = new DynamicObjectType(name, table);
        try (ResultSet rs = md.getColumns(null, null, table, null)) {
            while (rs.next()) {
                String col = rs.getString("COLUMN_NAME");
                if (entry && "FID".equals(col)) {
                    continue;
                }
                String prop = entry && "FENTRYID".equals(col) ? "id" : col.substring(1).toLowerCase();
                type.columns.put(prop, col);
            }
        }
        if (type.columns.isEmpty()) {
            throw new IllegalArgumentException("no entity " + name);
        }
        try (ResultSet rs = md.getImportedKeys(null, null, table)) {
            while (rs.next()) {
                type.refs.put(rs.getString("FKCOLUMN_NAME").substring(1).toLowerCase(),
                        rs.getString("PKTABLE_NAME").substring(2).toLowerCase());
            }
        }
        if (!entry) {
            List<String> entryTables = new ArrayList<>();
            try (ResultSet rs = md.getTables(null, null, table + "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    String t = rs.getString("TABLE_NAME");
                    if (t.startsWith(table + "_")) {
                        entryTables.add(t);
                    }
                }
            }
            for (String t : entryTables) {
                try (ResultSet rs = md.getColumns(null, null, t, "FENTRYID")) {
                    if (rs.next()) {
                        String key = t.substring(table.length() + 1).toLowerCase();
                        type.entries.put(key, read(md, key, t, true));
                    }
                }
            }
        }
        return type;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public boolean hasProperty(String property) {
        return columns.containsKey(property) || entries.containsKey(property);
    }

    /** The names of the field and reference properties, in column order. */
    public Set<String> getProperties() {
        return columns.keySet();
    }

    /** Field and reference properties with their columns, in column order. */
    public Map<String, String> getColumns() {
        return columns;
    }

    /** The target entity of a reference property, or null. */
    public String getRefEntity(String property) {
        return refs.get(property);
    }

    /** The row type of an entry property, or null. */
    public DynamicObjectType getEntryType(String property) {
        return entries.get(property);
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}
