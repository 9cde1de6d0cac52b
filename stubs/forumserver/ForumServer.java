package forumserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the forum sites the app reads: one small in-memory {@link Forum} served over HTTP
 * on a free local port, in each engine's markup under its own path (for example {@code /xf/} for
 * XenForo). The type-11 forum, whose code names its own hosts, is served over HTTPS at those
 * hosts ({@link Https}, {@link Ipsic}). Started by the tests and by the start command; {@link #main}
 * runs it on its own.
 */
public class ForumServer {
    /** Something that answers one engine's pages and calls. */
    public interface Engine {
        void handle(Exchange exchange) throws IOException;
    }

    /**
     * All engines share this one forum, so the same sections, topics, posts and users appear in
     * every engine's markup, where real sites each hold their own data.
     */
    public final Forum forum = new Forum();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Engine> engines = new LinkedHashMap<>();
    private final Https https;

    public ForumServer() throws IOException {
        engines.put("xf", new XenForo(forum));
        engines.put("phpbb31", new PhpBb(forum, true));
        engines.put("phpbb30", new PhpBb(forum, false));
        engines.put("plain", exchange -> exchange.html("<html><head><title>Plain</title></head><body><p>A page of no forum engine.</p></body></html>"));
        engines.put("smf1", new Smf(forum, 1));
        engines.put("smf2", new Smf(forum, 2));
        engines.put("ipb2", new IpBoard2(forum));
        engines.put("ipb3", new IpBoard3(forum));
        engines.put("ips4", new Ips4(forum));
        engines.put("vb3", new VBulletin(forum, 3));
        engines.put("vb4", new VBulletin(forum, 4));
        engines.put("vb5", new VBulletin5(forum));
        // Port 0 binds a free port on the loopback address, so the forums are reachable only from
        // this machine, at an address that changes from run to run.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (final Map.Entry<String, Engine> entry : engines.entrySet()) {
            serve(http, "/" + entry.getKey() + "/", entry.getValue());
        }
        http.setExecutor(executor);
        http.start();
        https = new Https(executor);
        serve(https.server, "/", new Ipsic(forum));
        https.server.start();
    }

    private static void serve(HttpServer server, String prefix, Engine engine) {
        server.createContext(prefix, exchange -> {
            try {
                engine.handle(new Exchange(exchange, prefix));
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    /** The address of an engine's forum, e.g. {@code url("xf")}. */
    public String url(String engine) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + engine + "/";
    }

    public void stop() {
        http.stop(0);
        https.stop();
        executor.shutdownNow();
    }

    /** Prints the address of each engine's forum. */
    public void printUrls() {
        for (String engine : engines.keySet()) {
            System.out.println(url(engine));
        }
        System.out.println(Hosts.start());
    }

    public static void main(String[] args) throws IOException {
        new ForumServer().printUrls();
    }
}
