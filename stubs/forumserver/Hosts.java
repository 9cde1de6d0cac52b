package forumserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host names of the type-11 forum (www, alpha, inkubator and api under one domain) and its
 * address as a user types it, for the stand-in server and the tests. The app writes that site's
 * hosts once, in its own code, and nowhere else may write them again: so the domain is read at run
 * time from the compiled app class that names them (the "https://api.&lt;domain&gt;/" address in
 * the bytes of ForumClient.class, loaded as a class resource).
 */
public final class Hosts {
    private static final String CLIENT = "com/evvofen/forumtalker/parser/ForumClient.class";
    public static final String DOMAIN = readDomain();
    public static final String WWW = "www." + DOMAIN;
    public static final String ALPHA = "alpha." + DOMAIN;
    public static final String INKUBATOR = "inkubator." + DOMAIN;
    public static final String API = "api." + DOMAIN;

    private Hosts() {
    }

    public static String[] all() {
        return new String[]{WWW, ALPHA, INKUBATOR, API};
    }

    /** The forum's address as a user types it into the add form. */
    public static String start() {
        return "https://" + WWW + "/";
    }

    private static String readDomain() {
        try (InputStream in = Hosts.class.getClassLoader().getResourceAsStream(CLIENT)) {
            if (in == null) throw new IllegalStateException("no " + CLIENT + " on the class path");
            Matcher m = Pattern.compile("https://api\\.([a-z0-9.-]+)/").matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            if (!m.find()) throw new IllegalStateException("no api address in " + CLIENT);
            return m.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
