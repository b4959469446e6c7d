// Stand-in for the host platform: a KSQL statement could not be translated (a checked exception).
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {
    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
