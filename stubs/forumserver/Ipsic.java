/*
 * Picks a site part by the Host header with any port removed. The API host's action/login checks
 * the name and password, sets the SID cookie and answers JSON. The alpha host serves mail and its
 * login form, the incubator host a news list, and the www host forums, topics, profiles, search,
 * replies, ratings, complaints and subscriptions; any other host gets a 404. Every view reads the
 * user from the SID cookie through Forum.session and wraps its content in page, whose user bar
 * shows the signed-in name. Form keys (auth_key, md5_key) are hex hash codes of the user's id and
 * password, so they stay the same across sessions and change only when the password does. A topic
 * page is chosen by a post offset (st) divided by Forum.POSTS_PER_PAGE. A search saves its hits in
 * Forum and redirects to a CODE show page that reads them back by searchid.
 */
package forumserver;

import forumserver.Forum.Message;
import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static forumserver.Exchange.esc;

/**
 * Stand-in for the type-11 forum site (its hosts: see {@link Hosts}): the pages and calls that the
 * app's type-11 client (forumtalker/parser/ForumClient) and parser (ForumPageParser) make and read,
 * in that site's markup, over the shared {@link Forum}. www holds the news, forums, topics,
 * profiles, search and the posting, rating, complaint and subscription calls; inkubator the
 * incubator news; alpha the mail and its login form; api the app's login API. Sessions are the SID
 * cookie.
 */
class Ipsic implements ForumServer.Engine {
    private static final String WWW = "https://" + Hosts.WWW + "/";
    private static final String ALPHA = "https://" + Hosts.ALPHA + "/";
    private static final Pattern TOPIC = Pattern.compile("(lastpost/|newpost/|findpost/\\d+/)?forum\\d+/(?:st/(\\d+)/)?topic(\\d+)\\.html");
    private static final Pattern FORUM = Pattern.compile("forum(\\d+)/(?:st/\\d+/.*)?");
    private static final Pattern POST_FORM = Pattern.compile("act/Post/CODE/(02|06)/f/\\d+/t/(\\d+)/(?:p/(\\d+)/)?");
    private static final Pattern MAIL = Pattern.compile("mail/(inbox|sent)/(?:(\\d+)/)?");
    private static final int TRASH = 3;
    private final Forum forum;

    Ipsic(Forum forum) {
        this.forum = forum;
    }

    static String link(Section s) {
        return WWW + "forum" + s.id + "/";
    }

    static String link(Topic t) {
        return WWW + "forum" + t.forum.id + "/topic" + t.id + ".html";
    }

    static String link(Post p) {
        return WWW + "forum" + p.topic.forum.id + "/st/" + (p.topic.pageOf(p) - 1) * Forum.POSTS_PER_PAGE
                + "/topic" + p.topic.id + ".html#entry" + p.id;
    }

    static String link(User u) {
        return WWW + "members/member" + u.id + ".html";
    }

    static String link(Message m, boolean sent) {
        return ALPHA + "mail/" + (sent ? "sent/" : "inbox/") + m.id + "/";
    }

    private User user(Exchange ex) {
        return forum.session(ex.cookies.get("SID"));
    }

    /** The form key (auth_key, md5_key) of the session's user: the app logs in afresh for each mail call. */
    private String key(Exchange ex) {
        User user = user(ex);
        return user == null ? "" : Integer.toHexString(("key:" + user.id + ":" + user.password).hashCode());
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String host = ex.http.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        if (host.equals(Hosts.API) && ex.path.equals("action/login")) {
            apiLogin(ex);
        } else if (host.equals(Hosts.ALPHA)) {
            alpha(ex);
        } else if (host.equals(Hosts.INKUBATOR) && ex.path.matches("(st/\\d+)?")) {
            news(ex, forum.incubator, "Incubator");
        } else if (host.equals(Hosts.WWW)) {
            www(ex);
        } else {
            ex.notFound();
        }
    }

