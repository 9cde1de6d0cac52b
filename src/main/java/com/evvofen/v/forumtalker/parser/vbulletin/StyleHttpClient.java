/*
 * Carries out forum actions by submitting forms scraped from live pages. Each method first fetches
 * a page through DocumentFetcher to read hidden tokens such as securitytoken, then sends a jsoup
 * request with the CurrentForum cookie. Login differs in two ways: it sends an MD5 hex digest that
 * md5Hex builds after entity-encoding certain characters, and it returns a cookie header string.
 * search returns the redirected result URL or an empty string, and the other actions discard the
 * response.
 */
package com.evvofen.v.forumtalker.parser.vbulletin;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.forumtalker.render.DocumentFetcher;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class StyleHttpClient implements PageStorage {
    /**
     * Produces a 32-character lowercase hex MD5 of the password after the entity substitution
     * below, so "é" is hashed as "&#233;". The bytes come from String.getBytes(), so the platform
     * default charset applies.
     */
    private String md5Hex(String password) throws NoSuchAlgorithmException {
        StringBuilder wikiBuilder = new StringBuilder();
        char chars[];
        int index;
        // Символы вне ASCII, кавычки и угловые скобки кодируются как HTML-сущности
        for (chars = password.toCharArray(), index = 0; index < chars.length; index++) {
            if (chars[index] > 127 || chars[index] == '"' || chars[index] == '<' || chars[index] == '>') {
                wikiBuilder.append("&#").append((int) chars[index]).append(";");
            } else {
                wikiBuilder.append(chars[index]);
            }
        }
        byte[] bytes = MessageDigest.getInstance("MD5").digest(wikiBuilder.toString().getBytes());
        StringBuilder md5Builder = new StringBuilder();
        byte[] arr = bytes;
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Adding 256 forces three hex digits and substring(1) drops the leading 1,
            // zero-padding each byte: 0x0A gives "10a", then "0a", and 0xFF gives "1ff", then
            // "ff".
            md5Builder.append(Integer.toString((arr[i] & 0xff) + 256, 16).substring(1));
        }
        return md5Builder.toString();
    }

    @Override
    public String search(String query, int searchType) throws IOException {
        String symbolicLink = CurrentForum.getBaseUrl() + "search.php?do=process";
        // The securitytoken is read from the search page and then sent back with the form to that
        // same URL.
        String storeId = DocumentFetcher.fetchDocument(symbolicLink).select("input[name=securitytoken]").val();
        Map<String, String> pageMap = new HashMap<>();
        pageMap.put("securitytoken", storeId);
        pageMap.put("do", "process");
        pageMap.put("query", query);
        pageMap.put("titleonly", "0");
        pageMap.put("starteronly", "0");
        pageMap.put("exactname", "1");
        pageMap.put("replyless", "0");
        pageMap.put("replylimit", "0");
        pageMap.put("searchdate", "0");
        pageMap.put("beforeafter", "after");
        pageMap.put("sortby", "lastpost");
        pageMap.put("order", "descending");
        // searchType is passed straight through as the showposts value.
        pageMap.put("showposts", String.valueOf(searchType));
        pageMap.put("forumchoice[]", "0");
        pageMap.put("childforums", "1");
        pageMap.put("saveprefs", "1");
        Connection conn = Jsoup.connect(symbolicLink);
        conn.method(Connection.Method.POST);
        conn.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        conn.header("Cookie", CurrentForum.getCookie());
        conn.data(pageMap);
        conn.postDataCharset(CurrentForum.getCharset());
        conn.timeout(30000);
        // jsoup follows redirects by default, so this is the URL of the final response. Only a URL
        // containing searchid= is returned; any other outcome gives an empty string.
        String pageRespond = conn.execute().url().toString();
        return pageRespond.contains("searchid=") ? pageRespond : "";
    }

    @Override
    public void subscribe(String id) throws IOException {
        // id is a page URL, and only hidden inputs inside POST forms on that page are considered.
        Elements elem = DocumentFetcher.fetchDocument(id).select("form[method=post]").select("input[type=hidden]");
        String securityToken = elem.select("[name=securitytoken]").val();
        // The regex matches inputs named exactly t, searchthreadid or threadid; if several match,
        // val() takes the first one's value.
        String contentId = elem.select("[name~=(^t$|^searchthreadid$|^threadid$)]").val();
        Map<String, String> mapToAfferent = new HashMap<>();
        mapToAfferent.put("emailupdate", "0");
        mapToAfferent.put("folderid", "0");
        mapToAfferent.put("s", "");
        mapToAfferent.put("securitytoken", securityToken);
        mapToAfferent.put("do", "doaddsubscription");
        mapToAfferent.put("threadid", contentId);
        mapToAfferent.put("url", id);
        Connection con = Jsoup.connect(CurrentForum.getBaseUrl() + "subscription.php?");
        con.method(Connection.Method.POST);
        con.followRedirects(true);
        con.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        con.header("Cookie", CurrentForum.getCookie());
        con.timeout(30000);
        con.data(mapToAfferent);
        con.execute();
    }

    @Override
    public void postReply(String id, String content) throws IOException {
        // The first four characters of id are dropped, so "post123" loads
        // newreply.php?p=123&noquote=1. Only hidden inputs that are direct children of a div are
        // collected.
        Elements elem = DocumentFetcher.fetchDocument(CurrentForum.getBaseUrl() + "newreply.php?p=" + id.substring("post".length()) + "&noquote=1").select("div>input[type=hidden]");
        Map<String, String> mapToAfferent = new HashMap<>();
        mapToAfferent.put("title", "");
        mapToAfferent.put("message", content);
        mapToAfferent.put("wysiwyg", "0");
        mapToAfferent.put("iconid", "0");
        mapToAfferent.put("s", elem.select("[name=s]").val());
        mapToAfferent.put("securitytoken", elem.select("[name=securitytoken]").val());
        mapToAfferent.put("do", elem.select("[name=do]").val());
        mapToAfferent.put("t", elem.select("[name=t]").val());
        mapToAfferent.put("p", elem.select("[name=p]").val());
        mapToAfferent.put("specifiedpost", elem.select("[name=specifiedpost]").val());
        mapToAfferent.put("posthash", elem.select("[name=posthash]").val());
        mapToAfferent.put("poststarttime", elem.select("[name=poststarttime]").val());
        mapToAfferent.put("loggedinuser", elem.select("[name=loggedinuser]").val());
        mapToAfferent.put("multiquoteempty", elem.select("[name=multiquoteempty]").val());
        mapToAfferent.put("sbutton", "Submit+Reply");
        mapToAfferent.put("parseurl", "1");
        mapToAfferent.put("merge_post", "1");
        mapToAfferent.put("emailupdate", "0");
        mapToAfferent.put("rating", "0");
        // The t value read from the reply page also picks the target URL; an empty field leaves
        // "t=" with nothing after it.
        Connection conn = Jsoup.connect(CurrentForum.getBaseUrl() + "newreply.php?do=postreply&t=" + mapToAfferent.get("t"));
        conn.method(Connection.Method.POST);
        conn.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        conn.header("Cookie", CurrentForum.getCookie());
        conn.postDataCharset(CurrentForum.getCharset());
        conn.timeout(30000);
        conn.data(mapToAfferent);
        conn.execute();
    }

    @Override
    public String authorize(String login, String password) throws IOException, NoSuchAlgorithmException {
        // The s and securitytoken values come from the POST forms on the start URL, not the base
        // URL.
        Elements elem = DocumentFetcher.fetchDocument(CurrentForum.getStartUrl()).select("form[method=post]");
        Map<String, String> attr = new HashMap<>();
        attr.put("vb_login_username", login);
        attr.put("cookieuser", "1");
        // Only the MD5 hex digest goes out, under vb_login_md5password; the plain password is not
        // put in the form.
        attr.put("vb_login_md5password", md5Hex(password));
        attr.put("s", elem.select("input[name=s]").val());
        attr.put("securitytoken", elem.select("input[name=securitytoken]").val());
        attr.put("do", "login");
        Connection response = Jsoup.connect(CurrentForum.getBaseUrl() + "login.php?do=login");
        response.method(Connection.Method.POST);
        response.followRedirects(true);
        response.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        response.timeout(30000);
        response.postDataCharset(CurrentForum.getCharset());
        response.data(attr);
        // Строка вида "{k=v, k=v}" превращается в заголовок Cookie "k=v;k=v"
        String cookies = response.execute().cookies().toString().substring(1);
        // For example, cookies {a=1, password=2} give "a=1;password=2;sm_dapi_session=1;", with
        // the fixed pair appended to every result.
        String cookie = cookies.substring(0, cookies.length() - 1).replace(", ", ";") + ";sm_dapi_session=1;";
        // Success is judged only by the substring "password" appearing anywhere in the cookie
        // text; otherwise null is returned.
        return cookie.contains("password") ? cookie : null;
    }

    @Override
    public void unsubscribe(String link) throws IOException {
        // The thread id is found with the same hidden-input rule as subscribe, and is empty when
        // none matches. The removal is a GET through DocumentFetcher whose result is ignored.
        String contentId = DocumentFetcher.fetchDocument(link).select("form[method=post]").select("input[type=hidden]").select("[name~=(^t$|^searchthreadid$|^threadid$)]").val();
        DocumentFetcher.fetchDocument(CurrentForum.getBaseUrl() + "subscription.php?do=removesubscription&t=" + contentId);
    }
}
