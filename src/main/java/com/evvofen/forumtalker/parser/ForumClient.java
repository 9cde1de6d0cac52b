/*
 * Sends the app's HTTP requests to the forum: it fetches pages, votes, reports, searches, manages
 * subscriptions, posts, and sends or trashes private mail. Most calls are built with Jsoup, using
 * the shared static userAgent, the session cookie held by CurrentForum and a 30-second timeout.
 * The mail methods and fetchWithLogin do not use the stored cookie; they log in again through
 * login() and send the SID cookie it returns. authorize() gets the session cookie from the API
 * login and copies it into the WebView CookieManager, while fetchPage() clears the stored cookie
 * when a page shows no user rank. Set userAgent and deviceId before making any request.
 */
package com.evvofen.forumtalker.parser;

import android.webkit.CookieManager;

import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.model.CurrentForum;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ForumClient implements PageStorage {

    public static String userAgent;
    /**
     * Sent as the http-udid header in authorize() and hashed together with the salt by md5().
     */
    public static String deviceId;

    /**
     * Sends an AJAX vote and returns the "html" field of the JSON reply; JSONException is thrown
     * if the body is not JSON or has no such field.
     */
    public static String votePost(String vote, String topicId, String postId, String voteTopic)
            throws IOException, JSONException {
        Connection c = Jsoup.connect(CurrentForum.getBaseUrl() + "index.php?");
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.header("X-Requested-With", "XMLHttpRequest");
        c.data("act", "ST");
        c.data("t", topicId);
        c.data("p", postId);
        c.data("CODE", "vote_post");
        c.data("n", voteTopic);
        c.data("rank", vote);
        // A random number makes each vote request URL different.
        c.data("rand", String.valueOf(Math.random()));
        c.ignoreContentType(true);
        c.timeout(30000);
        Connection.Response resp = c.execute();
        JSONObject jsonObject = new JSONObject(resp.body());
        return jsonObject.get("html").toString();
    }

    /**
     * POSTs the report form to the given URL; the response is not read.
     */
    public static void sendReport(String url, String type, String message) throws IOException {
        Connection c = Jsoup.connect(url);
        c.method(Connection.Method.POST);
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.data("send", "1", "report_type", type, "message", message);
        c.timeout(30000);
        c.execute();
    }

    /**
     * Builds a multipart body by hand. The header declares "----" plus the boundary, and each part
     * must start with two more dashes, so six dashes are written before every part. If
     * currentTimeMillis returned 255, the boundary would end in "ff".
     */
    public static void sendMail(Map<String, String> postData) throws IOException {
        String boundary = "WebKitFormBoundary" + Long.toHexString(System.currentTimeMillis());
        URL urlObj = new URL(CurrentForum.getBaseUrl().replace("www", "alpha") + "mail/new/");
        HttpURLConnection httpURLConnection = (HttpURLConnection) urlObj.openConnection();
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.addRequestProperty("User-Agent", userAgent);
        httpURLConnection.addRequestProperty("Content-Type", "multipart/form-data; boundary=----" + boundary);
        // Each mail send performs a fresh login and uses that SID instead of the stored session
        // cookie.
        httpURLConnection.addRequestProperty("Cookie", login(CurrentForum.getLogin(), CurrentForum.getPassword()));
        httpURLConnection.setConnectTimeout(30000);
        DataOutputStream request = new DataOutputStream(httpURLConnection.getOutputStream());
        // Each map entry becomes one part, in the map's iteration order. Values are written
        // unescaped with "\n" line endings.
        for (String param : postData.keySet()) {
            String value = postData.get(param);
            request.write(("------" + boundary + "\n").getBytes("UTF-8"));
            request.write(("Content-Disposition: form-data; name=\"" + param + "\"" + "\n\n").getBytes("UTF-8"));
            request.write((value + "\n").getBytes("UTF-8"));
        }
        // The closing delimiter is the part delimiter followed by "--".
        request.write(("------" + boundary + "--").getBytes("UTF-8"));
        request.flush();
        request.close();
        httpURLConnection.getHeaderField("Location");
    }

    /**
     * Posts a hand-built form body to the login page. Redirects are turned off so the SID cookie
     * is read from the first response rather than from a later page.
     */
    private static String login(String login, String password) throws IOException {
        Map<String, String> params = new HashMap();
        params.put("action", "do_authorise");
        // The values are encoded here because the body is assembled as text below. Encoding also
        // turns commas and spaces into %2C and +, so no value can contain the ", " that gets
        // replaced.
        params.put("nickname", URLEncoder.encode(login, "UTF-8"));
        params.put("password", URLEncoder.encode(password, "UTF-8"));
        params.put("remember", "1");
        params.put("hidden", "1");
        // turns "{k=v, k2=v2}" into "k=v&k2=v2"
        String urlParameters = params.toString().substring(1, params.toString().length() - 1).replace(", ", "&");
        Connection c = Jsoup.connect("https://alpha.yaplakal.com/login/");
        c.userAgent(userAgent);
        c.method(Connection.Method.POST);
        c.followRedirects(false);
        c.requestBody(urlParameters);
        c.timeout(30000);
        Connection.Response response = c.execute();
        return "SID=" + response.cookie("SID");
    }

    /**
     * Each fetch also refreshes the user rank stored in CurrentForum.
     */
    public static Document fetchPage(String url) throws IOException {
        Connection c = Jsoup.connect(url);
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.timeout(30000);
        Connection.Response response = c.execute();
        Document responseParse = response.parse();
        // text() is empty when the page has no .user-rank element, and that empty result triggers
        // the cookie reset below.
        String title = responseParse.select(".user-rank").text();
        CurrentForum.setUserRank(title);
        // no rank shown means the session is no longer logged in
        if (title.isEmpty()) CurrentForum.setCookie("");
        return responseParse;
    }

    /**
     * Hashes "salt:deviceId" and returns lowercase hex, 32 characters for MD5. Returns an empty
     * string if MD5 is unavailable.
     */
    private static String md5(String salt, String deviceId) {
        String source = String.format("%s:%s", salt, deviceId);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(source.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte digestByte : digest.digest()) {
                // Integer.toHexString drops leading zeros, so byte 0x0A gives "a", and the loop
                // pads it to "0a".
                StringBuilder digits = new StringBuilder(Integer.toHexString((digestByte & 0xFF)));
                while (digits.length() < 2)
                    digits.insert(0, "0");
                hex.append(digits);
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Logs in anew on every call and uses only the resulting SID, not CurrentForum's cookie.
     */
    public static Document fetchWithLogin(String url) throws IOException {
        String cookies = login(CurrentForum.getLogin(), CurrentForum.getPassword());
        Connection c = Jsoup.connect(url);
        c.userAgent(userAgent);
        c.header("Cookie", cookies);
        c.timeout(30000);
        Connection.Response response = c.execute();
        return response.parse();
    }

    /**
     * Requests the reply form for a mail and returns the text of its #message element, or an empty
     * string if the form has none.
     */
    public static String getReplyText(String mailUrl) throws IOException {
        Connection c = Jsoup.connect("https://alpha.yaplakal.com/ajax_control/?");
        c.userAgent(userAgent);
        c.header("Cookie", login(CurrentForum.getLogin(), CurrentForum.getPassword()));
        c.header("X-Requested-With", "XMLHttpRequest");
        c.data("action", "show_mail_form");
        // The greedy .* removes everything up to the last "inbox/" or "sent/", and the alternative
        // removes a trailing slash: ".../mail/inbox/123/" becomes "123".
        c.data("id", mailUrl.replaceAll("(.*(inbox|sent)/)|/$", ""));
        c.data("type", "reply");
        c.data("rand", String.valueOf(Math.random()));
        c.timeout(30000);
        return c.get().select("#message").text();
    }

    /**
     * Asks for UserCP CODE 10 as an AJAX request; ignoreContentType lets Jsoup parse a non-HTML
     * answer.
     */
    public static Document fetchUserCp(String url) throws IOException {
        Connection c = Jsoup.connect(url);
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.header("X-Requested-With", "XMLHttpRequest");
        c.timeout(30000);
        c.ignoreContentType(true);
        c.data("act", "UserCP");
        c.data("CODE", "10");
        return c.execute().parse();
    }

    /**
     * Makes two GETs with the same login cookies: the first loads the mail page to find the trash
     * folder id, and the second asks the server to move the mail there.
     */
    public static void moveMailToTrash(String url) throws IOException {
        String cookies = login(CurrentForum.getLogin(), CurrentForum.getPassword());
        Connection c = Jsoup.connect(url);
        c.userAgent(userAgent);
        c.header("Cookie", cookies);
        c.timeout(30000);
        Element doc = c.get();
        // Strips everything through "inbox/" and a trailing slash: ".../inbox/77/" becomes "77".
        String mailId = url.replaceAll("^.*inbox/|/$", "");
        // Drops the first two characters of the rel value. If the page has no #trash element, attr
        // returns an empty string and substring(2) throws StringIndexOutOfBoundsException.
        String trashFolderId = doc.select("#trash").attr("rel").substring(2);
        c = Jsoup.connect(url + "?action=do_move_mails&id[]="+ mailId +"&to=" + trashFolderId);
        c.header("User-Agent", userAgent);
        c.header("Cookie", cookies);
        c.timeout(30000);
        c.get();
    }

    @Override
    public String search(String query, int searchType) throws IOException {
        // A searchType of 0 searches titles; any other value searches posts.
        String searchIn = searchType == 0 ? "titles" : "posts";
        Connection c = Jsoup.connect(CurrentForum.getBaseUrl() + "index.php?");
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.data("act", "Search",
                "CODE", "01",
                "search_in", searchIn,
                "search_how", "any",
                "forums[]", "all",
                "searchsubs", "1",
                "keywords", query);
        c.ignoreContentType(true);
        c.timeout(30000);
        Connection.Response resp = c.execute();
        // Jsoup follows redirects by default, so this is the final URL. A successful search lands
        // on a URL carrying "&searchid=", and any other outcome returns an empty string.
        String resultUrl = resp.url().toString();
        if (resultUrl.contains("&searchid=")) {
            return resultUrl;
        }
        return "";
    }

    @Override
    public void subscribe(String topicUrl) throws IOException {
        // Only the first match of each pattern is used. A URL without "topic" plus digits sends
        // no request at all.
        Pattern topicPattern = Pattern.compile("topic[0-9]+");
        Matcher topicMatcher = topicPattern.matcher(topicUrl);
        Pattern offsetPattern = Pattern.compile("st/[0-9]+");
        Matcher offsetMatcher = offsetPattern.matcher(topicUrl);
        if (topicMatcher.find()) {
            // For ".../topic123/st/25/", substring(5) drops "topic" to give "123", and
            // substring(3) below drops "st/" to give "25". Without an offset, st stays "0".
            String idTopic = topicMatcher.group().substring(5);
            String st = "0";
            if (offsetMatcher.find()) {
                st = offsetMatcher.group().substring(3);
            }
            Connection c = Jsoup.connect(CurrentForum.getBaseUrl() + "index.php?");
            c.userAgent(userAgent);
            c.header("Cookie", CurrentForum.getCookie());
            c.header("X-Requested-With", "XMLHttpRequest");
            c.data("act", "UserCP");
            c.data("CODE", "11");
            c.data("item", idTopic);
            c.data("type", "1");
            c.data("st", st);
            c.ignoreContentType(true);
            c.timeout(30000);
            c.execute();
        }
    }

    @Override
    public void postReply(String replyLink, String message) {

    }

    /**
     * ImagePath is removed from the caller's map so it is not sent as a form field, and the file
     * it names is attached instead. Returns true unless the request throws.
     */
    public boolean submitPost(Map<String, String> data) throws IOException {
        File imageFile = null;
        if (data.containsKey("ImagePath") && data.get("ImagePath") != null) {
            String strFile = data.get("ImagePath");
            if (strFile != null)
                imageFile = new File(strFile);
            data.remove("ImagePath");
        }
        Connection c = Jsoup.connect("https://www.yaplakal.com/");
        c.method(Connection.Method.POST);
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.data(data);
        // The stream is opened before the try block and closed in finally, whether execute
        // succeeds or throws.
        FileInputStream image = imageFile != null ? new FileInputStream(imageFile) : null;
        if (imageFile != null) {
            c.data("FILE_UPLOAD\"; filename=\"", imageFile.getName(), image, "image/jpeg");
        }
        try {
            c.execute();
        } finally {
            if (image != null) image.close();
        }
        return true;
    }
    /**
     * Logs in through the API with the hashed device id. On success it returns "SID=..." and
     * installs that cookie for the WebView on three hosts; it returns null when the server sets no
     * SID.
     */
    @Override
    public String authorize(String name, String pass) throws IOException {
        Connection c = Jsoup.connect("https://api.yaplakal.com/action/login");
        c.userAgent(userAgent);
        c.header("http-udid", deviceId);
        c.data("md5", md5("API_SALT_PLACEHOLDER", deviceId));
        c.data("appVersion", "1.06");
        c.data("type", "json");
        c.data("name", name);
        c.data("password", pass);
        // The cookie string is built before the check below, and the check reads the same response
        // through c.response().
        String cookie = "SID=" + c.execute().cookie("SID");
        // No SID in the answer: the login was refused.
        if (c.response().cookie("SID") == null) return null;
        CookieManager cm = CookieManager.getInstance();
        // removeAllCookies exists from API 21; older devices use the earlier removeAllCookie. All
        // existing WebView cookies are cleared before the new SID is set.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            cm.removeAllCookies(null);
        } else {
            cm.removeAllCookie();
        }
        cm.setCookie("alpha.yaplakal.com", cookie);
        cm.setCookie("api.yapfiles.ru", cookie);
        cm.setCookie(".yaplakal.com", cookie);
        return cookie;
    }

    /**
     * Sends UserCP CODE 12 with the given id as an AJAX request; the response is not read.
     */
    @Override
    public void unsubscribe(String id) throws IOException {
        Connection c = Jsoup.connect(CurrentForum.getBaseUrl() + "index.php?");
        c.userAgent(userAgent);
        c.header("Cookie", CurrentForum.getCookie());
        c.header("X-Requested-With", "XMLHttpRequest");
        c.data("act", "UserCP",
                "CODE", "12",
                "id", id
        );
        c.ignoreContentType(true);
        c.timeout(30000);
        c.execute();
    }
}
