// Stand-in for the host platform: runs the project's SQL on H2 in memory, one database per route; schemas are loaded from db/<route>.sql resources (the project's own tables and the host tables the stand-in provides); boolean parameters are stored as '1'/'0', as the host does.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    /** The open connection of a route, its schema created on first use. */
    public static synchronized Connection connection(DBRoute route) {
        String key = route.getRouteKey().toLowerCase();
        Connection connection = CONNECTIONS.get(key);
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:" + key + ";MODE=MySQL;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE", "sa", "");
                Enumeration<java.net.URL> schemas = DB.class.getClassLoader().getResources("db/" + key + ".sql");
                while (schemas.hasMoreElements()) {
                    try (InputStream in = schemas.nextElement().openStream(); java.sql.Statement st = connection.createStatement()) {
                        for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!statement.trim().isEmpty()) {
                                st.execute(statement);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot open route " + key, e);
            }
            CONNECTIONS.put(key, connection);
        }
        return connection;
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection(route).prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i] instanceof kd.bos.dataentity.SqlParameter
                    ? ((kd.bos.dataentity.SqlParameter)params[i]).getValue() : params[i];
            if (value instanceof Boolean) {
                value = (Boolean)value ? "1" : "0";
            }
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date)value).getTime());
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return query(route, builder.getSql(), builder.getParams(), handler);
    }

    /** The rows of a query, read at once into a data set (column names in lower case). */
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return query(route, builder, rs -> {
            java.sql.ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new java.util.LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return new kd.bos.algo.RowsDataSet(rows);
        });
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder builder) {
        return execute(route, builder.getSql(), builder.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(*) from information_schema.tables where upper(table_name) = ?",
                new Object[] {table.toUpperCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
