package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static forumserver.Exchange.esc;

/**
 * Stand-in IP.Board 1-2 forum (type 4): the pages and calls that the app's IP.Board 2 client and
 * parser read and make (index.php with showforum/showtopic/showuser, act=Login, act=Search,
 * act=UserCP, act=usercp subscriptions, act=Post), in its table markup, over the shared
 * {@link Forum}. Its links are absolute, as the board writes them.
 */
class IpBoard2 implements ForumServer.Engine {
    private final Forum forum;

    IpBoard2(Forum forum) {
        this.forum = forum;
    }

    /** A number as PHP reads it: its leading digits (the app asks for "showtopic=1?&st=5"). */
    static int id(Exchange ex, String name) {
        // PHP's intval also skips leading whitespace and reads a minus sign, so " 5" or "-5" give
        // 0 here but 5 and -5 on the board. A run of digits too long for an int makes
        // Integer.parseInt throw NumberFormatException here, where PHP clamps the value rather
        // than failing.
        String digits = ex.param(name).replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    static String hidden(String name, Object value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(String.valueOf(value)) + "\">";
    }

    static void forbidden(Exchange ex) throws IOException {
        ex.send(403, "text/html", "<html><body>Permission denied</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    /** A post's address on its topic page, shared by IP.Board 2 and 3. */
    static String link(Exchange ex, Post p) {
        return ex.base + "index.php?showtopic=" + p.topic.id + "&st=" + (p.topic.pageOf(p) - 1) * Forum.POSTS_PER_PAGE + "#entry" + p.id;
    }

    private static String link(Exchange ex, Section s) {
        return ex.base + "index.php?showforum=" + s.id;
    }

    private static String link(Exchange ex, Topic t) {
        return ex.base + "index.php?showtopic=" + t.id;
    }

    private static String link(Exchange ex, User u) {
        return ex.base + "index.php?showuser=" + u.id;
    }

    private User user(Exchange ex) {
        User user = forum.session(ex.cookies.get("pass_hash"));
        return user != null && String.valueOf(user.id).equals(ex.cookies.get("member_id")) ? user : null;
    }

    private String authKey(Exchange ex) {
        // A member's key here is the hex of the pass_hash cookie's String.hashCode, and a guest
        // always gets "0". The board's auth_key is a 32-character MD5 hex digest for guests and
        // members alike.
        return user(ex) == null ? "0" : Integer.toHexString(ex.cookies.get("pass_hash").hashCode());
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String act = ex.param("act").toLowerCase();
        if (!ex.path.isEmpty() && !ex.path.equals("index.php")) {
            ex.notFound();
        } else if (act.equals("login") && ex.isPost()) {
            login(ex);
        } else if (act.equals("search")) {
            search(ex, ex.param("CODE"));
        } else if (act.equals("usercp")) {
            userCp(ex, ex.param("CODE"));
        } else if (act.equals("post") && ex.isPost()) {
            reply(ex);
        } else if (forum.sections.containsKey(id(ex, "showforum"))) {
            forumView(ex, forum.sections.get(id(ex, "showforum")));
        } else if (forum.topics.containsKey(id(ex, "showtopic"))) {
            topic(ex, forum.topics.get(id(ex, "showtopic")));
        } else if (forum.users.containsKey(id(ex, "showuser"))) {
            profile(ex, forum.users.get(id(ex, "showuser")));
        } else {
            index(ex);
        }
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body><div id=\"ipbwrapper\">" + content + "</div></body></html>";
    }

    private static String message(String text) {
        return page("Board message", "<div class=\"errorwrap\"><h4>The error returned was:</h4><p>" + text + "</p></div>");
    }

    private String forumRows(Exchange ex, List<Section> sections) {
        StringBuilder out = new StringBuilder("<table class=\"ipbtable\"><tr><th colspan=\"2\">Forum</th><th>Topics</th><th>Replies</th><th>Last Post Info</th></tr>");
        for (Section s : sections) {
            Topic last = forum.lastTopic(s);
            out.append("<tr><td class=\"row2\"><img src=\"").append(ex.base).append("style_images/bf_nonew.gif\"></td><td class=\"row2\"><b><a href=\"")
                    .append(link(ex, s)).append("\">").append(esc(s.title)).append("</a></b></td><td class=\"row1\">").append(forum.topicCount(s))
                    .append("</td><td class=\"row1\">").append(forum.postCount(s)).append("</td><td class=\"row1\">");
            if (last != null) {
                Post post = last.last();
                out.append("<a href=\"").append(esc(link(ex, post))).append("\"><img src=\"").append(ex.base).append("style_images/lastpost.gif\"></a> <span>")
                        .append(Forum.date(post.time)).append("<br><b>In:</b> <a href=\"").append(link(ex, last)).append("\">").append(esc(last.title))
                        .append("</a><br><b>By:</b> <a href=\"").append(link(ex, post.author)).append("\">").append(esc(post.author.name)).append("</a></span>");
            }
            out.append("</td></tr>");
        }
        return out.append("</table>").toString();
    }

    /** A topic row: in a forum (title, replies, starter, views, last post) or found (with the forum after the title). */
    private String topicRow(Exchange ex, Topic topic, boolean found) {
        Post last = topic.last();
        String starter = "<td class=\"row2\"><a href=\"" + link(ex, topic.author()) + "\">" + esc(topic.author().name) + "</a></td>";
        String replies = "<td class=\"row2\">" + (topic.posts.size() - 1) + "</td>";
        return "<tr><td class=\"row2\"><img src=\"" + ex.base + "style_images/f_norm.gif\"></td><td class=\"row2\"></td>"
                + "<td class=\"row2\"><a href=\"" + link(ex, topic) + "\">" + esc(topic.title) + "</a></td>"
                + (found ? "<td class=\"row2\"><a href=\"" + link(ex, topic.forum) + "\">" + esc(topic.forum.title) + "</a></td>" + starter + replies : replies + starter)
                + "<td class=\"row2\"></td><td class=\"row2\"><span>" + Forum.date(last.time) + "<br><a href=\"" + esc(link(ex, last))
                + "\">Last post by:</a> <b><a href=\"" + link(ex, last.author) + "\">" + esc(last.author.name) + "</a></b></span></td></tr>";
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Section category : forum.categories()) {
            out.append("<div class=\"borderwrap\" id=\"fo_").append(category.id).append("\"><div class=\"maintitle\"><p class=\"expand\"></p><p><a href=\"")
                    .append(link(ex, category)).append("\">").append(esc(category.title)).append("</a></p></div>").append(forumRows(ex, category.children)).append("</div>");
        }
        out.append("<div class=\"borderwrap\" id=\"fo_stat\"><div class=\"maintitle\">Board Statistics</div><div class=\"row1\">")
                .append(forum.posts.size()).append(" posts, ").append(forum.users.size()).append(" members</div></div>");
        ex.html(page("Stand-in forum", out.toString()));
    }

    private void forumView(Exchange ex, Section section) throws IOException {
        StringBuilder out = new StringBuilder();
        if (!section.children.isEmpty()) {
            out.append("<div class=\"borderwrap\" id=\"fo_").append(section.id).append("\"><div class=\"maintitle\"><p>Subforums</p></div>")
                    .append(forumRows(ex, section.children)).append("</div>");
        }
        out.append("<div class=\"borderwrap\"><div class=\"maintitle\">").append(esc(section.title)).append("</div><table class=\"ipbtable\">");
        // Every topic of the section is written on this one page and no st offset is read. The
        // board splits a forum's topic list into pages.
        for (Topic topic : forum.topicsOf(section)) out.append(topicRow(ex, topic, false));
        ex.html(page(section.title, out.append("</table></div>").toString()));
    }

    private void topic(Exchange ex, Topic topic) throws IOException {
        // Any view that starts with "get" lands on the topic's last post here, so view=getnewpost
        // does the same as view=getlastpost. On the board, getnewpost goes to the first unread
        // post.
        if (ex.param("view").startsWith("get")) {
            ex.redirect(link(ex, topic.last()));
            return;
        }
        int pages = topic.pages();
        int current = Math.min(id(ex, "st") / Forum.POSTS_PER_PAGE + 1, pages);
        StringBuilder out = new StringBuilder("<div class=\"maintitle\">" + esc(topic.title) + "</div>");
        if (pages > 1) {
            out.append("<div><span class=\"pagelink\">").append(pages).append(" Pages</span>");
            for (int p = 1; p <= pages; p++) {
                out.append(p == current ? " <span class=\"pagecurrent\">" + p + "</span>" : " <span class=\"pagelink\"><a href=\"" + esc(link(ex, topic))
                        + "&amp;st=" + (p - 1) * Forum.POSTS_PER_PAGE + "\" title=\"" + p + "\">" + p + "</a></span>");
            }
            out.append("</div>");
        }
        for (Post post : topic.page(current)) {
            out.append("<div class=\"borderwrap\"><table class=\"ipbtable\"><tr><td class=\"row4\"><a name=\"entry").append(post.id)
                    .append("\"></a><span class=\"normalname\"><a href=\"").append(link(ex, post.author)).append("\">").append(esc(post.author.name))
                    .append("</a></span></td><td class=\"row4\"><div><a href=\"#\" onclick=\"link_to_post(").append(post.id).append("); return false;\">#")
                    .append(post.number()).append("</a></div><span class=\"postdetails\">").append(Forum.date(post.time)).append("</span></td></tr>")
                    .append("<tr><td class=\"post2\"><span class=\"postdetails\"><a href=\"").append(link(ex, post.author)).append("\"><img src=\"")
                    .append(ex.base).append("uploads/av-").append(post.author.id).append(".png\"></a><br>Joined: ").append(post.author.joined)
                    .append("</span></td><td class=\"post2\"><div class=\"postcolor\" id=\"post-").append(post.id).append("\">").append(esc(post.text))
                    .append("</div></td></tr></table></div>");
        }
        if (user(ex) != null) {
            out.append("<form name=\"REPLIER\" action=\"").append(ex.base).append("index.php\" method=\"post\">").append(hidden("act", "Post"))
                    .append(hidden("CODE", "03")).append(hidden("f", topic.forum.id)).append(hidden("t", topic.id))
                    .append(hidden("st", (current - 1) * Forum.POSTS_PER_PAGE)).append(hidden("auth_key", authKey(ex))).append(hidden("fast_reply_used", 1))
                    .append("<textarea name=\"Post\"></textarea><input type=\"submit\" name=\"submit\" value=\"Add Reply\"></form>");
        }
        ex.html(page(topic.title, out.toString()));
    }

    private void reply(Exchange ex) throws IOException {
        Topic topic = forum.topics.get(id(ex, "t"));
        if (user(ex) == null || topic == null || !ex.param("CODE").equals("03") || !ex.param("auth_key").equals(authKey(ex))
                || ex.param("Post").trim().isEmpty()) {
            forbidden(ex);
            return;
        }
        ex.redirect(link(ex, forum.addPost(topic, user(ex), ex.param("Post"))));
    }

    private void profile(Exchange ex, User user) throws IOException {
        String search = ex.base + "index.php?act=Search&amp;mid=" + user.id + "&amp;CODE=";
        ex.html(page(user.name, "<table><tbody><tr><td><div class=\"pp-name\"><img src=\"" + ex.base + "uploads/av-" + user.id + ".png\"><h3>"
                + esc(user.name) + "</h3></div><div class=\"pp-tabwrap\"><a href=\"" + search + "getalluser\">Posts</a> <a href=\"" + search
                + "gettopicsuser\">Topics</a></div></td><td><div class=\"borderwrap\"><div class=\"maintitle\">Information</div>Joined: " + user.joined
                + "<br>Posts: " + user.postCount(forum) + "</div></td></tr></tbody></table>"));
    }

    private void login(Exchange ex) throws IOException {
        String token = ex.param("CODE").equals("01") ? forum.login(ex.param("UserName"), ex.param("PassWord")) : null;
        if (token == null) {
            ex.html(message("Sorry, the password was wrong. All passwords are case sensitive."));
            return;
        }
        User user = forum.session(token);
        ex.setCookie("member_id", String.valueOf(user.id));
        ex.setCookie("pass_hash", token);
        ex.html(page("Logged in", "<div class=\"redirectwrap\"><h4>You are now logged in as: " + esc(user.name) + "</h4></div>"));
    }

    private void search(Exchange ex, String code) throws IOException {
        boolean topics = ex.param("result_type").equals("topics");
        if (code.equals("01") && ex.isPost()) {
            List<Post> found = forum.search(ex.param("keywords"));
            if (found.isEmpty()) {
                ex.html(message("Sorry, but we did not find any matches for the search terms you entered."));
                return;
            }
            String target = ex.base + "index.php?act=Search&CODE=show&searchid=" + forum.saveSearch(found) + "&search_in=posts&result_type="
                    + (topics ? "topics" : "posts") + "&highlite=" + URLEncoder.encode(ex.param("keywords"), StandardCharsets.UTF_8);
            ex.html(page("Search", "<div class=\"redirectwrap\"><h4>Thanks, your search is complete</h4><p class=\"redirectfoot\">(<a href=\""
                    + esc(target) + "\">Or click here if you do not wish to wait</a>)</p></div>"));
        } else if (code.equals("show")) {
            results(ex, forum.savedSearch(id(ex, "searchid")), topics);
        } else if (code.equals("getalluser") || code.equals("gettopicsuser")) {
            User user = forum.users.get(id(ex, "mid"));
            results(ex, user == null ? new ArrayList<Post>() : forum.postsBy(user), code.equals("gettopicsuser"));
        } else {
            ex.notFound();
        }
    }

    private void results(Exchange ex, List<Post> posts, boolean topics) throws IOException {
        StringBuilder out = new StringBuilder();
        if (topics) {
            out.append("<div class=\"borderwrap\"><div class=\"maintitle\">Search Results</div><table class=\"ipbtable\">");
            for (Topic topic : Forum.topicsOf(posts)) out.append(topicRow(ex, topic, true));
            out.append("</table></div>");
        } else {
            // All hits are written on one page here, with no paging. The board splits search
            // results into pages.
            for (Post post : posts) {
                out.append("<div class=\"borderwrap\"><div class=\"maintitle\">").append(esc(post.topic.title)).append("</div><table class=\"ipbtable\">")
                        .append("<tr><td class=\"row4\"><span class=\"normalname\"><a href=\"").append(link(ex, post.author)).append("\">").append(esc(post.author.name))
                        .append("</a></span></td><td class=\"row4\"><span class=\"postdetails\">").append(Forum.date(post.time)).append("</span></td></tr>")
                        .append("<tr><td class=\"post1\"></td><td class=\"post1\"><div class=\"postcolor\">").append(esc(post.text)).append("</div></td></tr>")
                        .append("<tr><td class=\"row4\"></td><td class=\"row4\"><a href=\"").append(link(ex, post.topic.forum)).append("\">")
                        .append(esc(post.topic.forum.title)).append("</a> <a href=\"").append(esc(link(ex, post))).append("\">View post</a></td></tr></table></div>");
            }
        }
        ex.html(page("Search Results", out.toString()));
    }

    private void userCp(Exchange ex, String code) throws IOException {
        User user = user(ex);
        Topic topic = forum.topics.get(id(ex, "tid"));
        if (user == null) {
            ex.html(message("Sorry, you must be logged in to use that function."));
        } else if (code.equals("26")) {
            StringBuilder out = new StringBuilder("<div id=\"ucpcontent\"><div class=\"maintitle\">Your subscribed topics</div><form action=\"" + ex.base
                    + "index.php\" method=\"post\">" + hidden("act", "UserCP") + hidden("CODE", "27") + "<table class=\"ipbtable\">");
            for (int id : user.subscriptions) {
                Topic t = forum.topics.get(id);
                Post last = t.last();
                out.append("<tr><td class=\"row1\"><img src=\"").append(ex.base).append("style_images/f_norm.gif\"></td><td class=\"row1\"><a href=\"")
                        .append(esc(link(ex, t))).append("&amp;view=getnewpost\"><img src=\"").append(ex.base).append("style_images/newpost.gif\" title=\"Go to first unread post\"></a> <a href=\"")
                        .append(link(ex, t)).append("\">").append(esc(t.title)).append("</a></td><td class=\"row1\">").append(t.posts.size() - 1)
                        .append("</td><td class=\"row1\"></td><td class=\"row1\">").append(Forum.date(last.time)).append(" <a href=\"").append(link(ex, last.author))
                        .append("\">").append(esc(last.author.name)).append("</a></td><td class=\"row1\"><input type=\"checkbox\" name=\"id-").append(id)
                        .append("\" value=\"yes\"></td></tr>");
            }
            ex.html(page("Subscriptions", out.append("</table><select name=\"trackchoice\"><option value=\"unsubscribe\">Unsubscribe</option></select></form></div>").toString()));
        } else if (code.equals("27") && ex.isPost()) {
            for (Map.Entry<String, String> field : ex.params.entrySet()) {
                if (field.getKey().matches("id-\\d+") && field.getValue().equals("yes") && ex.param("trackchoice").equals("unsubscribe")) {
                    user.subscriptions.remove(Integer.parseInt(field.getKey().substring(3)));
                }
            }
            ex.redirect(ex.base + "index.php?act=UserCP&CODE=26");
        } else if (code.equals("start_subs") && topic != null) {
            ex.html(page("Subscribe", "<form name=\"REPLIER\" action=\"" + ex.base + "index.php\" method=\"post\">" + hidden("act", "usercp")
                    + hidden("CODE", "end_subs") + hidden("method", "topic") + hidden("auth_key", authKey(ex)) + hidden("tid", topic.id)
                    + hidden("fid", topic.forum.id) + "<div class=\"maintitle\">Subscribe to " + esc(topic.title) + "</div>"
                    + "<select name=\"emailtype\"><option value=\"none\">No e-mail</option></select></form>"));
        } else if (code.equals("end_subs") && ex.isPost() && topic != null && ex.param("auth_key").equals(authKey(ex))) {
            user.subscriptions.add(topic.id);
            ex.redirect(link(ex, topic));
        } else {
            forbidden(ex);
        }
    }
}
