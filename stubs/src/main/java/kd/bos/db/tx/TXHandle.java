// Stand-in for the host platform: the scope of a transaction, closed at its end; as H2 runs each statement on its own, a rollback mark has nothing to undo.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
