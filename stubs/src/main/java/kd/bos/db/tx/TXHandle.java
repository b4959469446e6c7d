// Stand-in for the host platform: the scope of a transaction, closed at its end.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
