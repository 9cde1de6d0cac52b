/*
 * Acts for the user on the forum over HTTP through Jsoup. It logs in to build a session cookie
 * string, runs post searches, posts replies, and watches or unwatches threads. Every form action
 * first loads a page to read its hidden _xfToken field and then posts that value back, so each
 * method makes two requests in that order. The base URL, charset and cookie come from
 * CurrentForum; authorize() returns the new cookie string but does not store it anywhere. All
 * requests send a fixed browser User-Agent and use a 30-second timeout.
 */
package com.evvofen.v.forumtalker.parser.xenforo;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.forumtalker.render.DocumentFetcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class XenForoClient implements PageStorage {

    //Выполняем поиск по форуму и возвращаем адрес страницы с результатами
    @Override
    public String search(String query, int searchType) throws IOException {
        // The base page is requested with the session cookie, so the form token read from it
        // belongs to that session.
        Connection con1 = Jsoup.connect(CurrentForum.getBaseUrl());
        con1.method(Connection.Method.POST);
        con1.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.header("Cookie", CurrentForum.getCookie());
        con1.timeout(30000);

        Document doc = con1.get();
        // If the page has no token input, val() yields an empty string and the search is still
        // sent with it.
        String xfToken = doc.select("input[name=_xfToken]").val();

        Map<String, String> param = new HashMap<>();
        param.put("keywords", query);
        param.put("reply_count", "0");
        param.put("child_nodes", "1");
        param.put("order", "date");
        // Only searchType 0 adds group_discussion; any other value leaves the parameter out.
        if (searchType == 0) {
            param.put("group_discussion", "1");
        }
        param.put("type", "post");
        param.put("_xfToken", xfToken);
        param.put("_xfResponseType", "json");

        Connection con2 = Jsoup.connect(CurrentForum.getBaseUrl() + "search/search");
        con2.method(Connection.Method.POST);
        con2.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con2.header("Cookie", CurrentForum.getCookie());
        con2.postDataCharset(CurrentForum.getCharset());
        // Without ignoreContentType, Jsoup refuses a non-HTML response, and the reply here is
        // expected to be JSON.
        con2.ignoreContentType(true);
        con2.data(param);
        con2.timeout(30000);

        String resultUrl = "";
        Connection.Response res = con2.execute();
        // A body that is not JSON, or that lacks _redirectTarget, is swallowed, and the method
        // returns "" rather than throwing.
        try {
            JSONObject jsonRootResponse = new JSONObject(res.body());
            resultUrl = jsonRootResponse.getString("_redirectTarget");
        } catch (JSONException ignored) {
        }
        return resultUrl;
    }

    //Подписываемся на тему без уведомлений по почте
    @Override
    public void subscribe(String link) throws IOException {
        Document doc = DocumentFetcher.fetchDocument(link);
        // Elements.val() returns the value of the first matching input, so only the first token
        // inside a POST form is used; with no match the token sent is empty.
        String xfToken = doc.select("form[method=post]").select("input[name=_xfToken]").val();

        Map<String, String> param = new HashMap<>();
        param.put("emailupdate", "0");
        param.put("_xfToken", xfToken);

        Connection con1 = Jsoup.connect(link.replaceAll("(page|#post).*", "") + "watch");
        con1.method(Connection.Method.POST);
        con1.followRedirects(true);
        con1.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.header("Cookie", CurrentForum.getCookie());
        con1.timeout(30000);
        con1.data(param);

        con1.execute();
    }

    //Отправляем ответ в тему
    @Override
    public void postReply(String link, String message) throws IOException {
        // The link is stripped before the fetch, so the token comes from the thread's base page
        // and the reply goes to that base plus "add-reply".
        String openedLink = link.replaceAll("(page|#post).*", "");
        Document doc = DocumentFetcher.fetchDocument(openedLink);
        // Unlike subscribe/unsubscribe, first() returns null when no token input exists, so the
        // call throws a NullPointerException instead of posting an empty token.
        String xfToken = doc.select("form[method=post]").select("input[name=_xfToken]").first().val();

        Map<String, String> param = new HashMap<>();
        // The message is sent as the message_html field, so its markup is submitted as given.
        param.put("message_html", message);
        param.put("_xfToken", xfToken);

        Connection con1 = Jsoup.connect(openedLink + "add-reply");
        con1.method(Connection.Method.POST);
        con1.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.header("Cookie", CurrentForum.getCookie());
        con1.postDataCharset(CurrentForum.getCharset());
        con1.timeout(30000);
        con1.data(param);

        con1.execute();
    }

    //Авторизуемся и возвращаем куки сессии, либо null при неудаче
    @Override
    public String authorize(String login, String password) throws IOException {
        // This GET-style first request follows redirects and collects the pre-login cookies plus a
        // token field from whatever login page it lands on.
        Connection con1 = Jsoup.connect(CurrentForum.getBaseUrl() + "login/login");
        con1.method(Connection.Method.POST);
        con1.followRedirects(true);
        con1.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.timeout(30000);

        Connection.Response res = con1.execute();

        Document doc = res.parse();
        // Any input whose name contains "token" matches, and both the name and the value of the
        // first match are echoed back, so the field name does not need to be known in advance.
        Elements tokenInputs = doc.select("input[name*=token]");
        String tokenName = tokenInputs.attr("name");
        String token = tokenInputs.val();

        Map<String, String> param = new HashMap<>();
        param.put("login", login);
        param.put("register", "0");
        param.put("password", password);
        param.put("remember", "1");
        param.put("cookie_check", "1");
        param.put(tokenName, token);

        // The form is posted to the URL reached after the redirects, carrying that response's
        // cookies so the token and session match.
        Connection con2 = Jsoup.connect(res.url().toString());
        con2.method(Connection.Method.POST);
        con2.followRedirects(true);
        con2.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con2.cookies(res.cookies());
        con2.data(param);
        con2.postDataCharset(CurrentForum.getCharset());
        con2.timeout(30000);

        // cookies() is a Map whose toString looks like "{user=abc, auth_session=xyz}". Login
        // counts as failed only when neither "user" nor "auth_session" appears anywhere in that
        // text.
        String rawCookie = con2.execute().cookies().toString();
        if (!rawCookie.contains("user") && !rawCookie.contains("auth_session")) {
            return null;
        }
        // The braces are dropped and ", " becomes ";", so "{a=1, b=2}" turns into "a=1;b=2" for
        // later Cookie headers.
        String formattedCookie = rawCookie.substring(1, rawCookie.length() - 1);
        return formattedCookie.replace(", ", ";");
    }

    //Отписываемся от темы
    @Override
    public void unsubscribe(String linkUrl) throws IOException {
        Document doc = DocumentFetcher.fetchDocument(linkUrl);
        String xfToken = doc.select("form[method=post]").select("input[name=_xfToken]").val();

        Map<String, String> param = new HashMap<>();
        // Unwatching posts to the same watch address that subscribe() builds; the stop field is
        // what distinguishes the request.
        param.put("stop", "stop");
        param.put("_xfToken", xfToken);

        Connection con1 = Jsoup.connect(linkUrl.replaceAll("(page|#post).*", "") + "watch");
        con1.method(Connection.Method.POST);
        con1.followRedirects(true);
        con1.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.header("Cookie", CurrentForum.getCookie());
        con1.timeout(30000);
        con1.data(param);

        con1.execute();
    }
}
