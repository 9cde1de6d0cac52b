package forumserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the type-11 site's network side: its hosts (see {@link Hosts}) served over HTTPS on
 * a free local port, with a certificate for those hosts made by the JDK's keytool, behind a CONNECT
 * tunnel on another free port (an HTTP proxy that only tunnels to that server). Starting it points
 * the JVM's {@code https.proxyHost}/{@code https.proxyPort} at the tunnel, so the app's https
 * requests (jsoup, HttpURLConnection, Universal Image Loader) reach it with their addresses as
 * written; the JVM trusts the certificate through {@code javax.net.ssl.trustStore} (pom.xml's
 * surefire argLine names the file, which is made here before the first TLS use).
 */
class Https {
    private static final String ALIAS = "forumserver";
    final HttpsServer server;
    private final ServerSocket tunnel;
    private final ExecutorService executor;
    private final Set<Socket> sockets = new HashSet<>();

    Https(ExecutorService executor) throws IOException {
        this.executor = executor;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.setExecutor(executor);
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::accept);
        // These properties route every https connection the JVM makes through its proxy settings
        // into the tunnel, so such connections reach this local server instead of the real site.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            for (Socket socket : sockets) close(socket);
        }
    }

    private void accept() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one "CONNECT host:443" for a host of the site, then pipes the bytes both ways. */
    private void connect(Socket client) {
        track(client);
        try {
            String request = readHead(client.getInputStream());
            String[] line = request.split("\r?\n")[0].split(" ");
            String host = line.length > 1 ? line[1].replaceAll(":\\d+$", "") : "";
            OutputStream out = client.getOutputStream();
            // Only a CONNECT to one of the site's own hosts is tunnelled, always to this one local
            // server whatever port was asked for. Any other request through the proxy gets 403, so
            // no other https host is reachable while the properties are set.
            if (!line[0].equals("CONNECT") || !Arrays.asList(Hosts.all()).contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                close(client);
                return;
            }
            Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            track(target);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            executor.execute(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n")) return text;
        }
        throw new IOException("no request");
    }

    private void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private void track(Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The server's TLS context, from the key store made (or reused) by {@link #keyStore}. */
    private static SSLContext serverContext() throws IOException {
        try {
            char[] password = password().toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String password() {
        return System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * The server's key store, made once with keytool (a key pair whose certificate names each of
     * the site's hosts) together with the trust store holding that certificate, under target/, and
     * reused while both are there and valid for the same hosts: the JVM reads its trust store once,
     * so the certificate must not change while it runs. Without the trustStore property (a run
     * outside Maven) the trust store's path and password are set here, before the first TLS use.
     */
    static synchronized File keyStore() throws IOException {
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", new File("target/forumserver/truststore.p12").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", password());
        }
        File trust = new File(System.getProperty("javax.net.ssl.trustStore"));
        File keys = new File(trust.getParentFile(), "server.p12");
        if (valid(keys, trust)) return keys;
        File cer = new File(trust.getParentFile(), "server.cer");
        trust.getParentFile().mkdirs();
        keys.delete();
        trust.delete();
        cer.delete();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : Hosts.all()) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        // The certificate is self-signed, so the JVM trusts it only through the trust store filled
        // just below, unlike a real site's certificate, which chains to a public authority.
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + Hosts.WWW, "-ext", san.toString(), "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", password(), "-keypass", password());
        keytool("-exportcert", "-alias", ALIAS, "-keystore", keys.getPath(), "-storepass", password(), "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cer.getPath(), "-keystore", trust.getPath(),
                "-storetype", "PKCS12", "-storepass", password());
        if (!valid(keys, trust)) throw new IOException("keytool made no valid certificate in " + keys);
        return keys;
    }

    private static boolean valid(File keys, File trust) {
        try {
            X509Certificate cert = (X509Certificate) load(keys).getCertificate(ALIAS);
            cert.checkValidity(new Date(System.currentTimeMillis() + 86400000L));
            Set<String> names = new HashSet<>();
            for (List<?> name : cert.getSubjectAlternativeNames()) names.add(String.valueOf(name.get(1)));
            return names.equals(new HashSet<>(Arrays.asList(Hosts.all()))) && cert.equals(load(trust).getCertificate(ALIAS));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static KeyStore load(File file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password().toCharArray());
        }
        return store;
    }

    private static void keytool(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
