package com.evvofen.v.forumtalker.parser2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.forumtalker.render.DocumentFetcher;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ForumHttpClient implements PageStorage {
    @Override
    public String loadCachedPage(String query, int index) throws UnsupportedEncodingException {
        String URL = CurrentForum.getBaseUrl() + "index.php?/search/&q=" + URLEncoder.encode(query, CurrentForum.getTag());

        return index == 0 ? URL + "&search_in=titles" : URL + "&search_in=all";
    }


    @Override
    public void removePage(String URL) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(URL);

        String followURL = doc.i(".ipsFollow a").a("href");

        String csrfKey = doc.i("form.ipsForm input[name=csrfKey]").a("value");
        String plupload = doc.i("form.ipsForm input[name=plupload]").a("value");
        String maxFileSize = doc.i("form.ipsForm input[name=MAX_FILE_SIZE]").a("value");

        Map<String, String> data = new HashMap<>();
        data.put("follow_submitted", "1");
        data.put("csrfKey", csrfKey);
        data.put("plupload", plupload);
        data.put("MAX_FILE_SIZE", maxFileSize);
        data.put("radio_follow_type__empty", "1");
        data.put("follow_type", "none");
        data.put("follow_public", "0");

        Connection connection = Jsoup.a(followURL);
        connection.a(Connection.Method.POST);
        connection.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.a("Cookie", CurrentForum.getCookie());
        connection.a(30000);
        connection.b(data);
        connection.a();
    }

    @Override
    public void savePage(String URL, String msg) throws IOException {

        Element doc = DocumentFetcher.fetchDocument(URL);

        Map<String, String> sendInfo = new HashMap<>();

        Elements form = doc.i("form.ipsForm");
        for (Element f : form.b("input")) {
          sendInfo.put(f.b("name"), f.b("value"));
        }

        String EDITOR_TAG = form.b("textarea.ipsHide").a("name");

        sendInfo.put(EDITOR_TAG, "<p>\n\t" + msg + "\n</p>");

        // The uploader page provides one more hidden field for the editor
        doc = DocumentFetcher.fetchDocument(URL + "?csrfKey=" + sendInfo.get("csrfKey") + "&getUploader=" + EDITOR_TAG);
        Element uploaderInput = doc.i("input").l();
        sendInfo.put(uploaderInput.b("name"), uploaderInput.b("value"));

        Connection connection = Jsoup.a(URL);
        connection.a(Connection.Method.POST);
        connection.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.a("Cookie", CurrentForum.getCookie());
        connection.b(CurrentForum.getTag());
        connection.b(sendInfo);
        connection.a(30000);
        connection.a();
    }
    @Override
    public String computeHash(String userName, String password) throws IOException {

        String URL = CurrentForum.getBaseUrl();

        Connection connection = Jsoup.a(URL);
        connection.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.a(30000);

        Connection.Response response = connection.a();
        Map<String, String> cookies = response.a();
        String phpSessId = cookies.toString();

        Element doc = response.h();
        String csrfKey = doc.i("form.ipsForm input[name=csrfKey]").a("value");

        Map<String, String> data = new HashMap<>();
        data.put("login__standard_submitted", "1");
        data.put("csrfKey", csrfKey);
        data.put("auth", userName);
        data.put("password", password);
        data.put("remember_me", "0");
        data.put("remember_me_checkbox", "1");

        URL = CurrentForum.getBaseUrl()+"index.php?/login/";

        connection = Jsoup.a(URL);
        connection.a(Connection.Method.POST);
        connection.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");

        connection.b(CurrentForum.getTag());
        connection.b(data);
        connection.a(cookies);
        connection.a(30000);

        response = connection.a();
        cookies = response.a();

        // Cookie maps of both responses turned into a "name=value;name=value" string
        String hash = phpSessId + cookies.toString();
        if(hash.contains("pass_hash"))
            hash = hash.substring(1, hash.length() - 1).replaceAll(", |\\}\\{", ";");
        else hash=null;

        return hash;
    }

    @Override
    public void clearPage(String URL) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(URL);
        Element doc1 = DocumentFetcher.fetchDocument(doc.i(".ipsFollow a").a("href"));

        String clearMarkURL = doc1.i(".ipsAreaBackground a").a("href");
        Connection connection = Jsoup.a(clearMarkURL);
        connection.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.a("Cookie", CurrentForum.getCookie());
        connection.a(30000);
        connection.a();

    }
}
