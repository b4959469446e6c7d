// Stand-in for the host platform: the database types a KSQL statement can be translated for.
package kd.bos.ksql;

public class DbType {
    private static final String[] NAMES = {null, "MSSQL", "Oracle", "PostgreSQL", "MySQL", "DM"};

    public static int getValue(String name) {
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown database type " + name);
    }

    public static String getName(int value) {
        return NAMES[value];
    }
}
