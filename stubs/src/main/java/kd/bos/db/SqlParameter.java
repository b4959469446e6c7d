// Stand-in for the host platform: the data layer's typed SQL parameter (same as kd.bos.dataentity.SqlParameter).
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
