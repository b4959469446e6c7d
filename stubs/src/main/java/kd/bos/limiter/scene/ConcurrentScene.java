// Stand-in for the host platform: a concurrency scene: how many tasks one user may run at once.
package kd.bos.limiter.scene;

public class ConcurrentScene {
    private final int singleUserLimit;

    public ConcurrentScene(int singleUserLimit) {
        this.singleUserLimit = singleUserLimit;
    }

    public boolean isSingleUserLimit1() {
        return singleUserLimit == 1;
    }
}
