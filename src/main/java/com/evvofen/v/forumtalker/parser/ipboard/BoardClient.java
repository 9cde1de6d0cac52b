/*
 * Sends the write-side requests to an IPB forum: it builds search URLs, likes and unlikes a topic,
 * posts a reply and logs in. Each topic action first fetches the topic page with DocumentFetcher
 * to read the hidden fields of the fast-reply form (auth key, topic id, forum id). It then POSTs
 * them with Jsoup to the forum base URL, sending the cookie stored in CurrentForum. authorize() is
 * the only call that produces such a cookie string: it returns it on login and null otherwise.
 */
package com.evvofen.v.forumtalker.parser.ipboard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.forumtalker.render.DocumentFetcher;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * PageStorage for IPB forum
 */

public class BoardClient implements PageStorage {

    /**
     * Build url for search
     * @param request - text for search
     * @param type - 1 adds the noPreview=0 filter
     * @return url
     */
    @Override
    public String search(String request, int type) throws UnsupportedEncodingException {
        // The term is URL-encoded in the forum's own charset, so non-ASCII text arrives in the
        // encoding the forum uses.
        String q = CurrentForum.getBaseUrl() + "index.php?app=core&module=search&do=search&search_term=" +
                URLEncoder.encode(request, CurrentForum.getCharset());

        // Example: request "a b" with type 1 ends in
        // search_term=a+b&search_app_filters[forums][noPreview]=0; any other type returns the
        // plain search URL.
        return type == 1 ? q + "&search_app_filters[forums][noPreview]=0" : q;
    }

    /**
     * Sending post request to like topic/reply
     * @param url - topic url
     */
    @Override
    public void subscribe(String url) throws IOException {
        // Fetched only for the form's hidden inputs; if the form is absent, val() yields empty
        // strings and the request is still sent with them.
        Element doc = DocumentFetcher.fetchDocument(url);
        Elements fastReply = doc.select("#ips_fastReplyForm");
        Map<String, String> dataReply = new HashMap<>();
        dataReply.put("app", "core");
        dataReply.put("module", "ajax");
        dataReply.put("section", "like");
        dataReply.put("do", "save");
        // The form's auth_key serves as secure_key, and its t field as f_relid, the id of the
        // liked topic.
        dataReply.put("secure_key", fastReply.select("input[name=auth_key]").val());
        dataReply.put("f_app", "forums");
        dataReply.put("f_area", "topics");
        dataReply.put("f_relid", fastReply.select("input[name=t]").val());
        dataReply.put("like_notify", "0");
        dataReply.put("like_freq", "immediate");
        dataReply.put("like_anon", "0");

        // The POST goes to the base URL itself; the action is carried entirely by the form fields.
        Connection conn = Jsoup.connect(CurrentForum.getBaseUrl());
        conn.method(Connection.Method.POST);
        conn.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        conn.header("Cookie", CurrentForum.getCookie());
        // 30-second timeout; a timeout or error status makes execute() throw IOException, which
        // reaches the caller.
        conn.timeout(30 * 1000);
        conn.data(dataReply);
        // Lets execute() accept a non-HTML response instead of throwing.
        conn.ignoreContentType(true);

        // The response is discarded, so the caller learns only whether the request itself failed.
        conn.execute();
    }

    /**
     * Sending post request for reply
     * @param url - topic url
     * @param comment - reply text
     */
    @Override
    public void postReply(String url, String comment) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(url);
        String session = "";

        // \w+ stops at ';'. Example: cookie "member_id=5;session_id=abc123;x=y" matches
        // "session_id=abc123", and substring(11) drops the 11-character "session_id=" prefix,
        // leaving "abc123". With no match, s is sent as an empty string.
        Pattern p_session = Pattern.compile("session_id=\\w+");
        Matcher mSession = p_session.matcher(CurrentForum.getCookie());

        if (mSession.find())
            session = mSession.group().substring(11);

