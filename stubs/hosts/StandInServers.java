// Host side: starts and stops the stand-ins for the app's two outside services, once per JVM: the sign-in
// service (OpenIdProvider, https://localhost:8443) and the VaultApi server (VaultApiServer,
// https://backend.example, port 443), with the TLS certificate and trust of StandInTls. Each listens on the
// loopback address that its name leads to through the JVM hosts file that the run names:
// -Djdk.net.hosts.file=<project>/build/hosts (127.0.0.1; another loopback address lets two runs work side by side).
// Called by the tests and by the start command, never by the app.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

public final class StandInServers {

    public static final String SIGN_IN_HOST = "localhost";
    public static final String VAULT_API_HOST = "backend.example";
    public static final int VAULT_API_PORT = 443;

    /**
     * Marks the running servers in the system properties, which all class loaders share (Robolectric loads this
     * class anew in each of its sandboxes): the value is {stop action, user lookup}.
     */
    private static final String RUNNING = "hosts.StandInServers.running";

    private StandInServers() { }

    /** Starts both servers and sets up TLS trust; does nothing when they already run in this JVM. */
    public static void start() throws IOException, GeneralSecurityException {
        Properties shared = System.getProperties();
        synchronized (shared) {
            if (shared.get(RUNNING) != null) return;
            checkHosts();
            StandInTls tls = StandInTls.prepare();
            OpenIdProvider.Config config = new OpenIdProvider.Config();
            config.host = InetAddress.getByName(SIGN_IN_HOST).getHostAddress();
            final OpenIdProvider signIn = new OpenIdProvider(config);
            final VaultApiServer vaultApi = new VaultApiServer(
                    InetAddress.getByName(VAULT_API_HOST).getHostAddress(), VAULT_API_PORT, signIn);
            signIn.start(tls.serverContext);
            try {
                vaultApi.start(tls.serverContext);
            } catch (IOException e) {
                signIn.stop();
                throw e;
            }
            StandInTls.firstHandshake("https://" + SIGN_IN_HOST + ":" + signIn.config().port
                    + "/.well-known/openid-configuration");
            Runnable stop = new Runnable() {
                @Override
                public void run() {
                    vaultApi.stop();
                    signIn.stop();
                }
            };
            Function<String, String> user = new Function<String, String>() {
                @Override
                public String apply(String id) {
                    return vaultApi.user(id);
                }
            };
            shared.put(RUNNING, new Object[] {stop, user});
        }
    }

    /** Stops both servers; does nothing when they do not run. */
    public static void stop() {
        Properties shared = System.getProperties();
        synchronized (shared) {
            Object[] running = (Object[]) shared.remove(RUNNING);
            if (running != null) ((Runnable) running[0]).run();
        }
    }

    /** The VaultApi stand-in's record of a user as JSON text; null when there is none or nothing runs. */
    @SuppressWarnings("unchecked")
    public static String vaultApiUser(String id) {
        Object[] running = (Object[]) System.getProperties().get(RUNNING);
        return running == null ? null : ((Function<String, String>) running[1]).apply(id);
    }

    private static void checkHosts() {
        for (String name : new String[] {SIGN_IN_HOST, VAULT_API_HOST}) {
            InetAddress address;
            try {
                address = InetAddress.getByName(name);
            } catch (UnknownHostException e) {
                address = null;
            }
            if (address == null || !address.isLoopbackAddress()) {
                throw new IllegalStateException(name + " does not lead to 127.0.0.1: start the JVM with "
                        + "-Djdk.net.hosts.file=<project>/build/hosts (127.0.0.1 localhost backend.example)");
            }
        }
    }

    /**
     * An HTTPS server on host:port, started, that hands every request to route on daemon threads named after it;
     * a RuntimeException of route answers 500, and each exchange is closed after it.
     */
    static HttpsServer serve(String host, int port, SSLContext tls, String name, final HttpHandler route) throws IOException {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(daemonThreads(name)));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route.handle(exchange);
                } catch (RuntimeException e) {
                    OpenIdProvider.send(exchange, 500, "text/plain", String.valueOf(e));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    /** Stops a server that serve made, and its threads. */
    static void stop(HttpsServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private static ThreadFactory daemonThreads(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
