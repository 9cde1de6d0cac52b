/*
 * Drives an IP.Board forum over HTTP with jsoup: keyword search, topic subscription, posting a
 * reply, login and unsubscribing. Every action builds a form map and POSTs it to the base URL from
 * CurrentForum, sending CurrentForum's cookie string as the Cookie header. authorize is the one
 * call that sends no cookie, and it returns the string the other calls send, so login has to come
 * first. subscribe, postReply and unsubscribe first load a page through DocumentFetcher and copy
 * hidden form values from it, such as auth_key, so each request carries the values that page just
 * issued.
 */
package com.evvofen.v.forumtalker.parser.ipboard;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvofen.forumtalker.render.DocumentFetcher;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/*Действия на форуме, какие есть: искать по тексту, отписываться от темы,
отвечать в теме, входить*/
public class IpBoardClient implements PageStorage {
    /**
     * Searches all forums and subforums for keywords in posts, newest last post first, and returns
     * the URL of the result page.
     */
    @Override
    public String search(String keywords, int typeSearch) throws IOException {
        // The action and code go in the query string here, while the other methods put act and
        // CODE in the form body. namesearch is sent empty, so only the keywords filter the posts.
        String url = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=01";
        Map<String,String> data = new HashMap<>();
        data.put("keywords",keywords);
        data.put("namesearch","");
        data.put("forums[]","all");
        data.put("searchsubs","1");
        data.put("prune","0");
        data.put("prune_type","newer");
        data.put("sort_key","last_post");
        data.put("sort_order","desc");
        data.put("search_in","posts");
        // typeSearch 0 lists matching topics; any other value lists single posts.
        data.put("result_type", typeSearch==0 ? "topics" : "posts");
        Connection.Response response;
        Connection connection = Jsoup.connect(url);
        connection.method(Connection.Method.POST);
        connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        // The body is encoded in the forum's own charset, so non-ASCII keywords reach the server
        // in the encoding it expects.
        connection.postDataCharset(CurrentForum.getCharset());
        connection.ignoreContentType(true);
        // Redirects are not followed, so a 302 to the results page is caught and its target is
        // returned without loading it.
        connection.followRedirects(false);
        connection.data(data);
        connection.timeout(30000);
        response = connection.execute();
        // The result URL comes either from the Location header of a 302 or from the first link
        // under .redirectfoot on the returned page.
        if(response.statusCode()==302){
            return response.header("Location");
        } else{
            Document doc = Jsoup.parse(response.body());
            // If no .redirectfoot link exists, jsoup's attr on an empty selection gives an empty
            // string rather than null.
            return doc.select(".redirectfoot a").attr("href");
        }
    }

    /**
     * Subscribes to the topic at currentUrl, sending the hidden fields of its REPLIER form.
     */
    @Override
    public void subscribe(String currentUrl) throws IOException {
        // The pattern keeps the digits after showtopic=, for example from
        // "index.php?showtopic=4821&st=20".
        Pattern pattern = Pattern.compile("showtopic=\\d+");
        Matcher matcher = pattern.matcher(currentUrl);
        if (matcher.find()){
            // "showtopic=" is exactly 10 characters, so "showtopic=4821" leaves tid "4821".
            String tid = matcher.group().substring(10);
            // A URL without showtopic is fetched as given.
            currentUrl = CurrentForum.getBaseUrl() + "index.php?act=usercp&CODE=start_subs&method=topic&tid=" + tid;
        }
        // The page must contain the REPLIER form, because its hidden inputs feed the POST below.
        Document doc = DocumentFetcher.fetchDocument(currentUrl);
        Elements sel = doc.select("form[name=REPLIER]");
        // When the form or input is absent, jsoup's val() on an empty selection yields an empty
        // string, and that empty value is posted.
        String auth_key = sel.select("input[name=auth_key]").val();
        // The tid posted is the one read from the form, not the one cut from the URL.
        String tid = sel.select("input[name=tid]").val();
        String fid = sel.select("input[name=fid]").val();
        // Only the base URL is used, because act, CODE and method travel in the form body.
        String url = CurrentForum.getBaseUrl();
        Map<String,String> data = new HashMap<>();
        data.put("act","usercp");
        data.put("CODE","end_subs");
        data.put("method","topic");
        data.put("auth_key",auth_key);
        data.put("tid",tid);
        data.put("fid",fid);
        data.put("st","");
        data.put("emailtype","none");

        Connection connection = Jsoup.connect(url);
        connection.method(Connection.Method.POST);
        // The response is discarded. A failing status surfaces only as the IOException that
        // jsoup's execute throws.
        connection.followRedirects(true);
        connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.timeout(30000);
        connection.data(data);
        connection.execute();
    }

