/*
 * Imitates an SMF 1 or SMF 2 forum over the shared Forum, with one flag choosing each page's
 * markup. The handle method routes each request by path and action parameter to a page builder or
 * a form action, and every page goes through the page method for its common frame. Sessions come
 * from a cookie named per version, and the session check value and, in SMF 2, its parameter name
 * are both derived from that cookie. The reply form hands out a per-session sequence number that
 * post2 must send back before it moves on.
 */
package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static forumserver.Exchange.esc;

/**
 * Stand-in SMF 1 (type 9) and SMF 2 (type 10) forum: the pages and calls that the app's SMF client
 * and parsers read and make (index.php with ";"-separated queries, ?action=login2, action=search2,
 * the #postmodify reply form with its sc and seqnum fields, action=notify), in each version's markup, over the
 * shared {@link Forum}.
 */
class Smf implements ForumServer.Engine {
    private final Forum forum;
    private final boolean v1;
    private final String cookie;
    /** The form sequence number of each session, as SMF keeps it against double posts. */
    private final Map<String, Integer> seqnums = new HashMap<>();

    Smf(Forum forum, int version) {
        this.forum = forum;
        this.v1 = version == 1;
        this.cookie = "SMFCookie1" + version;
    }

    private User user(Exchange ex) {
        return forum.session(ex.cookies.get(cookie));
    }

    /** The session check value (sc) of the request's session. */
    private String sc(Exchange ex) {
        // The check value is fixed by the session cookie, so it never changes during a session,
        // unlike SMF 2, which draws a random value and a random parameter name and keeps them in
        // the session.
        return Integer.toHexString(ex.cookies.get(cookie).hashCode());
    }

    /** The name under which a link carries the session check: "sesc" in SMF 1, a name of the session's own in SMF 2. */
    private String scVar(Exchange ex) {
        return v1 ? "sesc" : Integer.toHexString(sc(ex).hashCode());
    }

    private static String base(Exchange ex) {
        return "http://" + ex.http.getRequestHeaders().getFirst("Host") + ex.http.getHttpContext().getPath() + "index.php";
    }

