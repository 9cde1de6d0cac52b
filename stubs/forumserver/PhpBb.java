package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static forumserver.Exchange.esc;

/**
 * Stand-in phpBB forum, 3.1+ (type 7) or 3.0 (type 8): the pages and calls that the app's phpBB
 * client and parsers read and make, in phpBB's markup, over the shared {@link Forum}. The two
 * versions differ in their detection element and their pagination.
 */
class PhpBb implements ForumServer.Engine {
    private final Forum forum;
    private final boolean v31;

    PhpBb(Forum forum, boolean v31) {
        this.forum = forum;
        this.v31 = v31;
    }

    private String sid(Exchange ex) {
        return ex.cookies.get("phpbb3_sid");
    }

    private User user(Exchange ex) {
        return forum.session(sid(ex));
    }

    /** A form key or link hash: bound to the session, the form (or link) and its creation time. */
    private String key(Exchange ex, String name, long time) {
        // Form keys and link hashes here are the hex of a Java string hashCode over time, name and
        // session id. In phpBB both come from SHA-1 over the user's form salt: a link hash takes
        // no time, and a form key also takes the creation time and the form name. Links call this
        // with time 0.
        return Integer.toHexString((time + name + sid(ex)).hashCode());
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path.replaceAll("^/+", "");
        if (path.isEmpty() || path.equals("index.php")) {
            index(ex);
        } else if (path.equals("viewforum.php") && forum.sections.containsKey(ex.intParam("f", 0))) {
            forumView(ex, forum.sections.get(ex.intParam("f", 0)));
        } else if (path.equals("viewtopic.php") && forum.posts.containsKey(ex.intParam("p", 0))) {
            Post post = forum.posts.get(ex.intParam("p", 0));
            topic(ex, post.topic, post.topic.pageOf(post));
        } else if (path.equals("viewtopic.php") && forum.topics.containsKey(ex.intParam("t", 0))) {
            Topic topic = forum.topics.get(ex.intParam("t", 0));
            if (ex.param("bookmark").equals("1")) {
                bookmark(ex, topic);
            } else {
                topic(ex, topic, ex.intParam("start", 0) / Forum.POSTS_PER_PAGE + 1);
            }
        } else if (path.equals("memberlist.php") && forum.users.containsKey(ex.intParam("u", 0))) {
            profile(ex, forum.users.get(ex.intParam("u", 0)));
        } else if (path.equals("ucp.php") && ex.param("mode").equals("login")) {
            login(ex);
        } else if (path.equals("ucp.php") && ex.param("mode").equals("bookmarks")) {
            bookmarks(ex);
        } else if (path.equals("search.php")) {
            search(ex);
        } else if (path.equals("posting.php") && ex.param("mode").equals("reply") && forum.topics.containsKey(ex.intParam("t", 0))) {
            posting(ex, forum.topics.get(ex.intParam("t", 0)));
        } else {
            // Any path or mode not matched above gets a not-found reply in this stub. That
            // includes ucp.php?mode=logout, which the navbar offers, whereas phpBB handles that
            // link and ends the session.
            ex.notFound();
        }
    }

    private String page(User user, String sid, String section, String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body id=\"phpbb\" class=\"section-" + section + "\"><div class=\"navbar\">"
                + (user == null ? "" : "<a href=\"./ucp.php?mode=logout&amp;sid=" + sid + "\" accesskey=\"x\">Logout [ " + esc(user.name) + " ]</a>")
                + "</div><div id=\"page-body\">" + content + "</div>"
                + (v31 ? "<div id=\"phpbb_confirm\" class=\"phpbb_alert\"></div>" : "") + "</body></html>";
    }

    private String page(Exchange ex, String section, String title, String content) {
        return page(user(ex), sid(ex), section, title, content);
    }

    private static String link(Section s) {
        return "./viewforum.php?f=" + s.id;
    }

    private static String link(Topic t) {
        return "./viewtopic.php?f=" + t.forum.id + "&amp;t=" + t.id;
    }

    private static String link(Post p) {
        return "./viewtopic.php?p=" + p.id + "#p" + p.id;
    }

    private static String link(User u) {
        return "./memberlist.php?mode=viewprofile&amp;u=" + u.id;
    }

