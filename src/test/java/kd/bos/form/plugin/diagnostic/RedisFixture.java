/*
 * Gives each test its own redis-server process. The constructor claims a free loopback port,
 * starts the server there with the password and with snapshots and the append-only file turned
 * off. It waits for an authenticated ping and only then publishes the address. close withdraws the
 * address, then stops the process and waits for it.
 */
package kd.bos.form.plugin.diagnostic;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import redis.clients.jedis.Jedis;

/** A real redis-server of its own on a loopback port with a password; redis.serversForCache points at it while open. */
class RedisFixture implements AutoCloseable {
    static final String PASSWORD = "diag-pw";
    final int port;
    private final Process process;

    RedisFixture(String... extraArgs) throws Exception {
        // Binding port 0 lets the OS pick a free port, which is released again before redis-server
        // binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(Arrays.asList("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
            "--requirepass", PASSWORD, "--save", "", "--appendonly", "no"));
        command.addAll(Arrays.asList(extraArgs));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Retries the ping every 100 ms. After 101 failures, or once the process has exited, it
        // stops the process and throws.
        for (int i = 0; ; i++) {
            try (Jedis jedis = client()) {
                jedis.ping();
                break;
            } catch (RuntimeException e) {
                if (i > 100 || !process.isAlive()) {
                    close();
                    throw new IllegalStateException("redis-server did not start", e);
                }
                Thread.sleep(100);
            }
        }
        // Published as redis:host:port/password.
        System.setProperty("redis.serversForCache", "redis:127.0.0.1:" + port + "/" + PASSWORD);
    }

    Jedis client() {
        Jedis jedis = new Jedis("127.0.0.1", port);
        jedis.auth(PASSWORD);
        return jedis;
    }

    @Override
    public void close() throws InterruptedException {
        System.clearProperty("redis.serversForCache");
        process.destroy();
        process.waitFor();
    }
}