    /** The query with SMF's ";" separators, then the form fields. */
    private static Map<String, String> params(Exchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : ex.query.split("[;&]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String> field : ex.params.entrySet()) q.putIfAbsent(field.getKey(), field.getValue());
        return q;
    }

    private static String link(Section s) {
        return "index.php?board=" + s.id + ".0";
    }

    private static String link(Topic t) {
        return "index.php?topic=" + t.id + ".0";
    }

    private static String link(User u) {
        return "index.php?action=profile;u=" + u.id;
    }

    private static String link(Post p) {
        return "index.php?topic=" + p.topic.id + ".msg" + p.id + "#msg" + p.id;
    }

    private static String text(Post p) {
        return esc(p.text).replace("\n", "<br>");
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        Map<String, String> q = params(ex);
        String action = q.getOrDefault("action", "");
        // This address is served here although SMF itself has no such path.
        if (ex.path.equals("subscriptionPrefix")) {
            notifications(ex);
        } else if (!ex.path.isEmpty() && !ex.path.equals("index.php")) {
            ex.notFound();
        } else if (action.equals("login2") && ex.isPost()) {
            login(ex, q);
        } else if (action.equals("search2")) {
            search(ex, q);
        } else if (action.equals("post") && q.containsKey("topic")) {
            postForm(ex, forum.topics.get(id(q.get("topic"))));
        } else if (action.equals("post2") && ex.isPost()) {
            post(ex, q);
        } else if (action.equals("notify") && q.containsKey("topic")) {
            notifyTopic(ex, q, forum.topics.get(id(q.get("topic"))));
        } else if (action.equals("profile") && forum.users.containsKey(id(q.get("u")))) {
            profile(ex, forum.users.get(id(q.get("u"))));
        } else if (action.isEmpty() && q.containsKey("topic") && forum.topics.containsKey(id(q.get("topic")))) {
            topic(ex, forum.topics.get(id(q.get("topic"))), q.get("topic"));
        } else if (action.isEmpty() && q.containsKey("board") && forum.sections.containsKey(id(q.get("board")))) {
            board(ex, forum.sections.get(id(q.get("board"))));
        } else if (action.isEmpty() && q.isEmpty()) {
            index(ex);
        } else {
            ex.notFound();
        }
    }

    /** The id of "N.start" (board, topic) or of a plain number; -1 when there is none. */
    private static int id(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.replaceAll("\\..*", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String page(Exchange ex, String title, String head, String content) {
        User user = user(ex);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>" + head + "</head><body>"
                + (v1 ? "<div id=\"upshrinkHeader\">" : "<div id=\"top_section\">")
                + (user == null ? "Welcome, Guest." : "Hello " + esc(user.name)) + "</div>"
                + (v1 ? "<div id=\"bodyarea\">" : "<div id=\"content_section\">") + content + "</div></body></html>";
    }

    private String boardRow(Section board) {
        Topic last = forum.lastTopic(board);
        String stats = forum.postCount(board) + " Posts <br>" + forum.topicCount(board) + " Topics";
        String lastPost = last == null ? "" : "<b>Last post</b> by <a href=\"" + link(last.last().author) + "\">" + esc(last.last().author.name)
                + "</a><br>in <a href=\"" + link(last.last()) + "\" title=\"" + esc(last.title) + "\">" + esc(last.title) + "</a><br>on "
                + Forum.date(last.last().time);
        if (v1) {
            return "<tr><td class=\"windowbg\"></td><td class=\"windowbg2\"><b><a href=\"" + link(board) + "\" name=\"b" + board.id + "\">"
                    + esc(board.title) + "</a></b></td><td class=\"windowbg\">" + stats + "</td><td class=\"windowbg2\">" + lastPost + "</td></tr>";
        }
        return "<tr id=\"board_" + board.id + "\"><td class=\"icon\"></td><td class=\"info\"><a class=\"subject\" href=\"" + link(board)
                + "\" name=\"b" + board.id + "\">" + esc(board.title) + "</a></td><td class=\"stats\"><p>" + stats + "</p></td>"
                + "<td class=\"lastpost\"><p>" + lastPost + "</p></td></tr>";
    }

    private String boards(List<Section> boards) {
        StringBuilder out = new StringBuilder();
        for (Section board : boards) out.append(boardRow(board));
        return out.toString();
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder(v1 ? "" : "<table class=\"table_list\" id=\"boardindex_table\">");
        for (Section category : forum.categories()) {
            if (v1) {
                out.append("<div class=\"tborder\"><div class=\"catbg\"><a name=\"c").append(category.id).append("\"></a>")
                        .append(esc(category.title)).append("</div><table class=\"bordercolor\">").append(boards(category.children)).append("</table></div>");
            } else {
                out.append("<tbody class=\"header\"><tr><td colspan=\"4\"><h3 class=\"catbg\">").append(esc(category.title))
                        .append("</h3></td></tr></tbody><tbody class=\"content\">").append(boards(category.children)).append("</tbody>");
            }
        }
        ex.html(page(ex, "Stand-in forum - Index", "", out.append(v1 ? "" : "</table>").toString()));
    }

    private void board(Exchange ex, Section board) throws IOException {
        StringBuilder out = new StringBuilder();
        if (!board.children.isEmpty()) {
            out.append(v1 ? "<div class=\"tborder\"><table class=\"bordercolor\">" : "<div class=\"childboards\"><table class=\"table_list\">")
                    .append(boards(board.children)).append("</table></div>");
        }
        out.append(v1 ? "<div class=\"tborder\"><table class=\"bordercolor\">" : "<div class=\"tborder topic_table\"><table class=\"table_grid\">");
        for (Topic topic : forum.topicsOf(board)) {
            Post last = topic.last();
            String subject = "<span id=\"msg_" + topic.posts.get(0).id + "\"><a href=\"" + link(topic) + "\">" + esc(topic.title) + "</a></span>";
            String starter = "<a href=\"" + link(topic.author()) + "\">" + esc(topic.author().name) + "</a>";
            String lastLink = "<a href=\"" + link(last) + "\"><img src=\"Themes/default/images/icons/last_post.gif\"></a>";
            String lastBy = Forum.date(last.time) + "<br>by <a href=\"" + link(last.author) + "\">" + esc(last.author.name) + "</a>";
            if (v1) {
                // The views column is always 0 in this stub, where SMF shows the topic's real view
                // count.
                out.append("<tr><td class=\"windowbg2\"></td><td class=\"windowbg2\"></td><td class=\"windowbg\">").append(subject)
                        .append("</td><td class=\"windowbg2\">").append(starter).append("</td><td class=\"windowbg\">").append(topic.posts.size() - 1)
                        .append("</td><td class=\"windowbg\">0</td><td class=\"windowbg2\">").append(lastLink).append("<span class=\"smalltext\">")
                        .append(lastBy).append("</span></td></tr>");
            } else {
                out.append("<tr><td class=\"icon1\"></td><td class=\"subject\"><div>").append(subject).append("<p>Started by ").append(starter)
                        .append("</p></div></td><td class=\"stats\">").append(topic.posts.size() - 1).append(" Replies</td><td class=\"lastpost\">")
                        .append(lastLink).append(lastBy).append("</td></tr>");
            }
        }
        out.append("</table></div>").append(v1 ? "" : "<div class=\"tborder\" id=\"topic_icons\"></div>");
        String head = v1 ? "" : "<link rel=\"canonical\" href=\"" + base(ex) + "?board=" + board.id + ".0\">";
        ex.html(page(ex, board.title, head, out.toString()));
    }

    private void topic(Exchange ex, Topic topic, String ref) throws IOException {
        String at = ref.replaceAll("^\\d+\\.?", "");
        int page = at.startsWith("msg") && forum.posts.containsKey(id(at.substring(3)))
                ? topic.pageOf(forum.posts.get(id(at.substring(3)))) : id(at) / Forum.POSTS_PER_PAGE + 1;
        page = Math.max(1, Math.min(page, topic.pages()));
        int start = (page - 1) * Forum.POSTS_PER_PAGE;
        StringBuilder out = new StringBuilder("<table><tr><td class=\"middletext\">Pages:");
        for (int p = 1; p <= topic.pages(); p++) {
            out.append(p == page ? " [<b>" + p + "</b>]" : " <a class=\"navPages\" href=\"index.php?topic=" + topic.id + "."
                    + (p - 1) * Forum.POSTS_PER_PAGE + "\">" + p + "</a>");
        }
        User user = user(ex);
        out.append("</td><td class=\"mirrortab_back\">").append(user == null ? "" : "<a href=\"" + base(ex) + "?action=post;topic=" + topic.id
                + "." + start + ";num_replies=" + (topic.posts.size() - 1) + "\">Reply</a> <a href=\"" + base(ex) + "?action=notify;sa="
                + (user.subscriptions.contains(topic.id) ? "off" : "on") + ";topic=" + topic.id + "." + start + ";" + scVar(ex) + "=" + sc(ex)
                + "\">" + (user.subscriptions.contains(topic.id) ? "Unnotify" : "Notify") + "</a>").append("</td></tr></table>");
        out.append(v1 ? "<form action=\"" + base(ex) + "?action=quickmod2;topic=" + topic.id + "." + start + "\" method=\"post\" id=\"quickModForm\"><table class=\"bordercolor\">"
                : "<div id=\"forumposts\">");
        for (Post post : topic.page(page)) {
            String header = "&#171; <b>" + (post.number() > 1 ? "Reply #" + (post.number() - 1) + " on:" : "on:") + "</b> " + Forum.date(post.time) + " &#187;";
            String subject = "<a href=\"" + link(post) + "\">" + (post.number() > 1 ? "Re: " : "") + esc(topic.title) + "</a>";
            String avatar = "<img class=\"avatar\" src=\"avatars/" + post.author.id + ".png\">";
            if (v1) {
                out.append("<tr><td class=\"windowbg\"><a name=\"msg").append(post.id).append("\"></a><table><tr><td valign=\"top\" rowspan=\"2\"><b><a href=\"")
                        .append(link(post.author)).append("\" title=\"View the profile of ").append(esc(post.author.name)).append("\">").append(esc(post.author.name))
                        .append("</a></b><div class=\"smalltext\">Posts: ").append(post.author.postCount(forum)).append("<br>").append(avatar)
                        .append("</div></td><td valign=\"top\"><table><tr><td valign=\"middle\"><div id=\"subject_").append(post.id).append("\"><b>")
                        .append(subject).append("</b></div><div class=\"smalltext\">").append(header).append("</div></td></tr></table><hr><div class=\"post\">")
                        .append(text(post)).append("</div></td></tr></table></td></tr>");
            } else {
                out.append("<div class=\"windowbg\"><div class=\"post_wrapper\"><div class=\"poster\"><h4><a href=\"").append(link(post.author)).append("\">")
                        .append(esc(post.author.name)).append("</a></h4><ul class=\"reset smalltext\"><li class=\"postcount\">Posts: ")
                        .append(post.author.postCount(forum)).append("</li><li class=\"avatar\">").append(avatar).append("</li></ul></div>")
                        .append("<div class=\"postarea\"><div class=\"keyinfo\"><h5 id=\"subject_").append(post.id).append("\">").append(subject)
                        .append("</h5><div class=\"smalltext\">").append(header).append("</div></div><div class=\"post\"><div class=\"inner\" id=\"msg_")
                        .append(post.id).append("\">").append(text(post)).append("</div></div></div></div></div>");
            }
        }
        out.append(v1 ? "</table></form>" : "</div>");
        String head = v1 ? "" : "<link rel=\"canonical\" href=\"" + base(ex) + "?topic=" + topic.id + "." + start + "\">";
        ex.html(page(ex, topic.title, head, out.toString()));
    }

    private void postForm(Exchange ex, Topic topic) throws IOException {
        User user = user(ex);
        if (user == null || topic == null) {
            ex.html(page(ex, "An Error Has Occurred!", "", "<div class=\"error\">You are not allowed to post replies.</div>"));
            return;
        }
        int seqnum = seqnum(ex);
        ex.html(page(ex, "Post reply", "", "<form action=\"" + base(ex) + "?action=post2;start=0;board=" + topic.forum.id
                + "\" method=\"post\" id=\"postmodify\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"topic\" value=\"" + topic.id + "\">"
                + "<input type=\"text\" name=\"subject\" value=\"Re: " + esc(topic.title) + "\"><textarea name=\"message\"></textarea>"
                + "<input type=\"hidden\" name=\"num_replies\" value=\"" + (topic.posts.size() - 1) + "\"><input type=\"hidden\" name=\"additional_options\" value=\"0\">"
                + "<input type=\"hidden\" name=\"sc\" value=\"" + sc(ex) + "\"><input type=\"hidden\" name=\"seqnum\" value=\"" + seqnum + "\">"
                + "<input type=\"submit\" name=\"post\" value=\"Post\"></form>"));
    }

    private synchronized int seqnum(Exchange ex) {
        return seqnums.computeIfAbsent(ex.cookies.get(cookie), k -> 1);
    }

    private void post(Exchange ex, Map<String, String> q) throws IOException {
        User user = user(ex);
        Topic topic = forum.topics.get(id(q.get("topic")));
        boolean fresh;
        synchronized (this) {
            fresh = user != null && q.getOrDefault("seqnum", "").equals(String.valueOf(seqnum(ex)));
            if (fresh) seqnums.put(ex.cookies.get(cookie), seqnum(ex) + 1);
        }
        // A stale seqnum, a wrong sc, a missing topic and an empty message all give the same
        // session-verification page, unlike SMF, which sends an empty message body back to the
        // post form with its own error.
        if (!fresh || topic == null || !q.getOrDefault("sc", "").equals(sc(ex)) || q.getOrDefault("message", "").trim().isEmpty()) {
            sessionFailed(ex);
            return;
        }
        Post post = forum.addPost(topic, user, q.get("message"));
        ex.redirect(base(ex) + "?topic=" + topic.id + ".msg" + post.id + "#new");
    }

    /** Notification of a topic on (sa=on) or off (sa=off), for the session whose check value the link carries. */
    private void notifyTopic(Exchange ex, Map<String, String> q, Topic topic) throws IOException {
        User user = user(ex);
        if (user == null || topic == null || !sc(ex).equals(q.get(scVar(ex)))) {
            sessionFailed(ex);
            return;
        }
        if (q.getOrDefault("sa", "").equals("on")) user.subscriptions.add(topic.id);
        else if (q.getOrDefault("sa", "").equals("off")) user.subscriptions.remove(topic.id);
        ex.redirect(base(ex) + "?topic=" + topic.id + ".0");
    }

    private void sessionFailed(Exchange ex) throws IOException {
        ex.html(page(ex, "An Error Has Occurred!", "", "<div class=\"error\">Session verification failed. Please try logging out and back in again.</div>"));
    }

    private void login(Exchange ex, Map<String, String> q) throws IOException {
        // Only the plain passwrd field is checked and hash_passwrd is ignored, unlike SMF, which
        // accepts a hashed password in that field in place of the plain one.
        String session = forum.login(q.getOrDefault("user", ""), q.getOrDefault("passwrd", ""));
        if (session != null) {
            ex.setCookie(cookie, session);
            // PHPSESSID is derived from the forum session, so it is the same for every login to
            // that session, unlike PHP, which issues a random session id.
            ex.setCookie("PHPSESSID", Integer.toHexString(session.hashCode()));
            ex.redirect(base(ex));
            return;
        }
        // Every failed login, including one with an unknown user name, gives "Password incorrect",
        // where SMF reports an unknown user name with its own message.
        ex.html(page(ex, "Login", "", "<div class=\"error\">Password incorrect</div><form action=\"" + base(ex) + "?action=login2\" method=\"post\">"
                + "<input type=\"text\" name=\"user\"><input type=\"password\" name=\"passwrd\"><input type=\"hidden\" name=\"hash_passwrd\" value=\"\"></form>"));
    }

    private void profile(Exchange ex, User user) throws IOException {
        ex.html(page(ex, "View the profile of " + user.name, "", "<div id=\"profileview\"><div id=\"basicinfo\"><div class=\"username\"><h4>"
                + esc(user.name) + " <span class=\"position\">Member</span></h4></div><img class=\"avatar\" src=\"avatars/" + user.id + ".png\"></div>"
                + "<div id=\"detailedinfo\"><dl><dt>Posts:</dt><dd>" + user.postCount(forum) + "</dd><dt>Date Registered:</dt><dd>" + user.joined
                + "</dd></dl></div></div>"));
    }

    /** The topics the user gets notifications of, at the subscriptions address the app's profile names. */
    private void notifications(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"notifications\">");
        User user = user(ex);
        for (int id : user == null ? new java.util.HashSet<Integer>() : user.subscriptions) {
            Topic topic = forum.topics.get(id);
            out.append("<div class=\"discussionListItem\"><a class=\"PreviewTooltip\" href=\"").append(link(topic)).append("\">").append(esc(topic.title))
                    .append("</a> by <a class=\"username\" href=\"").append(link(topic.author())).append("\">").append(esc(topic.author().name))
                    .append("</a>, last post <a class=\"dateTime\" href=\"").append(link(topic.last())).append("\">").append(Forum.date(topic.last().time))
                    .append("</a> by <a class=\"username\" href=\"").append(link(topic.last().author)).append("\">").append(esc(topic.last().author.name))
                    .append("</a></div>");
        }
        ex.html(page(ex, "Notifications", "", out.append("</div>").toString()));
    }

    private void search(Exchange ex, Map<String, String> q) throws IOException {
        // Only the search terms and show_complete are read, and SMF's other search options, such
        // as the boards, the member and the search type, are ignored.
        List<Post> found = forum.search(q.getOrDefault("search", ""));
        boolean complete = q.containsKey("show_complete");
        StringBuilder out = new StringBuilder(v1 && !complete ? "<table class=\"bordercolor\">" : "<div id=\"search_results\">");
        if (!complete) {
            for (Topic topic : Forum.topicsOf(found)) {
                Post last = topic.last();
                String lastPost = Forum.date(last.time) + " by " + esc(last.author.name);
                if (v1) {
                    out.append("<tr><td class=\"windowbg2\"></td><td class=\"windowbg\"></td><td class=\"windowbg2\"><a href=\"").append(link(topic)).append("\">")
                            .append(esc(topic.title)).append("</a><div class=\"quoteheader\"><a href=\"").append(link(topic)).append("\">")
                            .append(esc(topic.forum.title)).append("</a> &#171; <a href=\"").append(link(last)).append("\">").append(lastPost)
                            .append("</a></div></td><td class=\"windowbg\">").append(topic.posts.size() - 1).append("</td><td class=\"windowbg\">")
                            .append(esc(topic.author().name)).append("</td><td class=\"windowbg2\">").append(Forum.date(last.time)).append("</td></tr>");
                } else {
                    out.append("<div class=\"search_results_posts\"><div class=\"double_height\"><h5><a href=\"").append(link(topic.forum)).append("\">")
                            .append(esc(topic.forum.title)).append("</a> / <a href=\"").append(link(topic)).append("\">").append(esc(topic.title))
                            .append("</a></h5><span class=\"smalltext\"><em>").append(Forum.date(last.time)).append("</em> <strong>")
                            .append(esc(last.author.name)).append("</strong></span></div></div>");
                }
            }
        } else {
            for (Post post : found) {
                String board = "<a href=\"" + link(post.topic.forum) + "\">" + esc(post.topic.forum.title) + "</a> / <a href=\"" + link(post) + "\">"
                        + esc(post.topic.title) + "</a>";
                String by = "<a href=\"" + link(post.author) + "\">" + esc(post.author.name) + "</a>";
                if (v1) {
                    out.append("<div class=\"post\">").append(text(post)).append("<div class=\"titlebg\">").append(board).append("<div align=\"right\">")
                            .append(Forum.date(post.time)).append("</div></div><div class=\"catbg\">by ").append(by).append("</div></div>");
                } else {
                    out.append("<div class=\"search_results_posts\"><div class=\"topic_details\"><h5>").append(board).append("</h5><span class=\"smalltext\">by <strong>")
                            .append(by).append("</strong> on <em>").append(Forum.date(post.time)).append("</em></span></div><div class=\"list_posts\">")
                            .append(text(post)).append("</div></div>");
                }
            }
        }
        ex.html(page(ex, "Search results", "", out.append(v1 && !complete ? "</table>" : "</div>").toString()));
    }
}