    private String forumRows(List<Section> forums) {
        StringBuilder out = new StringBuilder("<ul class=\"topiclist forums\">");
        for (Section s : forums) {
            Topic last = forum.lastTopic(s);
            out.append("<li class=\"row\"><dl><dt><a class=\"forumtitle\" href=\"").append(link(s)).append("\">").append(esc(s.title))
                    .append("</a></dt><dd class=\"topics\">").append(forum.topicCount(s)).append("</dd><dd class=\"lastpost\"><span>");
            if (last != null) {
                out.append("<a class=\"lastsubject\" href=\"").append(link(last.last())).append("\">").append(esc(last.title)).append("</a> <a href=\"")
                        .append(link(last.last())).append("\"><img alt=\"View the latest post\"></a> ").append(Forum.date(last.last().time));
            }
            out.append("</span></dd></dl></li>");
        }
        return out.append("</ul>").toString();
    }

    private String topicRows(String cssClass, List<Topic> topics) {
        StringBuilder out = new StringBuilder("<ul class=\"topiclist " + cssClass + "\">");
        for (Topic t : topics) {
            Post last = t.last();
            out.append("<li class=\"row\"><dl><dt><a class=\"topictitle\" href=\"").append(link(t)).append("\">").append(esc(t.title))
                    .append("</a><br>by <a href=\"").append(link(t.author())).append("\">").append(esc(t.author().name)).append("</a></dt>")
                    .append("<dd class=\"posts\">").append(t.posts.size() - 1).append(" <dfn>Replies</dfn></dd><dd class=\"lastpost\"><span><dfn>Last post </dfn>by <a href=\"")
                    .append(link(last.author)).append("\">").append(esc(last.author.name)).append("</a> <a href=\"").append(link(last))
                    .append("\"><img alt=\"View the latest post\"></a><br>").append(Forum.date(last.time)).append("</span></dd></dl></li>");
        }
        return out.append("</ul>").toString();
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Section category : forum.categories()) {
            out.append("<div class=\"forabg\"><ul class=\"topiclist\"><li class=\"header\"><dl><dt>").append(esc(category.title))
                    .append("</dt></dl></li></ul>").append(forumRows(category.children)).append("</div>");
        }
        if (user(ex) == null) {
            out.append("<form method=\"post\" action=\"./ucp.php?mode=login\"><input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">")
                    .append("<input type=\"hidden\" name=\"sid\" value=\"").append(Integer.toHexString(ex.hashCode()))
                    .append("\"><input type=\"submit\" name=\"login\" value=\"Login\"></form>");
        }
        ex.html(page(ex, "index", "Stand-in forum - Index page", out.toString()));
    }

    private void forumView(Exchange ex, Section section) throws IOException {
        String content = "<h2>" + esc(section.title) + "</h2>"
                + (section.children.isEmpty() ? "" : "<div class=\"forabg\">" + forumRows(section.children) + "</div>")
                + "<div class=\"forumbg\">" + topicRows("topics", forum.topicsOf(section)) + "</div>";
        ex.html(page(ex, "viewforum", section.title, content));
    }

    /** The page links as each version writes them; the 3.0 ones read the page size and base address from the header script. */
    private String pagination(String base, int page, int pages, int count) {
        if (pages < 2) return "";
        StringBuilder out = new StringBuilder();
        if (v31) {
            out.append("<div class=\"pagination\">").append(count).append(" posts <ul>");
            for (int i = 1; i <= pages; i++) {
                out.append(i == page ? "<li class=\"active\"><span>" + i + "</span></li>"
                        : "<li><a href=\"" + base + (i == 1 ? "" : "&amp;start=" + (i - 1) * Forum.POSTS_PER_PAGE) + "\">" + i + "</a></li>");
            }
            return out.append("</ul></div>").toString();
        }
        out.append("<script type=\"text/javascript\">\n// <![CDATA[\n\tvar on_page = '").append(page).append("';\n\tvar per_page = '")
                .append(Forum.POSTS_PER_PAGE).append("';\n\tvar base_url = '").append(base).append("';\n\tvar style_cookie = 'phpBBstyle';\n// ]]>\n</script>")
                .append("<div class=\"pagination\">").append(count).append(" posts &bull; <a href=\"#\" onclick=\"jumpto(); return false;\">Page <strong>")
                .append(page).append("</strong> of <strong>").append(pages).append("</strong></a> &bull; <span>");
        for (int i = 1; i <= pages; i++) {
            out.append(i > 1 ? "<span class=\"page-sep\">, </span>" : "").append(i == page ? "<strong>" + i + "</strong>"
                    : "<a href=\"" + base + (i == 1 ? "" : "&amp;start=" + (i - 1) * Forum.POSTS_PER_PAGE) + "\">" + i + "</a>");
        }
        return out.append("</span></div>").toString();
    }