    /**
     * Posts text as a reply in the topic at currentUrl; every other field is copied from the
     * page's REPLIER form, so auth_key and the position fields are those the page just issued.
     */
    @Override
    public void postReply(String currentUrl, String text) throws IOException {
        // The topic page is loaded just before posting, so the copied auth_key belongs to the
        // current session.
        Document doc = DocumentFetcher.fetchDocument(currentUrl);
        Elements sel = doc.select("form[name=REPLIER]");
        String act = sel.select("input[name=act]").val();
        String code = sel.select("input[name=CODE]").val();
        String f = sel.select("input[name=f]").val();
        String t = sel.select("input[name=t]").val();
        String st = sel.select("input[name=st]").val();
        String auth_key = sel.select("input[name=auth_key]").val();
        String fast_reply_used = sel.select("input[name=fast_reply_used]").val();
        String submit = sel.select("input[name=submit]").val();
        String url = CurrentForum.getBaseUrl();
        Map<String,String> data = new HashMap<>();
        data.put("act",act);
        data.put("CODE",code);
        data.put("f",f);
        data.put("t",t);
        data.put("st",st);
        data.put("auth_key",auth_key);
        data.put("fast_reply_used",fast_reply_used);
        // Only the Post field carries caller text, and emoticons and signature are always switched
        // on.
        data.put("Post",text);
        data.put("enableemo","yes");
        data.put("enablesig","yes");
        data.put("submit",submit);

        Connection connection = Jsoup.connect(url);
        connection.method(Connection.Method.POST);
        connection.followRedirects(true);
        connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        // The reply text is encoded in the forum charset so that non-ASCII text survives.
        connection.postDataCharset(CurrentForum.getCharset());
        connection.timeout(30000);
        connection.data(data);
        connection.execute();
    }

    /**
     * Logs in with name and pass and returns the response cookies as one Cookie header value, or
     * null when no pass_hash cookie came back.
     */
    @Override
    public String authorize(String name, String pass) throws IOException {
        Map<String,String> data = new HashMap<>();
        data.put("UserName",name);
        data.put("PassWord",pass);
        data.put("CookieDate","1");
        data.put("Privacy","1");
        data.put("act","Login");
        data.put("CODE","01");
        // No Cookie header here, since the cookies are what this request yields.
        Connection connection = Jsoup.connect(CurrentForum.getBaseUrl());
        connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.method(Connection.Method.POST);
        connection.postDataCharset(CurrentForum.getCharset());
        connection.data(data);
        connection.timeout(30000);
        Connection.Response res = connection.execute();
        // The response cookies are turned into text through the Map's toString, which gives the
        // "{k=v, k2=v2}" shape that the next step rewrites.
        String response = res.cookies().toString();
        // Куки ответа в виде "{k=v, k2=v2}" превращаются в строку "k=v;k2=v2"
        if (response.contains("pass_hash")) {
            // For example "{member_id=7, pass_hash=ab}" becomes "member_id=7;pass_hash=ab".
            response = response.substring(1, response.length() - 1).replace(", ", ";");
            return response;
        } else {
            // Without a pass_hash cookie the login is treated as failed, and the caller receives
            // null instead of a cookie string.
            return null;
        }
    }

    /**
     * Unsubscribes from the topic at currentUrl through the subscription list page of the user
     * control panel.
     */
    @Override
    public void unsubscribe(String currentUrl) throws IOException {
        // The control-panel list of subscribed topics is the page whose rows carry the per-topic
        // inputs.
        String url = CurrentForum.getBaseUrl() + "index.php?act=UserCP&CODE=26&datecut=1000";
        Document doc = DocumentFetcher.fetchDocument(url);
        // currentUrl goes unquoted into the selector, so it must equal the row link's href
        // exactly.
        Elements elements = doc.select("#ucpcontent tr:has(a[href=" + currentUrl + "]) input[name]");
        // attr reads the first matched input's name. If no row links to currentUrl, name is empty.
        String name = elements.attr("name");

        Map<String,String> data = new HashMap<>();
        data.put("act","UserCP");
        data.put("CODE","27");
        // The name of the input found in that row is the key that marks the row for unsubscribing.
        data.put(name,"yes");
        data.put("trackchoice","unsubscribe");

        // This request sends act and CODE in the body and posts to the bare base URL, like
        // subscribe.
        Connection connection = Jsoup.connect(CurrentForum.getBaseUrl());
        connection.method(Connection.Method.POST);
        connection.followRedirects(true);
        connection.header("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.timeout(30000);
        connection.data(data);
        connection.execute();
    }
}
