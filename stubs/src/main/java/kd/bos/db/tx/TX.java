// Stand-in for the host platform: transactions; H2 runs each statement on its own (auto-commit), so a handle only marks the scope.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
