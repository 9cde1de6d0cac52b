/*
 * Builds search URLs, turns topic notifications on or off, posts replies and logs in over HTTP.
 * Every method reads CurrentForum for the base URL, charset or cookie. Subscribe, unsubscribe and
 * postReply first fetch a page through DocumentFetcher, then take their target link or hidden form
 * values from it. Those requests send CurrentForum.getCookie() as their Cookie header, in the same
 * name=value;name=value form that authorize returns.
 */
package com.evvofen.v.forumtalker.parser.phpbb;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.evvofen.forumtalker.render.DocumentFetcher;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;

public class PhpbbClient implements PageStorage {
    //строка запроса в search2
    @Override
    public String search(String query, int searchType) throws UnsupportedEncodingException {
        String queryUrl = CurrentForum.getBaseUrl() + "index.php?action=search2&search="
                + URLEncoder.encode(query, CurrentForum.getCharset());
        // searchType 1 adds show_complete=1 and any other value keeps the plain query; the query
        // is encoded in the forum charset, so "a b" becomes search=a+b.
        if (searchType == 1) queryUrl += "&show_complete=1";
        return queryUrl;
    }

    //подписка: ссылка уведомлений темы, sa=on
    @Override
    public void subscribe(String url) throws IOException {
        notifyTopic(url, "sa=off", "sa=on");
    }

    //отписка: sa=off
    @Override
    public void unsubscribe(String url) throws IOException {
        notifyTopic(url, "sa=on", "sa=off");
    }

    /**
     * Reads the href of the topic page's notify links; attr on Elements returns the first match
     * that has the attribute. It requests that link with the from marker swapped for to, so
     * ...;sa=off becomes ...;sa=on. If the link already carries to, replace changes nothing and
     * the same URL is requested. The response is never read.
     */
    private void notifyTopic(String url, String from, String to) throws IOException {
        String notifyUrl = DocumentFetcher.fetchDocument(url).select("a[href*=action=notify;]").attr("abs:href");
        Connection connect = Jsoup.connect(notifyUrl.replace(from, to));
        connect.header("Cookie", CurrentForum.getCookie());
        connect.timeout(30000);
        connect.execute();
    }

    //сохранение поста
    @Override
    public void postReply(String url, String body) throws IOException {
        // Loads the reply form page so its hidden inputs are sent back exactly as the form holds
        // them; a missing input gives an empty value, not an error.
        Element page = DocumentFetcher.fetchDocument(url);
        Elements inputs = page.select("input");

        //поля
        java.util.Map<String,String> mapField = new HashMap<>();
        mapField.put("topic", inputs.select("[name=topic]").val());
        mapField.put("subject", inputs.select("[name=subject]").val());
        mapField.put("icon", "xx");
        mapField.put("message", body);
        mapField.put("notify", "0");
        mapField.put("do_watch", "0");
        mapField.put("goback", "0");
        mapField.put("post", inputs.select("[name=post]").val());
        mapField.put("num_replies", inputs.select("[name=num_replies]").val());
        mapField.put("additional_options", inputs.select("[name=additional_options]").val());
        mapField.put("sc", inputs.select("[name=sc]").val());
        mapField.put("seqnum", inputs.select("[name=seqnum]").val());
        // If #postmodify is absent the action is empty, and new URL below throws
        // MalformedURLException, which is an IOException.
        String actionPostModify = page.select("#postmodify").attr("action");

        // The header declares the boundary with four leading dashes, and each part line adds two
        // more, because a multipart delimiter is two dashes plus the declared boundary.
        String boundary = "WebKitFormBoundary" + Long.toHexString(System.currentTimeMillis());

        HttpURLConnection connection = (HttpURLConnection) new URL(actionPostModify).openConnection();

        connection.setDoOutput(true);
        connection.setUseCaches(false);

        //настройка запроса
        connection.setRequestMethod("POST");
        // Redirects are not followed, so the exchange ends with the server's first reply.
        connection.setInstanceFollowRedirects(false);
        connection.addRequestProperty("User-Agent", "Mozilla/5.0 " +
                "(Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/57.0.3029.96 Safari/537.36");
        connection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;" +
                "q=0.9,*/*;q=0.8");
        connection.addRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,uk;q=0.2");
        connection.addRequestProperty("Connection", "keep-alive");
        connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=----" + boundary);
        connection.addRequestProperty("Cookie", CurrentForum.getCookie());

        //запрос
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), CurrentForum.getCharset());
        //post
        for (String key : mapField.keySet()) {
            writer.write("------" + boundary + "\n");
            writer.write("Content-Disposition: form-data; name=\"" + key + "\"\n\n");
            writer.write(mapField.get(key) + "\n");
        }
        // The closing delimiter ends with two extra dashes to mark the end of the body, and
        // closing the writer finishes the request stream.
        writer.write("------" + boundary + "--");
        writer.flush();
        writer.close();

        // Reading a response header makes HttpURLConnection complete the exchange and wait for the
        // reply; the Location value itself is discarded.
        connection.getHeaderField("Location");
    }

    //авторизация
    @Override
    public String authorize(String userLogin, String userPassword) throws IOException {
        // The login form fields are filled directly: the plain password goes in passwrd, and
        // hash_passwrd is sent empty.
        java.util.Map<String, String> expMap = new HashMap<>();
        expMap.put("user", userLogin);
        expMap.put("passwrd", userPassword);
        expMap.put("cookielength", "-1");
        expMap.put("cookieneverexp", "on");
        expMap.put("hash_passwrd", "");

        Connection connect = Jsoup.connect(CurrentForum.getBaseUrl() + "?action=login2");
        connect.method(Connection.Method.POST);
        connect.header( "User-Agent","Mozilla/5.0 " +
                "(Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connect.data(expMap);
        connect.postDataCharset(CurrentForum.getCharset());
        connect.timeout(30000);
        Connection.Response response = connect.execute();
        //null, если форма входа осталась на странице
        String cookies = response.cookies().toString();
        return response.parse().select("input[name=hash_passwrd]").isEmpty() ? cookies.substring(1, cookies.length() -1).
                replace(", ", ";") : null;
    }
}
