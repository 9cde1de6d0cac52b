/*
 * Drives the forum's web forms over HTTP with jsoup: builds search URLs, logs in, posts replies,
 * and follows or unfollows topics. Every method except search fetches a page first, scrapes the
 * hidden form fields or links it needs, then sends a second request built from them. Requests
 * other than the first login step carry the cookie string held by CurrentForum, so authorize must
 * have produced a cookie and it must have been stored there before subscribe, postReply or
 * unsubscribe can act as a logged-in user.
 */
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
    public String search(String query, int searchType) throws UnsupportedEncodingException {
        // Builds the URL only and sends no request; the query is encoded in the forum's own
        // charset so that non-ASCII text reaches the server as it expects.
        String URL = CurrentForum.getBaseUrl() + "index.php?/search/&q=" + URLEncoder.encode(query, CurrentForum.getCharset());

        // Only 0 restricts the search to titles; any other value searches everything.
        return searchType == 0 ? URL + "&search_in=titles" : URL + "&search_in=all";
    }


    @Override
    public void subscribe(String URL) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(URL);

        // The target of the POST is the href of the topic's follow link, not the page URL itself.
        String followURL = doc.select(".ipsFollow a").attr("href");

        // Hidden field values from the page's form must be echoed back; an absent field yields an
        // empty string rather than null.
        String csrfKey = doc.select("form.ipsForm input[name=csrfKey]").attr("value");
        String plupload = doc.select("form.ipsForm input[name=plupload]").attr("value");
        String maxFileSize = doc.select("form.ipsForm input[name=MAX_FILE_SIZE]").attr("value");

        Map<String, String> data = new HashMap<>();
        data.put("follow_submitted", "1");
        data.put("csrfKey", csrfKey);
        data.put("plupload", plupload);
        data.put("MAX_FILE_SIZE", maxFileSize);
        data.put("radio_follow_type__empty", "1");
        data.put("follow_type", "none");
        data.put("follow_public", "0");

        Connection connection = Jsoup.connect(followURL);
        connection.method(Connection.Method.POST);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.timeout(30000);
        connection.data(data);
        connection.execute();
    }

    @Override
    public void postReply(String URL, String msg) throws IOException {

        // First request: the reply page supplies the form fields that the POST must return.
        Element doc = DocumentFetcher.fetchDocument(URL);

        Map<String, String> sendInfo = new HashMap<>();

        Elements form = doc.select("form.ipsForm");
        // Every input of the form is copied by name, so a repeated name keeps the last value seen.
        for (Element input : form.select("input")) {
          sendInfo.put(input.attr("name"), input.attr("value"));
        }

        String editorName = form.select("textarea.ipsHide").attr("name");

        // The message is stored under the hidden editor textarea's name, wrapped in a paragraph.
        sendInfo.put(editorName, "<p>\n\t" + msg + "\n</p>");

        // The uploader page provides one more hidden field for the editor
        doc = DocumentFetcher.fetchDocument(URL + "?csrfKey=" + sendInfo.get("csrfKey") + "&getUploader=" + editorName);
        Element uploaderInput = doc.select("input").first();
        sendInfo.put(uploaderInput.attr("name"), uploaderInput.attr("value"));

        Connection connection = Jsoup.connect(URL);
        connection.method(Connection.Method.POST);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.postDataCharset(CurrentForum.getCharset());
        connection.data(sendInfo);
        connection.timeout(30000);
        connection.execute();
    }
    @Override
    public String authorize(String userName, String password) throws IOException {

        String URL = CurrentForum.getBaseUrl();

        Connection connection = Jsoup.connect(URL);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.timeout(30000);

        // An anonymous GET of the base page yields the initial session cookies and the csrfKey
        // that the login POST requires.
        Connection.Response response = connection.execute();
        Map<String, String> cookies = response.cookies();
        String phpSessId = cookies.toString();

        Element doc = response.parse();
        String csrfKey = doc.select("form.ipsForm input[name=csrfKey]").attr("value");

        Map<String, String> data = new HashMap<>();
        data.put("login__standard_submitted", "1");
        data.put("csrfKey", csrfKey);
        data.put("auth", userName);
        data.put("password", password);
        data.put("remember_me", "0");
        data.put("remember_me_checkbox", "1");

        URL = CurrentForum.getBaseUrl()+"index.php?/login/";

        connection = Jsoup.connect(URL);
        connection.method(Connection.Method.POST);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");

        connection.postDataCharset(CurrentForum.getCharset());
        connection.data(data);
        // The cookies from the first response are sent back so that the login joins the same
        // session.
        connection.cookies(cookies);
        connection.timeout(30000);

        response = connection.execute();
        cookies = response.cookies();

        // Cookie maps of both responses turned into a "name=value;name=value" string
        String cookie = phpSessId + cookies.toString();
        // Both maps print as "{k=v, k=v}", for example "{a=1, b=2}{c=3}". Cutting off the outer
        // braces and replacing ", " and "}{" gives "a=1;b=2;c=3". When no cookie contains
        // pass_hash, the login is treated as failed and null is returned.
        if(cookie.contains("pass_hash"))
            cookie = cookie.substring(1, cookie.length() - 1).replaceAll(", |\\}\\{", ";");
        else cookie=null;

        return cookie;
    }

    @Override
    public void unsubscribe(String URL) throws IOException {
        Element doc = DocumentFetcher.fetchDocument(URL);
        // Two pages are fetched in turn: the topic, then the page behind its follow link.
        Element followPage = DocumentFetcher.fetchDocument(doc.select(".ipsFollow a").attr("href"));

        String clearMarkURL = followPage.select(".ipsAreaBackground a").attr("href");
        // The link found on the follow page is opened with a plain GET; its response is not read.
        Connection connection = Jsoup.connect(clearMarkURL);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.timeout(30000);
        connection.execute();

    }
}
