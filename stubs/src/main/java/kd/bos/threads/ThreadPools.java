// Stand-in for the host platform: named thread pools; a one-off job runs right away on the calling thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable runnable) {
        runnable.run();
    }
}