        Elements fastReply = doc.select("#ips_fastReplyForm");
        Map<String, String> dataReply = new HashMap<>();
        dataReply.put("s", session);
        dataReply.put("app", "forums");
        dataReply.put("module", "ajax");
        dataReply.put("section", "topics");
        dataReply.put("do", "reply");
        dataReply.put("p", "0");
        dataReply.put("t", fastReply.select("input[name=t]").val());
        dataReply.put("f", fastReply.select("input[name=f]").val());
        // md5check takes the form's auth_key.
        dataReply.put("md5check", fastReply.select("input[name=auth_key]").val());
        dataReply.put("Post", comment);

        Connection conn = Jsoup.connect(CurrentForum.getBaseUrl());
        conn.method(Connection.Method.POST);
        conn.followRedirects(true);
        conn.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        conn.header("Cookie", CurrentForum.getCookie());
        // The form body is encoded in the forum's charset so that the reply text matches the
        // encoding of the forum pages.
        conn.postDataCharset(CurrentForum.getCharset());
        conn.data(dataReply);
        conn.ignoreContentType(true);
        conn.timeout(30 * 1000);

        conn.execute();
    }

    /**
     * Sending post request to be autirized
     * @param login - login
     * @param pass - password
     * @return session cookies, or null if login failed
     */
    @Override
    public String authorize(String login, String pass) throws IOException {
        // The login page is fetched first for its auth_key, which the POST below sends along with
        // the credentials.
        Element doc = DocumentFetcher.fetchDocument(CurrentForum.getBaseUrl() + "index.php?app=core&module=global&section=login");
        String auth_key = doc.select("input[name=auth_key]").val();

        String url = CurrentForum.getBaseUrl() + "index.php?app=core&module=global&section=login&do=process";
        Map<String, String> data = new HashMap<>();
        data.put("auth_key", auth_key);
        data.put("ips_username", login);
        data.put("ips_password", pass);
        // The credentials are sent under both the ips_ field names and the plain ones.
        data.put("username", login);
        data.put("password", pass);
        data.put("rememberMe", "1");
        data.put("anonymous", "1");

        Connection connection = Jsoup.connect(url);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.method(Connection.Method.POST);
        connection.postDataCharset(CurrentForum.getCharset());
        connection.data(data);
        connection.timeout(30 * 1000);

        // Only cookies set by this one response are read; Map.toString gives for example
        // "{member_id=5, pass_hash=xyz}".
        String sessionSet = connection.execute().cookies().toString();

        // A pass_hash cookie is taken as a successful login: the braces are cut and ", " becomes
        // ";", so the example turns into "member_id=5;pass_hash=xyz", the form sent later in the
        // Cookie header.
        if (sessionSet.contains("pass_hash"))
            sessionSet = sessionSet.substring(1, sessionSet.length() - 1).replace(", ", ";");
        else
            sessionSet = null;

        return sessionSet;
    }

    /**
     * Sending post request to dislike topic/reply
     * @param url - topic url
     */
    @Override
    public void unsubscribe(String url) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(url);
        Elements fastReply = doc.select("#ips_fastReplyForm");
        Map<String, String> dataReply = new HashMap<>();
        dataReply.put("app", "core");
        dataReply.put("module", "ajax");
        dataReply.put("section", "like");
        // Same request as subscribe(), but with do=unset and without the notify, frequency and
        // anonymity fields.
        dataReply.put("do", "unset");
        dataReply.put("secure_key", fastReply.select("input[name=auth_key]").val());
        dataReply.put("f_app", "forums");
        dataReply.put("f_area", "topics");
        dataReply.put("f_relid", fastReply.select("input[name=t]").val());

        Connection conn = Jsoup.connect(CurrentForum.getBaseUrl());
        conn.method(Connection.Method.POST);
        conn.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        conn.header("Cookie", CurrentForum.getCookie());
        conn.timeout(30 * 1000);
        conn.data(dataReply);
        conn.ignoreContentType(true);

        conn.execute();
    }
}
