// Stand-in for the host platform: a typed SQL parameter (the name is kept for reading; H2 binds by position).
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }
}