    private void www(Exchange ex) throws IOException {
        String act = ex.param("act");
        Matcher m;
        if (act.equals("Post") && ex.isPost()) {
            submit(ex);
        } else if (act.equals("Search")) {
            search(ex);
        } else if (act.equals("ST") && ex.param("CODE").equals("vote_post")) {
            vote(ex);
        } else if (act.equals("UserCP")) {
            userCp(ex);
        } else if (act.equals("report")) {
            report(ex);
        } else if (act.equals("attach")) {
            Post post = forum.posts.get(ex.intParam("id", 0));
            if (post == null || post.attachment == null) ex.notFound();
            else ex.send(200, "image/jpeg", post.attachment);
        } else if (ex.path.matches("(st/\\d+)?")) {
            news(ex, forum.news, "News");
        } else if (ex.path.equals("forum/")) {
            sections(ex);
        } else if (ex.path.equals("act/Search/CODE/getactive/")) {
            List<Topic> topics = new ArrayList<>(forum.topics.values());
            topics.sort(Comparator.comparingLong((Topic t) -> t.last().time).reversed());
            ex.html(page(ex, "Active topics", topicList(topics)));
        } else if ((m = TOPIC.matcher(ex.path)).matches() && forum.topics.containsKey(Integer.parseInt(m.group(3)))) {
            Topic topic = forum.topics.get(Integer.parseInt(m.group(3)));
            if (m.group(1) != null) ex.redirect(link(topic.last()));
            else topic(ex, topic, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        } else if ((m = FORUM.matcher(ex.path)).matches() && forum.sections.containsKey(Integer.parseInt(m.group(1)))) {
            forumView(ex, forum.sections.get(Integer.parseInt(m.group(1))));
        } else if ((m = POST_FORM.matcher(ex.path)).matches() && forum.topics.containsKey(Integer.parseInt(m.group(2)))) {
            postForm(ex, forum.topics.get(Integer.parseInt(m.group(2))), m.group(3) == null ? null : forum.posts.get(Integer.parseInt(m.group(3))));
        } else if (ex.path.matches("members/member\\d+\\.html") && forum.users.containsKey(Integer.parseInt(ex.path.replaceAll("\\D", "")))) {
            profile(ex, forum.users.get(Integer.parseInt(ex.path.replaceAll("\\D", ""))));
        } else {
            ex.notFound();
        }
    }

    /** A whole page: the user bar (name and rank, which the client reads as the session's sign) and the content. */
    private String page(Exchange ex, String title, String content) {
        User user = user(ex);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><div id=\"userlinks\">"
                + (user == null ? "Guest" : "<span class=\"user-name\"><a href=\"" + link(user) + "\">" + esc(user.name)
                + "</a></span> <span class=\"user-rank\">Member</span>") + "</div>" + content + "</body></html>";
    }

    /** Post text: escaped, with [quote=name] and [video]YouTube address[/video] as the site shows them. */
    private static String bbcode(String text) {
        return esc(text).replaceAll("\\[quote=([^\\]]*)\\]", "<div class=\"quote\">$1:<br>").replace("[/quote]", "</div>")
                .replaceAll("\\[video\\]https?://(?:www\\.)?youtube\\.com/watch\\?v=([\\w-]+)\\[/video\\]",
                        "<iframe class=\"youtube-player\" src=\"https://www.youtube.com/embed/$1\"></iframe>")
                .replace("\n", "<br>");
    }

    private static String rating(Post post) {
        return "<div class=\"rating-short-value\">" + post.rating + "</div>";
    }

    /** The page jump link the parser reads: base, first item, item count, items per page, rest, /st/ form. */
    private static String pages(String base, int start, int count, String rest) {
        return "<a href=\"#\" onclick=\"multi_page_jump('" + base + "'," + start + "," + count + "," + Forum.POSTS_PER_PAGE
                + ",'" + rest + "',1)\">Pages</a>";
    }

    private void news(Exchange ex, List<Topic> topics, String title) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"news\">");
        for (Topic topic : topics) {
            Post first = topic.posts.get(0);
            out.append("<div class=\"newshead\"><a class=\"subtitle\" href=\"").append(link(topic)).append("\">").append(esc(topic.title))
                    .append("</a> ").append(rating(first)).append(" <span>").append(Forum.date(first.time)).append("</span></div>")
                    .append("<div class=\"news-content\">").append(bbcode(first.text)).append("</div>")
                    .append("<div class=\"newsbottom\"><span class=\"icon-forum\">").append(esc(topic.forum.title))
                    .append("</span> <span class=\"icon-date\">").append(Forum.date(topic.last().time))
                    .append("</span> <span class=\"icon-comments\">").append(topic.posts.size() - 1).append("</span></div>");
        }
        ex.html(page(ex, title, out.append("</div>").toString()));
    }

    private String sectionRow(Section s) {
        Topic last = forum.lastTopic(s);
        return "<tr><td><img src=\"" + WWW + "html/icons/forum.png\"></td><td><a class=\"title\" href=\"" + link(s) + "\">" + esc(s.title)
                + "</a></td><td>" + forum.topicCount(s) + "</td><td>" + forum.postCount(s) + "</td><td>"
                + (last == null ? "" : "<div class=\"desc\">" + Forum.date(last.last().time) + "</div><a class=\"subtitle\" href=\""
                + link(last.last()) + "\">" + esc(last.title) + "</a> <a href=\"" + link(last.last().author) + "\">"
                + esc(last.last().author.name) + "</a>") + "</td></tr>";
    }

    private void sections(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Section category : forum.categories()) {
            out.append("<div class=\"tableborder\"><div class=\"maintitle\">").append(esc(category.title))
                    .append("</div><table><tr><th></th><th>Forum</th><th>Topics</th><th>Posts</th><th>Last post</th></tr>");
            for (Section child : category.children) {
                out.append(sectionRow(child));
                for (Section sub : child.children) out.append(sectionRow(sub));
            }
            out.append("</table></div>");
        }
        ex.html(page(ex, "Forums", out.toString()));
    }

    private void forumView(Exchange ex, Section section) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"tableborder\"><table><tr><th></th><th></th><th>Topic</th><th>Replies</th>"
                + "<th>Views</th><th>Author</th><th>Rating</th><th>Last post</th></tr>");
        for (Topic topic : forum.topicsOf(section)) {
            Post last = topic.last();
            out.append("<tr><td><img src=\"/topic/topic.png\"></td><td></td><td><a class=\"subtitle\" href=\"").append(link(topic)).append("\">")
                    .append(esc(topic.title)).append("</a></td><td>").append(topic.posts.size() - 1).append("</td><td>").append(topic.views)
                    .append("</td><td><a href=\"").append(link(topic.author())).append("\">").append(esc(topic.author().name)).append("</a></td><td>")
                    .append(rating(topic.posts.get(0))).append("</td><td><div class=\"desc\">").append(Forum.date(last.time))
                    .append("</div> <a href=\"").append(link(last.author)).append("\">").append(esc(last.author.name)).append("</a></td></tr>");
        }
        ex.html(page(ex, section.title, out.append("</table></div>").toString()));
    }

    private void topic(Exchange ex, Topic topic, int start) throws IOException {
        synchronized (forum) {
            topic.views++;
        }
        int page = start / Forum.POSTS_PER_PAGE + 1;
        StringBuilder out = new StringBuilder("<div class=\"maintitle\">" + esc(topic.title) + "</div>");
        out.append(pages(WWW + "forum" + topic.forum.id, start, topic.posts.size(), "/topic" + topic.id + ".html"));
        for (Post post : topic.page(page)) {
            out.append("<table id=\"p_row_").append(post.id).append("\"><tr><td class=\"postdetails\"><a href=\"").append(link(post.author))
                    .append("\"><span class=\"normalname\">").append(esc(post.author.name)).append("</span></a><br><img src=\"").append(WWW)
                    .append("html/avatars/").append(post.author.id).append(".png\"><div align=\"left\">Joined: ").append(post.author.joined)
                    .append("<br>Posts: ").append(post.author.postCount(forum)).append("</div></td><td><a class=\"anchor\" href=\"").append(link(post))
                    .append("\">").append(Forum.date(post.time)).append("</a> <div id=\"p_rank_").append(post.id).append("\">").append(post.rating)
                    .append("</div> <span class=\"post-tools\"><a href=\"").append(WWW).append("index.php?act=report&amp;t=").append(topic.id)
                    .append("&amp;p=").append(post.id).append("\">Complain</a> <a href=\"").append(WWW).append("act/Post/CODE/06/f/")
                    .append(topic.forum.id).append("/t/").append(topic.id).append("/p/").append(post.id).append("/\">Quote</a></span></td></tr>")
                    .append("<tr><td></td><td width=\"100%\">").append(bbcode(post.text));
            if (post.attachment != null) {
                String attach = WWW + "index.php?act=attach&amp;type=post&amp;id=" + post.id;
                out.append("<div class=\"attach\"><a href=\"").append(attach).append("\"><img src=\"").append(attach).append("\"></a></div>");
            }
            out.append("</td></tr></table>");
        }
        if (user(ex) != null) {
            out.append("<div class=\"bottommenu\"><a href=\"").append(WWW).append("act/Post/CODE/02/f/").append(topic.forum.id)
                    .append("/t/").append(topic.id).append("/\">Reply</a></div>");
        }
        ex.html(page(ex, topic.title, out.toString()));
    }

    /** The reply form (CODE 02, sent back as 03) or the quote form (CODE 06, sent back as 07). */
    private void postForm(Exchange ex, Topic topic, Post quoted) throws IOException {
        if (user(ex) == null || (quoted != null && quoted.topic != topic)) {
            ex.html(page(ex, "Log in", "<div class=\"errorwrap\">Please log in.</div>"));
            return;
        }
        StringBuilder out = new StringBuilder("<form id=\"REPLIER\" method=\"post\" action=\"" + WWW + "\">");
        String[][] fields = {{"act", "Post"}, {"CODE", quoted == null ? "03" : "07"}, {"f", String.valueOf(topic.forum.id)},
                {"t", String.valueOf(topic.id)}, {"st", "0"}, {"p", quoted == null ? "" : String.valueOf(quoted.id)}, {"auth_key", key(ex)}};
        for (String[] field : fields) {
            out.append("<input type=\"hidden\" name=\"").append(field[0]).append("\" value=\"").append(field[1]).append("\">");
        }
        out.append("<textarea name=\"Post\"></textarea>");
        if (quoted != null) {
            out.append("<div class=\"pformright\"><input type=\"hidden\" name=\"QAuthor\" value=\"").append(quoted.author.id)
                    .append("\"><input type=\"hidden\" name=\"QAuthorN\" value=\"").append(esc(quoted.author.name))
                    .append("\"><input type=\"hidden\" name=\"QDate\" value=\"").append(Forum.date(quoted.time))
                    .append("\"><textarea name=\"QPost\">").append(esc(quoted.text)).append("</textarea></div>");
        }
        ex.html(page(ex, topic.title, out.append("</form>").toString()));
    }

    private void submit(Exchange ex) throws IOException {
        User user = user(ex);
        Topic topic = forum.topics.get(ex.intParam("t", 0));
        String text = ex.param("Post").trim();
        if (user == null || topic == null || !ex.param("auth_key").equals(key(ex)) || text.isEmpty()
                || !(ex.param("CODE").equals("03") || ex.param("CODE").equals("07"))) {
            ex.html(page(ex, "Error", "<div class=\"errorwrap\">The post was not sent.</div>"));
            return;
        }
        if (ex.param("CODE").equals("07") && !ex.param("QPost").trim().isEmpty()) {
            text = "[quote=" + ex.param("QAuthorN") + "]" + ex.param("QPost").trim() + "[/quote]\n" + text;
        }
        Post post = forum.addPost(topic, user, text);
        if (!ex.files.isEmpty()) post.attachment = ex.files.values().iterator().next();
        ex.redirect(link(post));
    }

    private void vote(Exchange ex) throws IOException {
        User user = user(ex);
        Post post = forum.posts.get(ex.intParam("p", 0));
        int rank = ex.intParam("rank", 0);
        if (user == null || post == null || post.topic.id != ex.intParam("t", 0) || Math.abs(rank) != 1) {
            ex.json("{\"error\":\"This post cannot be rated.\"}");
            return;
        }
        forum.rate(post, user, rank);
        ex.json("{\"html\":" + Exchange.jsonString("<div id=\"p_rank_" + post.id + "\">" + post.rating + "</div>") + "}");
    }

    /** Subscriptions: the list (CODE 10), subscribe to a topic (11), remove one (12). */
    private void userCp(Exchange ex) throws IOException {
        User user = user(ex);
        String code = ex.param("CODE");
        if (user == null) {
            ex.html(page(ex, "Log in", "<div class=\"errorwrap\">Please log in.</div>"));
        } else if (code.equals("11") && forum.topics.containsKey(ex.intParam("item", 0))) {
            synchronized (forum) {
                user.subscriptions.add(ex.intParam("item", 0));
            }
            ex.html("<div>Subscribed.</div>");
        } else if (code.equals("12")) {
            synchronized (forum) {
                user.subscriptions.remove(ex.intParam("id", 0));
            }
            ex.html("<div>Removed.</div>");
        } else {
            StringBuilder out = new StringBuilder("<ul class=\"subscriptions\">");
            for (int id : user.subscriptions) {
                Topic topic = forum.topics.get(id);
                out.append("<li><a href=\"#\" onclick=\"return remove_subscription(").append(id).append(")\" title=\"Remove\"></a> <a href=\"")
                        .append(link(topic)).append("\">").append(esc(topic.title)).append("</a></li>");
            }
            ex.html(out.append("</ul>").toString());
        }
    }

    private void report(Exchange ex) throws IOException {
        User user = user(ex);
        Post post = forum.posts.get(ex.intParam("p", 0));
        if (user == null || post == null) {
            ex.html(page(ex, "Log in", "<div class=\"errorwrap\">Please log in.</div>"));
        } else if (ex.isPost() && ex.param("send").equals("1") && !ex.param("message").isEmpty()) {
            forum.complain(post, user, ex.param("report_type"), ex.param("message"));
            ex.html(page(ex, "Complaint", "<div>Thank you, the moderators will look at it.</div>"));
        } else {
            ex.html(page(ex, "Complaint", "<form id=\"REPLIER\" method=\"post\"><input type=\"hidden\" name=\"send\" value=\"1\">"
                    + "<select name=\"report_type\"><option value=\"0\">Spam</option></select><textarea name=\"message\"></textarea></form>"));
        }
    }

    private void profile(Exchange ex, User user) throws IOException {
        long last = 0;
        for (Post post : forum.posts.values()) if (post.author == user) last = Math.max(last, post.time);
        String empty = "<tr><td></td><td></td></tr>";
        ex.html(page(ex, user.name, "<div id=\"profilename\">" + esc(user.name) + "</div>"
                + "<table class=\"plainborder\"><tr><th>Group</th></tr><tr><td>Group:</td><td><b>Members</b></td></tr></table>"
                + "<table class=\"plainborder\"><tr><th>Contacts</th></tr></table>"
                + "<table class=\"plainborder\"><tr><th>Information</th></tr><tr><td>Joined:</td><td>" + user.joined + "</td></tr>" + empty + empty
                + "<tr><td>Last post:</td><td>" + (last == 0 ? "-" : Forum.date(last)) + "</td></tr><tr><td>Email:</td><td>hidden</td></tr>" + empty
                + "<tr><td>Home page:</td><td>-</td></tr></table>"
                + "<table class=\"plainborder\"><tr><th>Photo</th></tr>" + empty + empty + "<tr><td><img src=\"" + WWW + "html/avatars/" + user.id
                + ".png\"></td></tr><tr><td><a href=\"" + WWW + "?act=Search&amp;CODE=getallposts&amp;mid=" + user.id + "\">"
                + user.postCount(forum) + " posts</a></td></tr></table>"));
    }

    /** Search (CODE 01) saves the results and redirects to them (CODE show); getallposts: a user's posts. */
    private void search(Exchange ex) throws IOException {
        String code = ex.param("CODE");
        boolean titles = ex.param("search_in").equals("titles");
        if (code.equals("01")) {
            List<Post> found = forum.search(ex.param("keywords"));
            if (titles) {
                // in titles: the topics whose title holds every word, by their first post
                List<Post> first = new ArrayList<>();
                for (Topic topic : Forum.topicsOf(found)) {
                    String title = topic.title.toLowerCase(Locale.ROOT);
                    boolean all = true;
                    for (String word : ex.param("keywords").toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= title.contains(word);
                    if (all) first.add(topic.posts.get(0));
                }
                found = first;
            }
            if (found.isEmpty()) {
                ex.html(page(ex, "Search", "<div class=\"errorwrap\">Nothing was found.</div>"));
            } else {
                ex.redirect(WWW + "?act=Search&CODE=show&searchid=" + forum.saveSearch(found) + "&search_in=" + (titles ? "titles" : "posts")
                        + "&highlite=" + URLEncoder.encode(ex.param("keywords"), StandardCharsets.UTF_8));
            }
        } else if (code.equals("show") && titles) {
            ex.html(page(ex, "Search results", topicList(Forum.topicsOf(forum.savedSearch(ex.intParam("searchid", 0))))));
        } else if (code.equals("show")) {
            StringBuilder out = new StringBuilder();
            for (Post post : forum.savedSearch(ex.intParam("searchid", 0))) {
                out.append("<div class=\"googleroot\"><div class=\"googlish\"><a href=\"").append(link(post)).append("\">").append(esc(post.topic.title))
                        .append("</a></div><div class=\"desc\">").append(bbcode(post.text)).append("</div><span class=\"googlesmall\">")
                        .append(esc(post.topic.forum.title)).append("</span><div class=\"googlebottom\">").append(esc(post.author.name)).append(", ")
                        .append(Forum.date(post.time)).append("</div></div>");
            }
            ex.html(page(ex, "Search results", out.toString()));
        } else if (code.equals("getallposts")) {
            List<Post> posts = new ArrayList<>();
            for (Post post : forum.posts.values()) if (post.author.id == ex.intParam("mid", 0)) posts.add(0, post);
            StringBuilder out = new StringBuilder();
            for (Post post : posts) {
                out.append("<div class=\"tableborder\"><div class=\"titlemedium\"><img src=\"/topic/topic.png\"> <a class=\"subtitle\" href=\"")
                        .append(link(post)).append("\">").append(esc(post.topic.title)).append("</a></div><table class=\"tablebasic\"><tr><td>Forum:</td>")
                        .append("<td><a class=\"subtitle\" href=\"").append(link(post.topic.forum)).append("\">").append(esc(post.topic.forum.title))
                        .append("</a></td></tr><tr><td><span class=\"title\">").append(esc(post.author.name)).append("</span> <span class=\"anchor\">")
                        .append(Forum.date(post.time)).append("</span> <span class=\"post-rank\">").append(post.rating).append("</span></td><td>")
                        .append(bbcode(post.text)).append("</td></tr></table></div>");
            }
            ex.html(page(ex, "Posts", out.toString()));
        } else {
            ex.notFound();
        }
    }

    /**
     * Topic rows of the active topics and of a search in titles. The topic links end in an empty
     * highlight query ("?hl="), as the site's search lists give them.
     */
    private String topicList(List<Topic> topics) {
        StringBuilder out = new StringBuilder("<table class=\"tablebasic\"><tr><th></th><th></th><th>Topic</th><th>Forum</th><th>Replies</th>"
                + "<th>Views</th><th>Author</th><th>Rating</th><th>Last post</th></tr>");
        for (Topic topic : topics) {
            Post last = topic.last();
            out.append("<tr><td><img src=\"/topic/topic.png\"></td><td></td><td><a class=\"subtitle\" href=\"").append(link(topic)).append("?hl=\">")
                    .append(esc(topic.title)).append("</a></td><td><a class=\"title\" href=\"").append(link(topic.forum)).append("\">")
                    .append(esc(topic.forum.title)).append("</a></td><td>").append(topic.posts.size() - 1).append("</td><td>").append(topic.views)
                    .append("</td><td>").append(esc(topic.author().name)).append("</td><td>").append(rating(topic.posts.get(0))).append("</td><td><a href=\"")
                    .append(WWW).append("lastpost/forum").append(topic.forum.id).append("/topic").append(topic.id).append(".html\">")
                    .append(Forum.date(last.time)).append("</a> by ").append(esc(last.author.name)).append("</td></tr>");
        }
        return out.append("</table>").toString();
    }

    private void apiLogin(Exchange ex) throws IOException {
        String session = forum.login(ex.param("name"), ex.param("password"));
        if (session != null) ex.setCookie("SID", session);
        // JSON, sent as text/html as the site's API does (the app's client takes no other type here).
        ex.send(200, "text/html; charset=UTF-8", (session == null ? "{\"error\":\"Wrong name or password\"}"
                : "{\"status\":\"ok\",\"member\":" + Exchange.jsonString(forum.session(session).name) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void alpha(Exchange ex) throws IOException {
        User user = user(ex);
        Matcher m = MAIL.matcher(ex.path);
        if (ex.path.equals("login/") && ex.isPost() && ex.param("action").equals("do_authorise")) {
            String session = forum.login(ex.param("nickname"), ex.param("password"));
            if (session == null) {
                ex.html(page(ex, "Log in", "<div class=\"errorwrap\">Wrong name or password.</div>"));
            } else {
                ex.setCookie("SID", session);
                ex.redirect(ALPHA);
            }
        } else if (user == null) {
            ex.html(page(ex, "Log in", "<div class=\"errorwrap\">Please log in.</div>"));
        } else if (ex.path.equals("ajax_control/") && ex.param("action").equals("show_mail_form")) {
            Message message = forum.messages.get(ex.intParam("id", 0));
            ex.html("<textarea id=\"message\">" + (message == null || message.to != user ? ""
                    : "[quote=" + esc(message.from.name) + "]" + esc(message.text) + "[/quote]") + "</textarea>");
        } else if (ex.path.equals("mail/new/") && ex.isPost()) {
            sendMail(ex, user);
        } else if (m.matches() && m.group(2) == null) {
            mailList(ex, user, m.group(1).equals("sent"));
        } else if (m.matches()) {
            Message message = forum.messages.get(Integer.parseInt(m.group(2)));
            boolean sent = m.group(1).equals("sent");
            if (message == null || message.trashed || (sent ? message.from : message.to) != user) {
                ex.notFound();
            } else if (ex.param("action").equals("do_move_mails")) {
                if (!sent && ex.param("id[]").equals(m.group(2)) && ex.intParam("to", 0) == TRASH) message.trashed = true;
                ex.redirect(ALPHA + "mail/inbox/");
            } else {
                if (!sent) message.read = true;
                mailMessage(ex, message, sent);
            }
        } else {
            ex.notFound();
        }
    }

    private String mailForm(Exchange ex, Message parent) {
        return "<form method=\"post\" action=\"" + ALPHA + "mail/new/\"><input type=\"hidden\" name=\"md5_key\" value=\"" + key(ex) + "\">"
                + "<input type=\"hidden\" name=\"parent\" value=\"" + (parent == null ? "" : parent.id) + "\"><input type=\"text\" name=\"subject\" value=\""
                + (parent == null ? "" : "Re: " + esc(parent.subject)) + "\"><input type=\"hidden\" name=\"uid[]\" value=\""
                + (parent == null ? "" : parent.from.id) + "\"><textarea name=\"message\"></textarea></form>";
    }

    private void mailList(Exchange ex, User user, boolean sent) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"mail-menu\"><a id=\"inbox\" href=\"" + ALPHA + "mail/inbox/\">Inbox</a> <a id=\"sent\" href=\""
                + ALPHA + "mail/sent/\">Sent</a></div><table class=\"mail-list\"><tr><th></th><th></th><th>Subject</th><th>"
                + (sent ? "To" : "From") + "</th><th></th><th>Date</th></tr>");
        List<Message> messages = forum.mailbox(user, sent);
        Collections.reverse(messages);
        for (Message message : messages) {
            User other = sent ? message.to : message.from;
            out.append("<tr id=\"mail_").append(message.id).append("\"><td><input type=\"checkbox\"></td><td></td><td><a class=\"")
                    .append(sent || message.read ? "mail_read" : "mail_unread").append("\" href=\"").append(link(message, sent)).append("\">")
                    .append(esc(message.subject)).append("</a><div class=\"sub-text\">").append(esc(message.text)).append("</div></td><td><a class=\"user-link\" href=\"")
                    .append(link(other)).append("\">").append(esc(other.name)).append("</a></td><td></td><td><span class=\"time-info\">")
                    .append(Forum.date(message.time)).append("</span></td></tr>");
        }
        ex.html(page(ex, sent ? "Sent" : "Inbox", out.append("</table>").append(mailForm(ex, null)).toString()));
    }

    private void mailMessage(Exchange ex, Message message, boolean sent) throws IOException {
        ex.html(page(ex, message.subject, "<div class=\"content-cell\"><div class=\"padding\"><h2>" + esc(message.subject) + "</h2><div></div><div></div><div></div>"
                + "<div class=\"avatar\"><img src=\"" + WWW + "html/avatars/" + message.from.id + ".png\"></div><div class=\"info\"><a class=\"user-link\" href=\""
                + link(message.from) + "\">" + esc(message.from.name) + "</a> to " + esc(message.to.name) + " <span class=\"sub-text\">"
                + Forum.date(message.time) + "</span><div class=\"block-text-middle\">" + bbcode(message.text) + "</div></div></div></div>"
                + (sent ? "" : "<a id=\"trash\" rel=\"f_" + TRASH + "\" href=\"#\">Delete</a>" + mailForm(ex, message))));
    }

    private void sendMail(Exchange ex, User user) throws IOException {
        User to = ex.params.containsKey("uid[]") ? forum.users.get(ex.intParam("uid[]", 0)) : forum.user(ex.param("to").trim());
        if (!ex.param("md5_key").equals(key(ex)) || to == null || ex.param("subject").trim().isEmpty() || ex.param("message").trim().isEmpty()) {
            ex.html(page(ex, "Mail", "<div class=\"errorwrap\">The message was not sent.</div>"));
            return;
        }
        forum.addMessage(user, to, ex.param("subject").trim(), ex.param("message").trim());
        ex.redirect(ALPHA + "mail/inbox/");
    }
}