    private void topic(Exchange ex, Topic topic, int page) throws IOException {
        User user = user(ex);
        page = Math.max(1, Math.min(page, topic.pages()));
        StringBuilder out = new StringBuilder("<h2>" + esc(topic.title) + "</h2>");
        if (user != null) {
            out.append("<a class=\"reply-icon\" href=\"./posting.php?mode=reply&amp;f=").append(topic.forum.id).append("&amp;t=").append(topic.id)
                    .append("\">Post a reply</a><ul><li class=\"icon-bookmark\"><a href=\"").append(link(topic)).append("&amp;bookmark=1&amp;hash=")
                    .append(key(ex, "topic_" + topic.id, 0)).append("\">").append(user.subscriptions.contains(topic.id) ? "Remove from bookmarks" : "Bookmark topic")
                    .append("</a></li></ul>");
        }
        out.append(pagination(link(topic), page, topic.pages(), topic.posts.size()));
        for (Post post : topic.page(page)) {
            out.append("<div id=\"p").append(post.id).append("\" class=\"post\"><div class=\"postbody\"><h3><a href=\"#p").append(post.id).append("\">")
                    .append(post.number() > 1 ? "Re: " : "").append(esc(topic.title)).append("</a></h3><p class=\"author\">by <strong><a href=\"")
                    .append(link(post.author)).append("\">").append(esc(post.author.name)).append("</a></strong> &raquo; ").append(Forum.date(post.time))
                    .append("</p><div class=\"content\">").append(esc(post.text)).append("</div></div><dl class=\"postprofile\"><dt><a href=\"")
                    .append(link(post.author)).append("\">").append(esc(post.author.name)).append("</a></dt><dd><strong>Joined:</strong> ")
                    .append(post.author.joined).append("</dd></dl></div>");
        }
        ex.html(page(ex, "viewtopic", topic.title, out.toString()));
    }

    private void message(Exchange ex, String text) throws IOException {
        ex.html(page(ex, "message", "Information", "<div class=\"panel\"><h2>Information</h2><p>" + esc(text) + "</p></div>"));
    }

    private void bookmark(Exchange ex, Topic topic) throws IOException {
        User user = user(ex);
        if (user == null || !ex.param("hash").equals(key(ex, "topic_" + topic.id, 0))) {
            message(ex, "Invalid link.");
        } else if (user.subscriptions.remove(topic.id)) {
            message(ex, "Bookmark removed successfully.");
        } else {
            user.subscriptions.add(topic.id);
            message(ex, "Bookmark added successfully.");
        }
    }

    private void bookmarks(Exchange ex) throws IOException {
        User user = user(ex);
        List<Topic> topics = new ArrayList<>();
        if (user != null) {
            for (int id : user.subscriptions) topics.add(forum.topics.get(id));
        }
        ex.html(page(ex, "ucp", "User Control Panel - Bookmarks", "<h2>Bookmarks</h2>" + topicRows("cplist", topics)));
    }

    private void posting(Exchange ex, Topic topic) throws IOException {
        User user = user(ex);
        if (user == null) {
            message(ex, "You need to login in order to reply to topics within this forum.");
        } else if (ex.isPost() && !ex.param("post").isEmpty()) {
            long created = ex.intParam("creation_time", 0);
            long age = System.currentTimeMillis() / 1000 - created;
            // The stub fixes the token lifetime at 7200 seconds and rejects forms younger than one
            // second. phpBB takes both limits from board settings.
            if (age < 1 || age > 7200 || !ex.param("form_token").equals(key(ex, "posting", created))) {
                message(ex, "The submitted form was invalid. Try submitting again.");
            } else if (ex.intParam("topic_cur_post_id", 0) != topic.last().id) {
                message(ex, "At least one new post has been made to this topic.");
            } else if (ex.param("message").trim().isEmpty()) {
                message(ex, "You must specify a message when posting.");
            } else {
                forum.addPost(topic, user, ex.param("message"));
                message(ex, "This message has been posted successfully.");
            }
        } else {
            long now = System.currentTimeMillis() / 1000;
            ex.html(page(ex, "posting", "Post a reply", "<form id=\"postform\" method=\"post\" enctype=\"multipart/form-data\" action=\"./posting.php?mode=reply&amp;f="
                    + topic.forum.id + "&amp;t=" + topic.id + "\"><input type=\"text\" name=\"subject\" value=\"Re: " + esc(topic.title) + "\">"
                    + "<textarea name=\"message\"></textarea><input type=\"hidden\" name=\"topic_cur_post_id\" value=\"" + topic.last().id + "\">"
                    + "<input type=\"hidden\" name=\"lastclick\" value=\"" + now + "\"><input type=\"hidden\" name=\"creation_time\" value=\"" + now + "\">"
                    + "<input type=\"hidden\" name=\"form_token\" value=\"" + key(ex, "posting", now) + "\"><input type=\"submit\" name=\"post\" value=\"Submit\"></form>"));
        }
    }

