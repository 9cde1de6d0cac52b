/*
 * Performs forum actions against endpoints that take JSON or form data. search only builds a URL
 * carrying a URL-encoded searchJSON object. Following, unfollowing and login use jsoup form posts,
 * while replying writes a multipart body by hand over HttpURLConnection. Hidden values such as
 * securitytoken, nodeid and channelid are first scraped from the page being acted on, and
 * authenticated requests carry CurrentForum.getCookie().
 */
package com.evvofen.v.forumtalker.parser.vbulletin;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.forumtalker.render.DocumentFetcher;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VBulletinHttpClient implements PageStorage {
    @Override
    public String search(String query, int searchType) throws IOException {
        String searchUrl;
        // searchType 0 asks for title-only matches in topic view; any other value drops title_only
        // and uses compact view. The query is placed in the JSON text before encoding, and UTF-8
        // is used regardless of the forum charset.
        if (searchType == 0) searchUrl = CurrentForum.getBaseUrl() + "search?q=android"
                + "&searchJSON=" + URLEncoder.encode("{\"keywords\":\"" + query + "\",\"title_only\":1,"
                + "\"sort\":{\"relevance\":\"desc\"},\"view\":\"topic\","
                + "\"exclude_type\":[\"vBForum_PrivateMessage\"]}", "UTF-8");
        else searchUrl = CurrentForum.getBaseUrl() + "search?q=android"
                + "&searchJSON=" + URLEncoder.encode("{\"keywords\":\"" + query + "\","
                + "\"sort\":{\"relevance\":\"desc\"},\"view\":\"compact\","
                + "\"exclude_type\":[\"vBForum_PrivateMessage\"]}", "UTF-8");
        return searchUrl;
    }

    @Override
    public void subscribe(String url) throws IOException {
        Element document = DocumentFetcher.fetchDocument(url);
        Elements form = document.select("form[method=post]");
        // attr("value") reads the first matching input across all POST forms; a page without one
        // yields an empty follow_item.
        String nodeid = form.select("input[name=nodeid]").attr("value");
        String securitytoken = form.select("input[name=securitytoken]").attr("value");
        Map<String, String> data = new HashMap<>();
        data.put("follow_item", nodeid);
        data.put("type", "follow_contents");
        data.put("securitytoken", securitytoken);
        Connection connection = Jsoup.connect(CurrentForum.getBaseUrl() + "ajax/api/follow/add");
        connection.method(Connection.Method.POST);
        // ignoreContentType stops jsoup from throwing on a non-HTML content type in the response,
        // which is then discarded.
        connection.ignoreContentType(true);
        connection.header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.timeout(30000);
        connection.data(data);
        connection.execute();
    }

    @Override
    public void postReply(String topicUrl, String message) throws IOException {
        Element document = DocumentFetcher.fetchDocument(topicUrl);
        // Hidden values are read only inside .b-content-entry, so a page without that block sends
        // empty tokens.
        Elements doc = document.select(".b-content-entry");
        Map<String, String> content = new HashMap<>();
        content.put("securitytoken", doc.select("input[name=securitytoken]").val());
        content.put("channelid", doc.select("input[name=channelid]").val());
        content.put("parentid", doc.select("input[name=parentid]").val());
        content.put("ret", doc.select("input[name=ret]").val());
        content.put("text", message);

        String boundary = "WebKitFormBoundary" + Long.toHexString(System.currentTimeMillis());
        URL url = new URL(CurrentForum.getBaseUrl() + "create-content/text/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        // Redirects are not followed here, unlike SmfClient.postReply, so the exchange ends at the
        // first response.
        connection.setInstanceFollowRedirects(false);
        connection.addRequestProperty("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        // The declared boundary has four leading dashes; the separators written below add two
        // more, as multipart delimiters require.
        connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + "----" + boundary);
        connection.addRequestProperty("Cookie", CurrentForum.getCookie());
        connection.setConnectTimeout(30000);
        OutputStreamWriter stream = new OutputStreamWriter(connection.getOutputStream(),
                CurrentForum.getCharset());
        // Fields go out in HashMap order, each value written as given and followed by a newline.
        for (String element : content.keySet()) {
            stream.write("------" + boundary + "\n");
            stream.write("Content-Disposition: form-data; name=\"" + element + "\"\n\n");
            stream.write(content.get(element) + "\n");
        }
        stream.write("------" + boundary + "--");
        stream.flush();
        stream.close();
        // Reading a response header completes the request
        connection.getHeaderField("Location");
    }

    @Override
    public String authorize(String username, String password) throws IOException {
        Element document = DocumentFetcher.fetchDocument(CurrentForum.getBaseUrl() + "auth/login-form");
        Map<String, String> data = new HashMap<>();
        // The hidden url value comes from #idLoginForm on the login-form page and is posted back
        // with the credentials.
        data.put("url", document.select("#idLoginForm input[name=url]").attr("value"));
        data.put("username", username);
        data.put("password", password);
        data.put("rememberme", "on");
        Connection connection = Jsoup.connect(CurrentForum.getBaseUrl() + "auth/login");
        connection.method(Connection.Method.POST);
        connection.header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.timeout(30000);
        connection.data(data);
        // No charset or redirect setting is made here, so jsoup defaults apply. Map text {a=1,
        // password=2} becomes "a=1;password=2" with no trailing semicolon.
        String cookie = connection.execute().cookies().toString();
        cookie = cookie.substring(1, cookie.length() - 1).replaceAll(", ", ";");
        // Any cookie text containing "password" counts as a login; anything else gives null.
        return cookie.contains("password") ? cookie : null;
    }

    @Override
    public void unsubscribe(String link) throws IOException {
        // Same scraping as subscribe; only the endpoint differs, follow/delete instead of
        // follow/add.
        Element document = DocumentFetcher.fetchDocument(link);
        Elements form = document.select("form[method=post]");
        String nodeid = form.select("input[name=nodeid]").attr("value");
        String securitytoken = form.select("input[name=securitytoken]").attr("value");
        Map<String, String> data = new HashMap<>();
        data.put("follow_item", nodeid);
        data.put("type", "follow_contents");
        data.put("securitytoken", securitytoken);
        Connection connection = Jsoup.connect(CurrentForum.getBaseUrl() + "ajax/api/follow/delete");
        connection.method(Connection.Method.POST);
        connection.ignoreContentType(true);
        connection.header("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.timeout(30000);
        connection.data(data);
        connection.execute();
    }
}
