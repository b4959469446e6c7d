// Stand-in for the host platform: the high-availability options of a distributed cache (kept, not acted on).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean notifyOnFailover;

    public DistributeCacheHAPolicy(boolean failover, boolean notifyOnFailover) {
        this.failover = failover;
        this.notifyOnFailover = notifyOnFailover;
    }
}
