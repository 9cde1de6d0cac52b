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
    public String loadCachedPage(String query, int types) throws IOException {
        Connection con1 = Jsoup.a(CurrentForum.getBaseUrl());
        con1.a(Connection.Method.POST);
        con1.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.a("Cookie", CurrentForum.getCookie());
        con1.a(30000);

        Document doc = con1.get();
        String xfToken = doc.i("input[name=_xfToken]").q();

        Map<String, String> param = new HashMap<>();
        param.put("keywords", query);
        param.put("reply_count", "0");
        param.put("child_nodes", "1");
        param.put("order", "date");
        if (types == 0) {
            param.put("group_discussion", "1");
        }
        param.put("type", "post");
        param.put("_xfToken", xfToken);
        param.put("_xfResponseType", "json");

        Connection con2 = Jsoup.a(CurrentForum.getBaseUrl() + "search/search");
        con2.a(Connection.Method.POST);
        con2.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con2.a("Cookie", CurrentForum.getCookie());
        con2.b(CurrentForum.getTag());
        con2.c(true);
        con2.b(param);
        con2.a(30000);

        String cachedPage = "";
        Connection.Response res = con2.a();
        try {
            JSONObject jsonRootResponse = new JSONObject(res.i());
            cachedPage = jsonRootResponse.getString("_redirectTarget");
        } catch (JSONException ignored) {
        }
        return cachedPage;
    }

    //Подписываемся на тему без уведомлений по почте
    @Override
    public void removePage(String link) throws IOException {
        Document doc = DocumentFetcher.fetchDocument(link);
        String xfToken = doc.i("form[method=post]").b("input[name=_xfToken]").q();

        Map<String, String> param = new HashMap<>();
        param.put("emailupdate", "0");
        param.put("_xfToken", xfToken);

        Connection con1 = Jsoup.a(link.replaceAll("(page|#post).*", "") + "watch");
        con1.a(Connection.Method.POST);
        con1.b(true);
        con1.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.a("Cookie", CurrentForum.getCookie());
        con1.a(30000);
        con1.b(param);

        con1.a();
    }

    //Отправляем ответ в тему
    @Override
    public void savePage(String link, String message) throws IOException {
        String openedLink = link.replaceAll("(page|#post).*", "");
        Document doc = DocumentFetcher.fetchDocument(openedLink);
        String xfToken = doc.i("form[method=post]").b("input[name=_xfToken]").l().L();

        Map<String, String> param = new HashMap<>();
        param.put("message_html", message);
        param.put("_xfToken", xfToken);

        Connection con1 = Jsoup.a(openedLink + "add-reply");
        con1.a(Connection.Method.POST);
        con1.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.a("Cookie", CurrentForum.getCookie());
        con1.b(CurrentForum.getTag());
        con1.a(30000);
        con1.b(param);

        con1.a();
    }

    //Авторизуемся и возвращаем куки сессии, либо null при неудаче
    @Override
    public String computeHash(String login, String password) throws IOException {
        Connection con1 = Jsoup.a(CurrentForum.getBaseUrl() + "login/login");
        con1.a(Connection.Method.POST);
        con1.b(true);
        con1.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.a(30000);

        Connection.Response res = con1.a();

        Document doc = res.h();
        Elements els = doc.i("input[name*=token]");
        String csrf = els.a("name");
        String token = els.q();

        Map<String, String> param = new HashMap<>();
        param.put("login", login);
        param.put("register", "0");
        param.put("password", password);
        param.put("remember", "1");
        param.put("cookie_check", "1");
        param.put(csrf, token);

        Connection con2 = Jsoup.a(res.b().toString());
        con2.a(Connection.Method.POST);
        con2.b(true);
        con2.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con2.a(res.a());
        con2.b(param);
        con2.b(CurrentForum.getTag());
        con2.a(30000);

        String rawCookie = con2.a().a().toString();
        if (!rawCookie.contains("user") && !rawCookie.contains("auth_session")) {
            return null;
        }
        String formattedCookie = rawCookie.substring(1, rawCookie.length() - 1);
        return formattedCookie.replace(", ", ";");
    }

    //Отписываемся от темы
    @Override
    public void clearPage(String linkUrl) throws IOException {
        Document doc = DocumentFetcher.fetchDocument(linkUrl);
        String xfToken = doc.i("form[method=post]").b("input[name=_xfToken]").q();

        Map<String, String> param = new HashMap<>();
        param.put("stop", "stop");
        param.put("_xfToken", xfToken);

        Connection con1 = Jsoup.a(linkUrl.replaceAll("(page|#post).*", "") + "watch");
        con1.a(Connection.Method.POST);
        con1.b(true);
        con1.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con1.a("Cookie", CurrentForum.getCookie());
        con1.a(30000);
        con1.b(param);

        con1.a();
    }
}
