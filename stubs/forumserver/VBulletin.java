/*
 * Serves forum pages in two markup flavours, chosen by the version number the page code tests (3
 * or 4), from the shared in-memory Forum. handle routes each request by script name. Each view
 * builds one HTML string and hands it to the Exchange, while login, reply, subscription and search
 * also change the Forum or the saved-search map. The user is worked out from cookies on every
 * request, and nothing here checks how old a session, cookie or token is.
 */
package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static forumserver.Exchange.esc;

/**
 * Stand-in vBulletin 3.8 (type 0) and 4 (type 1) forum: the pages and calls that the app's
 * vBulletin 3/4 client and parsers read and make, in the markup of the version given, over the
 * shared {@link Forum}.
 */
class VBulletin implements ForumServer.Engine {
    private final Forum forum;
    private final int version;
    /** Whether a saved search shows posts (else threads), by search id. */
    private final Map<Integer, Boolean> showPosts = new ConcurrentHashMap<>();

    VBulletin(Forum forum, int version) {
        this.forum = forum;
        this.version = version;
    }

    static String md5(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of the remembered-password cookie of a user, as the forum checks it. */
    static String cookiePassword(User user) {
        // Unlike the real forum, which hashes its stored, already salted password hash with a
        // per-install cookie salt, this hashes the md5 of the plain password with one fixed
        // string, so a user's cookie value is the same on every server.
        return md5(md5(user.password) + "stand-in cookie salt");
    }

    /** The user of a request: by its session cookie, else by its remembered user id and password. */
    static User user(Forum forum, Exchange ex, String prefix) {
        User user = forum.session(ex.cookies.get(prefix + "sessionhash"));
        if (user == null) {
            String id = ex.cookies.get(prefix + "userid");
            User remembered = id == null || !id.matches("\\d+") ? null : forum.users.get(Integer.parseInt(id));
            if (remembered != null && cookiePassword(remembered).equals(ex.cookies.get(prefix + "password"))) user = remembered;
        }
        return user;
    }

    /** The security token forms carry: "guest" for guests, else one of the user's own. */
    static String token(User user) {
        // The token depends only on the user, so it never changes or expires, whereas the real
        // forum's token carries the time it was made and goes stale after some hours. Guests get
        // the fixed word guest, as in the real forum.
        return user == null ? "guest" : user.id + "-" + md5(cookiePassword(user)).substring(0, 16);
    }

    private User user(Exchange ex) {
        return user(forum, ex, "bb");
    }

    private String token(Exchange ex) {
        return token(user(ex));
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        switch (ex.path) {
            case "":
            case "index.php":
                index(ex);
                break;
            case "forumdisplay.php":
                Section section = forum.sections.get(ex.intParam("f", 0));
                if (section == null) ex.notFound();
                else forumView(ex, section);
                break;
            case "showthread.php":
                Post post = forum.posts.get(ex.intParam("p", 0));
                Topic topic = post != null ? post.topic : forum.topics.get(ex.intParam("t", 0));
                if (topic == null) ex.notFound();
                else topic(ex, topic, post != null ? topic.pageOf(post) : ex.intParam("page", 1));
                break;
            case "member.php":
                User member = forum.users.get(ex.intParam("u", 0));
                if (member == null) ex.notFound();
                else profile(ex, member);
                break;
            case "login.php":
                login(ex);
                break;
            case "newreply.php":
                reply(ex);
                break;
            case "subscription.php":
                subscription(ex);
                break;
            case "search.php":
                search(ex);
                break;
            default:
                ex.notFound();
        }
    }

    private String page(Exchange ex, String title, String content) {
        return "<!DOCTYPE html><html" + (version == 4 ? " id=\"vbulletin_html\"" : "") + "><head><meta charset=\"utf-8\"><title>"
                + esc(title) + "</title>" + (version == 3 ? "<style type=\"text/css\" id=\"vbulletin_css\"></style>" : "") + "</head><body>"
                + (user(ex) != null ? "" : "<form action=\"login.php?do=login\" method=\"post\"><input type=\"text\" name=\"vb_login_username\">"
                + "<input type=\"password\" name=\"vb_login_password\"><input type=\"hidden\" name=\"s\" value=\"\">"
                + "<input type=\"hidden\" name=\"securitytoken\" value=\"guest\"><input type=\"hidden\" name=\"do\" value=\"login\">"
                + "<input type=\"hidden\" name=\"vb_login_md5password\"></form>")
                + content + "</body></html>";
    }

    private static String dateTime(long time) {
        String date = Forum.date(time);
        return date.substring(0, 10) + " <span class=\"time\">" + date.substring(11) + "</span>";
    }

    private String forumRow(Section s) {
        Topic last = forum.lastTopic(s);
        if (version == 3) {
            return "<tr><td class=\"alt1Active\" id=\"f" + s.id + "\"><div><a href=\"forumdisplay.php?f=" + s.id + "\"><strong>" + esc(s.title)
                    + "</strong></a></div></td><td class=\"alt2\"><div class=\"smallfont\">" + (last == null ? "" : "<div><span><a href=\"showthread.php?t="
                    + last.id + "\">" + esc(last.title) + "</a></span></div><div>by " + esc(last.last().author.name) + "</div><div>"
                    + dateTime(last.last().time) + " <a href=\"showthread.php?p=" + last.last().id + "#post" + last.last().id + "\"></a></div>")
                    + "</div></td><td class=\"alt1\">" + forum.topicCount(s) + "</td></tr>";
        }
        return "<li id=\"forum" + s.id + "\" class=\"forumbit_post L2\"><div class=\"forumrow\"><h2 class=\"forumtitle\"><a href=\"forumdisplay.php?f="
                + s.id + "\">" + esc(s.title) + "</a></h2><ul class=\"forumstats\"><li>Threads: " + forum.topicCount(s) + "</li><li>Posts: "
                + forum.postCount(s) + "</li></ul>" + (last == null ? "" : "<div class=\"forumlastpost\"><p class=\"lastposttitle\"><a class=\"threadtitle\" href=\"showthread.php?t="
                + last.id + "\">" + esc(last.title) + "</a></p><div class=\"lastpostby\">by " + esc(last.last().author.name)
                + "</div><p class=\"lastpostdate\">" + dateTime(last.last().time) + "</p></div>") + "</div></li>";
    }

    private String forumRows(List<Section> sections) {
        StringBuilder out = new StringBuilder();
        for (Section s : sections) out.append(forumRow(s));
        return out.toString();
    }

    private String threadRow(Topic t) {
        Post last = t.last();
        if (version == 3) {
            return "<tr><td class=\"alt1\" id=\"td_threadstatusicon_" + t.id + "\"></td><td class=\"alt1\" id=\"td_threadtitle_" + t.id + "\"><div><a id=\"thread_title_"
                    + t.id + "\" href=\"showthread.php?t=" + t.id + "\">" + esc(t.title) + "</a></div><div class=\"smallfont\">" + esc(t.author().name)
                    + "</div></td><td class=\"alt2\"><div class=\"smallfont\" style=\"text-align:right\">" + dateTime(last.time) + " by " + esc(last.author.name)
                    + " <a href=\"showthread.php?p=" + last.id + "#post" + last.id + "\"></a></div></td><td class=\"alt1\" align=\"center\">"
                    + (t.posts.size() - 1) + "</td></tr>";
        }
        return "<li class=\"threadbit\" id=\"thread_" + t.id + "\"><div class=\"threadinfo\"><h3 class=\"threadtitle\"><a class=\"title\" id=\"thread_title_"
                + t.id + "\" href=\"showthread.php?t=" + t.id + "\">" + esc(t.title) + "</a></h3><div class=\"author\">Started by <a class=\"username\" href=\"member.php?u="
                + t.author().id + "\">" + esc(t.author().name) + "</a></div></div><ul class=\"threadstats\"><li>Replies: " + (t.posts.size() - 1)
                + "</li></ul><dl class=\"threadlastpost\"><dd><a class=\"username\" href=\"member.php?u=" + last.author.id + "\">" + esc(last.author.name)
                + "</a></dd><dd>" + dateTime(last.time) + " <a class=\"lastpostdate\" href=\"showthread.php?t=" + t.id + "&amp;p=" + last.id + "#post"
                + last.id + "\"></a></dd></dl></li>";
    }

    /** A list of threads: the forum's threads, a search's or the subscribed ones. */
    private String threadList(String id, List<Topic> topics) {
        StringBuilder out = new StringBuilder(version == 3 ? "<table class=\"tborder\" id=\"threadslist\"><tbody id=\"" + id + "\">" : "<ol id=\"" + id + "\">");
        for (Topic t : topics) out.append(threadRow(t));
        return out.append(version == 3 ? "</tbody></table>" : "</ol>").toString();
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder(version == 3 ? "<table class=\"tborder\">" : "<ol id=\"forums\">");
        for (Section c : forum.categories()) {
            String title = "<a href=\"forumdisplay.php?f=" + c.id + "\">" + esc(c.title) + "</a>";
            if (version == 3) {
                out.append("<tbody><tr><td class=\"tcat\" colspan=\"3\">").append(title).append("</td></tr></tbody><tbody id=\"collapseobj_forumbit_")
                        .append(c.id).append("\">").append(forumRows(c.children)).append("</tbody>");
            } else {
                out.append("<li id=\"cat").append(c.id).append("\" class=\"forumbit_nopost L1\"><div class=\"forumhead\"><h2><span class=\"forumtitle\">")
                        .append(title).append("</span></h2></div><ol class=\"childforum\">").append(forumRows(c.children)).append("</ol></li>");
            }
        }
        ex.html(page(ex, "Stand-in forum", out.append(version == 3 ? "</table>" : "</ol>").toString()));
    }

    private void forumView(Exchange ex, Section s) throws IOException {
        String subforums = s.children.isEmpty() ? "" : version == 3
                ? "<table class=\"tborder\"><tbody><tr><td class=\"tcat\">Sub-Forums</td></tr></tbody><tbody>" + forumRows(s.children) + "</tbody></table>"
                : "<ol class=\"subforumlist\">" + forumRows(s.children) + "</ol>";
        ex.html(page(ex, s.title, "<h1>" + esc(s.title) + "</h1>" + subforums + (version == 3
                ? "<div class=\"thead\">Threads in Forum: " + esc(s.title) + "</div>" + threadList("threadbits_forum_" + s.id, forum.topicsOf(s))
                : threadList("threads", forum.topicsOf(s)) + "<div id=\"below_threadlist\"></div>")));
    }

    private void topic(Exchange ex, Topic t, int page) throws IOException {
        page = Math.max(1, Math.min(page, t.pages()));
        StringBuilder out = new StringBuilder("<h1>" + esc(t.title) + "</h1>" + (version == 3 ? "<div id=\"posts\">" : "<ol id=\"posts\">"));
        for (Post p : t.page(page)) {
            String text = esc(p.text).replace("\n", "<br />");
            String author = "<a class=\"" + (version == 3 ? "bigusername" : "username") + "\" href=\"member.php?u=" + p.author.id + "\">" + esc(p.author.name) + "</a>";
            if (version == 3) {
                out.append("<table class=\"tborder\" id=\"post").append(p.id).append("\"><tr><td class=\"thead\"><div class=\"normal\" style=\"float:right\">#<a id=\"postcount")
                        .append(p.id).append("\" name=\"").append(p.number()).append("\">").append(p.number()).append("</a></div><div class=\"normal\">")
                        .append(Forum.date(p.time)).append("</div></td></tr><tr><td class=\"alt2\"><div>").append(author)
                        .append("</div><div class=\"smallfont\"><div>Join Date: ").append(p.author.joined).append("</div><div>Posts: ").append(p.author.postCount(forum))
                        .append("</div></div></td><td class=\"alt1\"><div id=\"post_message_").append(p.id).append("\">").append(text).append("</div></td></tr></table>");
            } else {
                out.append("<li class=\"postbit postbitim\" id=\"post_").append(p.id).append("\"><div class=\"posthead\"><span class=\"date\">").append(Forum.date(p.time))
                        .append("</span><span class=\"nodecontrols\"><a name=\"post").append(p.id).append("\" href=\"showthread.php?t=").append(t.id).append("&amp;p=")
                        .append(p.id).append("#post").append(p.id).append("\" class=\"postcounter\">#").append(p.number()).append("</a></span></div><div class=\"userinfo\">")
                        .append(author).append("<dl class=\"userinfo_extra\"><dt>Join Date</dt> <dd>").append(p.author.joined).append("</dd> <dt>Posts</dt> <dd>")
                        .append(p.author.postCount(forum)).append("</dd></dl></div><div class=\"postbody\"><div class=\"content\"><blockquote class=\"postcontent\">")
                        .append(text).append("</blockquote></div></div></li>");
            }
        }
        out.append(version == 3 ? "</div>" : "</ol>");
        if (t.pages() > 1) {
            String pageOf = "Page " + page + " of " + t.pages();
            out.append(version == 3 ? "<div class=\"pagenav\"><table class=\"tborder\"><tr><td class=\"vbmenu_control\">" + pageOf
                    + "</td><td class=\"vbmenu_control\" title=\"showthread.php?t=" + t.id + "\"><a name=\"PageNav\"></a></td></tr></table></div>"
                    : "<form action=\"showthread.php\" method=\"get\" class=\"pagination\"><input type=\"hidden\" name=\"t\" value=\"" + t.id
                    + "\"><span><a class=\"popupctrl\">" + pageOf + "</a></span></form>");
        }
        if (user(ex) != null) {
            out.append("<form action=\"newreply.php?do=postreply&amp;t=").append(t.id).append("\" method=\"post\" id=\"qrform\"><textarea name=\"message\"></textarea>")
                    .append("<input type=\"hidden\" name=\"securitytoken\" value=\"").append(token(ex)).append("\"><input type=\"hidden\" name=\"t\" value=\"")
                    .append(t.id).append("\"></form>");
        }
        ex.html(page(ex, t.title, out.toString()));
    }

    private void profile(Exchange ex, User u) throws IOException {
        String posts = "search.php?do=finduser&amp;" + (version == 3 ? "u=" + u.id : "userid=" + u.id + "&amp;contenttype=vBForum_Post");
        String threads = "search.php?do=finduser&amp;starteronly=1&amp;" + (version == 3 ? "u=" + u.id : "userid=" + u.id + "&amp;contenttype=vBForum_Thread");
        String details = "<dl class=\"profilefield_list\"><dt>Join Date</dt> <dd>" + u.joined + "</dd> <dt>Total Posts</dt> <dd>" + u.postCount(forum) + "</dd></dl>";
        ex.html(page(ex, u.name, version == 3
                ? "<div id=\"usercss\"><div id=\"main_userinfo\"><h1>" + esc(u.name) + "</h1></div><div id=\"stats\"><ul class=\"statistics_group\"><li><a href=\""
                + posts + "\">Find all posts by " + esc(u.name) + "</a></li><li><a href=\"" + threads + "\">Find all threads started by " + esc(u.name)
                + "</a></li></ul></div>" + details + "</div>"
                : "<div id=\"member_content\"><div id=\"userinfoblock\"><h1><span class=\"member_username\">" + esc(u.name) + "</span></h1></div>"
                + "<ul id=\"usermenu\"><li><a href=\"" + posts + "\">Find latest posts</a></li><li><a href=\"" + threads + "\">Find latest started threads</a></li></ul>"
                + "<div id=\"view-aboutme\">" + details + "</div></div>"));
    }

    private void login(Exchange ex) throws IOException {
        User user = ex.isPost() ? forum.user(ex.param("vb_login_username")) : null;
        // Only the md5 field is checked, so a login that sends just vb_login_password always fails
        // here, while the real forum falls back to the plain password when the md5 field is empty.
        if (user == null || !md5(user.password).equals(ex.param("vb_login_md5password"))) {
            ex.html(page(ex, "Log in", "<div class=\"standard_error\">You have entered an invalid username or password.</div>"));
            return;
        }
        ex.setCookie("bblastvisit", String.valueOf(System.currentTimeMillis() / 1000));
        if (ex.param("cookieuser").equals("1")) {
            ex.setCookie("bbuserid", String.valueOf(user.id));
            ex.setCookie("bbpassword", cookiePassword(user));
        }
        ex.setCookie("bbsessionhash", forum.login(user.name, user.password));
        ex.html(page(ex, "Log in", "<div class=\"standard_redirect\">Thank you for logging in, " + esc(user.name) + ".</div>"));
    }

    private void forbidden(Exchange ex) throws IOException {
        ex.send(403, "text/html; charset=UTF-8", page(ex, "Error", "<div class=\"standard_error\">Your submission could not be processed because a security token was missing or you are not logged in.</div>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void reply(Exchange ex) throws IOException {
        User user = user(ex);
        if (ex.isPost()) {
            Topic topic = forum.topics.get(ex.intParam("t", 0));
            // Only an empty message is refused. There is no minimum length and no wait between
            // posts, both of which the real forum enforces by default.
            if (user == null || topic == null || !ex.param("securitytoken").equals(token(ex)) || ex.param("message").trim().isEmpty()) {
                forbidden(ex);
                return;
            }
            Post post = forum.addPost(topic, user, ex.param("message"));
            ex.redirect("showthread.php?p=" + post.id + "#post" + post.id);
            return;
        }
        Post post = forum.posts.get(ex.intParam("p", 0));
        if (user == null || post == null) {
            forbidden(ex);
            return;
        }
        // The real reply form carries more hidden fields than these, such as a post hash and start
        // time. The POST branch above reads only t, securitytoken and message.
        String[][] hidden = {{"s", ""}, {"securitytoken", token(user)}, {"do", "postreply"}, {"t", String.valueOf(post.topic.id)},
                {"p", String.valueOf(post.id)}, {"specifiedpost", "0"}, {"loggedinuser", String.valueOf(user.id)}};
        StringBuilder out = new StringBuilder("<form action=\"newreply.php?do=postreply&amp;t=" + post.topic.id + "\" method=\"post\" name=\"vbform\">"
                + "<textarea name=\"message\"></textarea><div>");
        for (String[] field : hidden) {
            out.append("<input type=\"hidden\" name=\"").append(field[0]).append("\" value=\"").append(field[1]).append("\">");
        }
        ex.html(page(ex, "Reply to Thread", out.append("</div></form>").toString()));
    }

    private void subscription(Exchange ex) throws IOException {
        User user = user(ex);
        String action = ex.param("do");
        if (action.equals("doaddsubscription") || action.equals("removesubscription")) {
            boolean add = action.equals("doaddsubscription");
            Topic topic = forum.topics.get(ex.intParam(add ? "threadid" : "t", 0));
            // The notification type and folder that the real subscribe form sends are ignored. A
            // subscription here is just a topic id in the user's set, and removing one needs no
            // token or POST.
            if (user == null || topic == null || add && !(ex.isPost() && ex.param("securitytoken").equals(token(user)))) {
                forbidden(ex);
                return;
            }
            if (add) user.subscriptions.add(topic.id);
            else user.subscriptions.remove(topic.id);
            ex.redirect(add && !ex.param("url").isEmpty() ? ex.param("url") : "subscription.php?do=viewsubscription");
            return;
        }
        List<Topic> topics = new ArrayList<>();
        if (user != null) {
            for (int id : user.subscriptions) topics.add(forum.topics.get(id));
        }
        ex.html(page(ex, "Subscriptions", "<h1>Subscribed Threads</h1>" + threadList("threadbits_subscriptions", topics)));
    }

    private void search(Exchange ex) throws IOException {
        if (ex.isPost() && ex.param("do").equals("process")) {
            String query = ex.param("query").trim();
            // There is no wait enforced between searches here, unlike the real forum's search
            // flood check.
            if (!ex.param("securitytoken").equals(token(ex))) {
                forbidden(ex);
                return;
            }
            List<Post> found = new ArrayList<>();
            for (Post post : query.isEmpty() ? new ArrayList<Post>() : forum.search(query)) {
                if (!ex.param("titleonly").equals("1") || post.topic.title.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) found.add(post);
            }
            if (found.isEmpty()) {
                ex.html(page(ex, "Search", "<div class=\"standard_error\">Sorry - no matches. Please try some different terms.</div>" + searchForm(ex)));
                return;
            }
            int id = forum.saveSearch(found);
            // Saved searches and their show-posts flag stay in memory for the life of this object
            // and never expire, unlike the real forum's cached results.
            showPosts.put(id, ex.param("showposts").equals("1"));
            ex.redirect("search.php?searchid=" + id);
        } else if (!ex.param("searchid").isEmpty()) {
            int id = ex.intParam("searchid", 0);
            results(ex, forum.savedSearch(id), Boolean.TRUE.equals(showPosts.get(id)));
        } else if (ex.param("do").equals("finduser")) {
            User author = forum.users.get(ex.intParam("u", ex.intParam("userid", 0)));
            List<Post> found = new ArrayList<>();
            for (Post post : forum.search("")) {
                if (post.author == author && (!ex.param("starteronly").equals("1") || post.number() == 1)) found.add(post);
            }
            results(ex, found, !ex.param("starteronly").equals("1"));
        } else {
            ex.html(page(ex, "Search Forums", searchForm(ex)));
        }
    }

    private String searchForm(Exchange ex) {
        return "<form action=\"search.php?do=process\" method=\"post\"><input type=\"text\" name=\"query\"><input type=\"hidden\" name=\"do\" value=\"process\">"
                + "<input type=\"hidden\" name=\"securitytoken\" value=\"" + token(ex) + "\"></form>";
    }

    private void results(Exchange ex, List<Post> posts, boolean showPosts) throws IOException {
        if (!showPosts) {
            ex.html(page(ex, "Search Results", "<h1>Search Results</h1>" + threadList(version == 3 ? "threadbits_search" : "searchbits", Forum.topicsOf(posts))));
            return;
        }
        StringBuilder out = new StringBuilder("<h1>Search Results</h1>" + (version == 3 ? "" : "<ol id=\"searchbits\">"));
        for (Post p : posts) {
            String link = "showthread.php?p=" + p.id + "#post" + p.id;
            if (version == 3) {
                out.append("<table class=\"tborder\" id=\"post").append(p.id).append("\"><tr><td class=\"thead\">").append(Forum.date(p.time)).append(" <span>")
                        .append(esc(p.topic.forum.title)).append("</span></td></tr><tr><td class=\"alt1\"><div class=\"smallfont\">Thread:</div><div><strong>")
                        .append(esc(p.topic.title)).append("</strong></div><div class=\"smallfont\">Posted By</div><div>").append(esc(p.author.name))
                        .append("</div><div class=\"smallfont\"><a href=\"").append(link).append("\"><em>").append(esc(p.text)).append("</em></a></div></td></tr></table>");
            } else {
                out.append("<li class=\"postbit\" id=\"post_").append(p.id).append("\"><div class=\"postdate\">").append(Forum.date(p.time))
                        .append("</div><div class=\"username_container\"><a class=\"username\" href=\"member.php?u=").append(p.author.id).append("\" title=\"")
                        .append(esc(p.author.name)).append("\">").append(esc(p.author.name)).append("</a> <a href=\"forumdisplay.php?f=").append(p.topic.forum.id)
                        .append("\">").append(esc(p.topic.forum.title)).append("</a></div><h3 class=\"posttitle\"><a href=\"").append(link).append("\">")
                        .append(esc(p.topic.title)).append("</a></h3><div class=\"postrow\">").append(esc(p.text)).append("</div></li>");
            }
        }
        ex.html(page(ex, "Search Results", out.append(version == 3 ? "" : "</ol>").toString()));
    }
}
