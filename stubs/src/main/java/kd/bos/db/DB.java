/*
 * Stand-in for the kd.bos platform (the host): raw SQL on the platform database. One H2 database
 * stands for every DBRoute; its JDBC URL comes from the system property kd.db.url. On first use it
 * runs host-schema.sql and mds-schema.sql from the classpath, then turns referential checks off,
 * since foreign keys only declare the references. Each call takes its own connection.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class DB {

    private static volatile boolean ready;

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String name, DBRoute route, String sql, Object[] params) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            List<Row> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        values.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * A new connection to the platform database, created with its schemas on first use. The other
     * stand-in classes reach the database through it.
     */
    public static Connection connect() throws SQLException {
        Connection c = DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"), "sa", "");
        if (!ready) {
            synchronized (DB.class) {
                if (!ready) {
                    try (Statement st = c.createStatement()) {
                        st.execute("RUNSCRIPT FROM 'classpath:host-schema.sql'");
                        st.execute("RUNSCRIPT FROM 'classpath:mds-schema.sql'");
                        st.execute("SET REFERENTIAL_INTEGRITY FALSE");
                    }
                    ready = true;
                }
            }
        }
        return c;
    }

    /** Binds values in order; a java.util.Date goes in as a timestamp, an object as its id. */
    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