    private void profile(Exchange ex, User user) throws IOException {
        ex.html(page(ex, "memberlist", "Viewing profile - " + user.name, "<form id=\"viewprofile\"><dl class=\"left-box details profile-details\">"
                + "<dt>Username:</dt><dd><span>" + esc(user.name) + "</span></dd><dt>Joined:</dt><dd>" + user.joined + "</dd>"
                + "<dt>Total posts:</dt><dd>" + user.postCount(forum) + " | <a href=\"./search.php?author_id=" + user.id + "&amp;sr=posts\">Search user's posts</a></dd></dl></form>"));
    }

    private void search(Exchange ex) throws IOException {
        List<Post> found = new ArrayList<>();
        if (ex.params.containsKey("author_id")) {
            for (Post post : forum.posts.values()) {
                if (post.author.id == ex.intParam("author_id", 0)) found.add(0, post);
            }
        } else if (!ex.param("keywords").trim().isEmpty()) {
            found = forum.search(ex.param("keywords"));
        }
        StringBuilder out = new StringBuilder("<h2>Search found " + found.size() + " matches</h2>");
        if (found.isEmpty()) {
            out.append("<div class=\"panel\"><strong>No suitable matches were found.</strong></div>");
        } else if (ex.param("sr").equals("topics")) {
            out.append("<div class=\"forumbg\">").append(topicRows("topics", Forum.topicsOf(found))).append("</div>");
        } else {
            for (Post post : found) {
                out.append("<div class=\"search post\"><dl class=\"postprofile\"><dt class=\"author\">by <a href=\"").append(link(post.author)).append("\">")
                        .append(esc(post.author.name)).append("</a></dt><dd class=\"search-result-date\">").append(Forum.date(post.time))
                        .append("</dd><dd>Forum: <a href=\"").append(link(post.topic.forum)).append("\">").append(esc(post.topic.forum.title))
                        .append("</a></dd><dd>Topic: <a href=\"").append(link(post.topic)).append("\">").append(esc(post.topic.title)).append("</a></dd></dl>")
                        .append("<div class=\"postbody\"><h3><a href=\"").append(link(post)).append("\">").append(esc(post.topic.title)).append("</a></h3>")
                        .append("<div class=\"content\">").append(esc(post.text)).append("</div></div><ul class=\"searchresults\"><li><a href=\"")
                        .append(link(post)).append("\">Jump to post</a></li></ul></div>");
            }
        }
        ex.html(page(ex, "search", "Search", out.toString()));
    }

    private void login(Exchange ex) throws IOException {
        String sid = ex.isPost() && ex.params.containsKey("login") ? forum.login(ex.param("username"), ex.param("password")) : null;
        if (sid != null) {
            User user = forum.session(sid);
            ex.setCookie("phpbb3_u", String.valueOf(user.id));
            ex.setCookie("phpbb3_sid", sid);
            ex.html(page(user, sid, "ucp", "Login", "<div class=\"panel\"><p>You have been successfully logged in.</p></div>"));
            return;
        }
        // Every failed login shows the incorrect-password error here, even for an unknown
        // username, where phpBB reports an incorrect username instead.
        ex.html(page(ex, "ucp", "Login", (ex.params.containsKey("login") ? "<div class=\"error\">You have specified an incorrect password.</div>" : "")
                + "<form id=\"login\" method=\"post\" action=\"./ucp.php?mode=login\"><input type=\"text\" name=\"username\">"
                + "<input type=\"password\" name=\"password\"><input type=\"submit\" name=\"login\" value=\"Login\"></form>"));
    }
}
