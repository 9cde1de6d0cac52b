/*
 * Builds search URLs, logs in, follows a page's bookmark link and posts replies for one forum over
 * HTTP. Every method except search first fetches a page through DocumentFetcher to read hidden
 * form values or a link, then sends its own request. Base URL, charset and cookie all come from
 * CurrentForum. The other calls send whatever CurrentForum.getCookie() holds, so they act for a
 * user only once the string returned by authorize is kept there.
 */
package com.evvofen.v.forumtalker.parser.smf;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.forumtalker.render.DocumentFetcher;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class SmfClient implements PageStorage {
    @Override
    public String search(String query, int searchType) throws UnsupportedEncodingException {
        // searchType 0 asks for topic results and any other value asks for posts. No request is
        // made here: the URL is only built. The query is encoded in the forum charset, so an
        // unknown charset name surfaces as UnsupportedEncodingException.
        String resultType = searchType == 0 ? "topics" : "posts";
        return CurrentForum.getBaseUrl()
                + "search.php?keywords=" + URLEncoder.encode(query, CurrentForum.getCharset())
                + "&terms=all&author=&sc=1&sf=all&sr=" + resultType + "&sk=t&sd=d&st=0&ch=300&t=0";
    }

    @Override
    public void subscribe(String url) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(url);
        // Takes the href of the first link inside .icon-bookmark on the fetched page, or an empty
        // string when the page has none.
        url = doc.select(".icon-bookmark a").attr("href");
        // A relative href loses its first two characters before the base URL is prepended, so
        // "./ucp.php?x" becomes base + "ucp.php?x". Absolute http or https links are used as they
        // are.
        if (!url.isEmpty() && !url.matches("http(s)?://.*")) url = CurrentForum.getBaseUrl() + url.substring(2);
        String authCookie = CurrentForum.getCookie();
        Connection connection = Jsoup.connect(url);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        // The cookie is attached only when the link's host equals the forum host; any other host
        // gets the request without it.
        if (isForumHost(url)) connection.header("Cookie", authCookie);
        connection.timeout(30000);
        // This is a plain GET and the response is not inspected, so a failure shows up only as an
        // IOException thrown by jsoup.
        connection.execute();
    }

    @Override
    public void postReply(String url, String message) throws IOException, InterruptedException {
        Element doc = DocumentFetcher.fetchDocument(url);
        String boundary = "WebKitFormBoundary" + Long.toHexString(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("icon", "0");
        params.put("subject", doc.select("input[name=subject]").val());
        params.put("addbbcode20", "100");
        params.put("message", message);
        params.put("topic_cur_post_id", doc.select("input[name=topic_cur_post_id]").val());
        params.put("lastclick", doc.select("input[name=lastclick]").val());
        params.put("post", doc.select("input[name=post]").val());
        params.put("attach_sig", "on");
        params.put("creation_time", doc.select("input[name=creation_time]").val());
        params.put("form_token", doc.select("input[name=form_token]").val());

        // Waits two seconds between reading the form and submitting it; an interrupt ends the
        // reply with InterruptedException before any request is sent.
        Thread.sleep(2000);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setInstanceFollowRedirects(true);
        connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        // The header names the boundary with four leading dashes; each delimiter written below
        // adds the two dashes multipart requires, giving six.
        connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=----" + boundary);
        connection.addRequestProperty("Cookie", CurrentForum.getCookie());

        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream(), CurrentForum.getCharset());
        // Parts are written in HashMap iteration order, so the order of fields in the body is not
        // fixed.
        for (String key : params.keySet()) {
            outputStreamWriter.write("------" + boundary + "\n");
            outputStreamWriter.write("Content-Disposition: form-data; name=\"" + key + "\"\n\n");
            outputStreamWriter.write(params.get(key) + "\n");
        }
        outputStreamWriter.write("------" + boundary + "--");
        outputStreamWriter.flush();
        outputStreamWriter.close();

        // Reading a response header completes the request
        connection.getHeaderField("Location");
    }

    @Override
    public String authorize(String nickname, String password) throws IOException {
        // The base page supplies the hidden login and sid values that are copied into the login
        // POST alongside the credentials.
        Element doc = DocumentFetcher.fetchDocument(CurrentForum.getBaseUrl());
        Map<String, String> map = new HashMap<>();
        map.put("username", nickname);
        map.put("password", password);
        map.put("autologin", "on");
        map.put("viewonline", "on");
        map.put("login", doc.select("input[name=login]").val());
        map.put("sid", doc.select("input[name=sid]").val());
        Connection connection = Jsoup.connect(CurrentForum.getBaseUrl() + "ucp.php?mode=login");
        connection.followRedirects(true);
        connection.method(Connection.Method.POST);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.postDataCharset(CurrentForum.getCharset());
        connection.timeout(30000);
        connection.data(map);
        Connection.Response response = connection.execute();
        String authCookie = response.cookies().toString();
        // Login counts as successful only if the response page has a logout link carrying an
        // accesskey. In that case cookie map text such as "{a=1, b=2}" becomes "a=1;b=2;";
        // otherwise null is returned.
        return !response.parse().select("a[accesskey][href*=logout]").isEmpty() ?
                authCookie.substring(1, authCookie.length() - 1).replace(", ", ";") + ";" : null;
    }

    @Override
    public void unsubscribe(String url) throws IOException {
        // Same steps as subscribe: it requests whatever link the page's bookmark element offers,
        // with the cookie sent only to the forum host.
        Element doc = DocumentFetcher.fetchDocument(url);
        url = doc.select(".icon-bookmark a").attr("href");
        if (!url.isEmpty() && !url.matches("http(s)?://.*")) url = CurrentForum.getBaseUrl() + url.substring(2);
        String authCookie = CurrentForum.getCookie();
        Connection connection = Jsoup.connect(url);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        if (isForumHost(url)) connection.header("Cookie", authCookie);
        connection.timeout(30000);
        connection.execute();
    }

    /**
     * Compares hosts case-insensitively; a malformed link or base URL yields false, so no cookie
     * is sent.
     */
    private static boolean isForumHost(String url) {
        try {
            String host = new URL(url).getHost();
            return host.equalsIgnoreCase(new URL(CurrentForum.getBaseUrl()).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
