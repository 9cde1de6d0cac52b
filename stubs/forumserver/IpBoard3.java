package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static forumserver.Exchange.esc;
import static forumserver.IpBoard2.forbidden;
import static forumserver.IpBoard2.hidden;
import static forumserver.IpBoard2.id;

/**
 * Stand-in IP.Board 3 forum (type 5): the pages and calls that the app's IP.Board 3 client and
 * parser read and make (showforum/showtopic/showuser, the core login, search and followed
 * content, the ajax fast reply and follow calls), in its markup, over the shared {@link Forum}.
 */
class IpBoard3 implements ForumServer.Engine {
    /** The form key the board gives guests, the login form's. */
    private static final String GUEST_KEY = Integer.toHexString("guest".hashCode());
    private final Forum forum;

    IpBoard3(Forum forum) {
        this.forum = forum;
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

    private static String member(Exchange ex, User u) {
        return "<a hovercard-ref=\"member\" class=\"url fn\" href=\"" + link(ex, u) + "\">" + esc(u.name) + "</a>";
    }

    private User user(Exchange ex) {
        User user = forum.session(ex.cookies.get("pass_hash"));
        return user != null && String.valueOf(user.id).equals(ex.cookies.get("member_id")) ? user : null;
    }

    private String authKey(Exchange ex) {
        // Keys here are the hex of a String.hashCode, of "guest" for guests and of the pass_hash
        // cookie for members. The board's form keys and md5check values are MD5 hex digests.
        return user(ex) == null ? GUEST_KEY : Integer.toHexString(ex.cookies.get("pass_hash").hashCode());
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String module = ex.param("module");
        if (!ex.path.isEmpty() && !ex.path.equals("index.php")) {
            ex.notFound();
        } else if (module.equals("global") && ex.param("section").equals("login")) {
            login(ex);
        } else if (module.equals("search")) {
            search(ex, ex.param("do"));
        } else if (module.equals("ajax") && ex.isPost()) {
            ajax(ex);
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
                + "<body id=\"ipboard_body\"><div id=\"content\">" + content + "</div></body></html>";
    }

    private String forumTable(Exchange ex, List<Section> sections) {
        StringBuilder out = new StringBuilder("<table class=\"ipb_table\">");
        for (Section s : sections) {
            Topic last = forum.lastTopic(s);
            out.append("<tr><td class=\"col_c_icon\"><img src=\"").append(ex.base).append("public/style_images/master/f_icon_read.png\"></td>")
                    .append("<td class=\"col_c_forum\"><h4><a href=\"").append(link(ex, s)).append("\">").append(esc(s.title)).append("</a></h4></td>")
                    .append("<td class=\"col_c_stats\"><ul><li>").append(forum.topicCount(s)).append(" topics</li><li>").append(forum.postCount(s))
                    .append(" posts</li></ul></td><td class=\"col_c_post\"><ul class=\"last_post\">");
            if (last != null) {
                out.append("<li><a href=\"").append(esc(link(ex, last))).append("&amp;view=getnewpost\" title=\"View new posts\">").append(esc(last.title))
                        .append("</a></li><li>By ").append(member(ex, last.last().author)).append("</li><li><a href=\"").append(esc(link(ex, last)))
                        .append("&amp;view=getlastpost\">").append(Forum.date(last.last().time)).append("</a></li>");
            }
            out.append("</ul></td></tr>");
        }
        return out.append("</table>").toString();
    }

    private String topicRow(Exchange ex, Topic topic) {
        Post last = topic.last();
        return "<tr><td class=\"col_f_icon\"><img src=\"" + ex.base + "public/style_images/master/t_read.png\"></td>"
                + "<td><h4><a class=\"topic_title\" href=\"" + link(ex, topic) + "\">" + esc(topic.title) + "</a></h4><span class=\"desc\">Started by "
                + member(ex, topic.author()) + "</span></td><td class=\"col_f_preview\"></td><td class=\"col_f_views\"><ul><li>" + (topic.posts.size() - 1)
                + " replies</li></ul></td><td class=\"col_f_post\"><ul class=\"last_post\"><li>" + member(ex, last.author) + "</li><li><a href=\""
                + esc(link(ex, topic)) + "&amp;view=getlastpost\">" + Forum.date(last.time) + "</a></li></ul></td></tr>";
    }

    /** A post as a topic shows it, or as a search hit (under its topic's title, with its forum). */
    private String postBlock(Exchange ex, Post post, boolean hit) {
        return "<div class=\"post_block\" id=\"post_id_" + post.id + "\"><a id=\"entry" + post.id + "\"></a><div class=\"post_wrap\"><h3 class=\"row2\">"
                + (hit ? "<a href=\"" + link(ex, post.topic) + "\">" + esc(post.topic.title) + "</a></h3>"
                : "<span class=\"author vcard\">" + member(ex, post.author) + "</span></h3><div class=\"author_info\"><ul class=\"basic_info\"><li class=\"avatar\">"
                + "<img class=\"photo\" src=\"" + ex.base + "uploads/av-" + post.author.id + ".png\"></li><li>Joined: " + post.author.joined + "</li></ul></div>")
                + "<div class=\"post_body\"><p class=\"posted_info\"><span class=\"post_id\"><a href=\"" + esc(IpBoard2.link(ex, post)) + "\">#" + post.number()
                + "</a></span> Posted <abbr class=\"published\">" + Forum.date(post.time) + "</abbr>"
                + (hit ? " in <a href=\"" + link(ex, post.topic.forum) + "\">" + esc(post.topic.forum.title) + "</a> by " + member(ex, post.author) : "")
                + "</p><div class=\"post entry-content\">" + esc(post.text) + "</div></div></div></div>";
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Section category : forum.categories()) {
            out.append("<div class=\"category_block block_wrap\"><h3 class=\"maintitle\"><a class=\"toggle right\" href=\"#\">Toggle</a> <a href=\"")
                    .append(link(ex, category)).append("\">").append(esc(category.title)).append("</a></h3>").append(forumTable(ex, category.children)).append("</div>");
        }
        ex.html(page("Stand-in forum", out.toString()));
    }

    private void forumView(Exchange ex, Section section) throws IOException {
        StringBuilder out = new StringBuilder();
        if (!section.children.isEmpty()) {
            out.append("<div class=\"category_block block_wrap\"><h3 class=\"maintitle\">Subforums</h3>").append(forumTable(ex, section.children)).append("</div>");
        }
        out.append("<h3 class=\"maintitle\">").append(esc(section.title)).append("</h3><table class=\"ipb_table topic_list\">");
        // Every topic of the section goes on this one page and no st offset is read. The board
        // pages a forum's topic list.
        for (Topic topic : forum.topicsOf(section)) out.append(topicRow(ex, topic));
        ex.html(page(section.title, out.append("</table>").toString()));
    }

    private void topic(Exchange ex, Topic topic) throws IOException {
        // Any "get" view goes to the last post here, so getnewpost acts like getlastpost. On the
        // board, getnewpost goes to the first unread post.
        if (ex.param("view").startsWith("get")) {
            ex.redirect(IpBoard2.link(ex, topic.last()));
            return;
        }
        int pages = topic.pages();
        int current = Math.min(id(ex, "st") / Forum.POSTS_PER_PAGE + 1, pages);
        StringBuilder out = new StringBuilder("<h1 class=\"ipsType_pagetitle\">" + esc(topic.title) + "</h1>");
        if (pages > 1) {
            out.append("<div class=\"topic_controls\"><ul class=\"pagination\"><li class=\"pagejump\"><script>ipb.global.registerPageJump('").append(topic.id)
                    .append("', { url: \"").append(link(ex, topic)).append("\", stKey: 'st', perPage: ").append(Forum.POSTS_PER_PAGE).append(", totalPages: ")
                    .append(pages).append(", anchor: '' });</script></li>");
            for (int p = 1; p <= pages; p++) {
                out.append(p == current ? "<li class=\"page active\">" + p + "</li>" : "<li class=\"page\"><a href=\"" + esc(link(ex, topic)) + "&amp;st="
                        + (p - 1) * Forum.POSTS_PER_PAGE + "\">" + p + "</a></li>");
            }
            out.append("</ul></div>");
        }
        for (Post post : topic.page(current)) out.append(postBlock(ex, post, false));
        if (user(ex) != null) {
            out.append("<form id=\"ips_fastReplyForm\" action=\"").append(ex.base).append("index.php\" method=\"post\">").append(hidden("app", "forums"))
                    .append(hidden("module", "post")).append(hidden("section", "post")).append(hidden("do", "reply_post_do")).append(hidden("f", topic.forum.id))
                    .append(hidden("t", topic.id)).append(hidden("auth_key", authKey(ex))).append("<textarea name=\"Post\"></textarea></form>");
        }
        ex.html(page(topic.title, out.toString()));
    }

    /** The ajax calls: follow (like) and unfollow a topic, and the fast reply. */
    private void ajax(Exchange ex) throws IOException {
        User user = user(ex);
        boolean like = ex.param("app").equals("core") && ex.param("section").equals("like") && ex.param("f_area").equals("topics");
        Topic topic = forum.topics.get(id(ex, like ? "f_relid" : "t"));
        if (user == null || topic == null || !ex.param(like ? "secure_key" : "md5check").equals(authKey(ex))) {
            forbidden(ex);
        } else if (like && ex.param("do").equals("save")) {
            user.subscriptions.add(topic.id);
            ex.json("{\"status\":\"ok\"}");
        } else if (like && ex.param("do").equals("unset")) {
            user.subscriptions.remove(topic.id);
            ex.json("{\"status\":\"ok\"}");
        } else if (ex.param("app").equals("forums") && ex.param("section").equals("topics") && ex.param("do").equals("reply")
                && !ex.param("Post").trim().isEmpty()) {
            ex.html(postBlock(ex, forum.addPost(topic, user, ex.param("Post")), false));
        } else {
            forbidden(ex);
        }
    }

    private void login(Exchange ex) throws IOException {
        String form = "<form id=\"login\" action=\"" + ex.base + "index.php?app=core&amp;module=global&amp;section=login&amp;do=process\" method=\"post\">"
                + hidden("auth_key", GUEST_KEY) + "<input type=\"text\" name=\"ips_username\"><input type=\"password\" name=\"ips_password\"></form>";
        if (!ex.param("do").equals("process")) {
            ex.html(page("Sign In", form));
            return;
        }
        String token = ex.isPost() && ex.param("auth_key").equals(GUEST_KEY) ? forum.login(ex.param("ips_username"), ex.param("ips_password")) : null;
        if (token == null) {
            ex.html(page("Sign In", "<p class=\"message error\">Username or password incorrect.</p>" + form));
            return;
        }
        User user = forum.session(token);
        ex.setCookie("member_id", String.valueOf(user.id));
        ex.setCookie("pass_hash", token);
        // This session_id is the hex of the token's String.hashCode, 8 characters at most. The
        // board's session ids are 32-character MD5 hex strings.
        ex.setCookie("session_id", Integer.toHexString(token.hashCode()));
        ex.html(page("Signed in", "<p class=\"message\">You are now signed in as " + esc(user.name) + "</p>"));
    }

    private void search(Exchange ex, String action) throws IOException {
        User member = forum.users.get(id(ex, "mid"));
        if (action.equals("search")) {
            results(ex, forum.search(ex.param("search_term")), !ex.param("search_app_filters[forums][noPreview]").equals("0"));
        } else if (action.equals("user_activity")) {
            results(ex, member == null ? new ArrayList<Post>() : forum.postsBy(member), ex.param("userMode").equals("title"));
        } else if (action.equals("followed")) {
            User user = user(ex);
            StringBuilder out = new StringBuilder("<h1 class=\"ipsType_pagetitle\">Followed content</h1><table class=\"ipb_table topic_list\">");
            if (user != null) {
                for (int id : user.subscriptions) out.append(topicRow(ex, forum.topics.get(id)));
            }
            ex.html(page("Followed content", out.append("</table>").toString()));
        } else {
            ex.notFound();
        }
    }

    /** Found posts: as a topic list, or with their text when the preview is asked for (noPreview=0). */
    private void results(Exchange ex, List<Post> posts, boolean topics) throws IOException {
        StringBuilder out = new StringBuilder("<h1 class=\"ipsType_pagetitle\">Search results</h1>");
        if (topics) {
            out.append("<table class=\"ipb_table topic_list\">");
            for (Topic topic : Forum.topicsOf(posts)) out.append(topicRow(ex, topic));
            out.append("</table>");
        } else {
            // Every hit is written out on one page here. The board pages its search results.
            for (Post post : posts) out.append(postBlock(ex, post, true));
        }
        ex.html(page("Search results", out.toString()));
    }

    private void profile(Exchange ex, User user) throws IOException {
        ex.html(page(user.name, "<div id=\"profile_background\"><div class=\"photo_holder\"><img id=\"profile_photo\" src=\"" + ex.base + "uploads/av-" + user.id
                + ".png\"></div><h1 class=\"nickname\">" + esc(user.name) + "</h1><ul class=\"ipsList_data\"><li><span class=\"row_title\">Joined</span> "
                + "<span class=\"row_data\">" + user.joined + "</span></li><li><span class=\"row_title\">Posts</span> <span class=\"row_data\">"
                + user.postCount(forum) + "</span></li></ul></div>"));
    }
}
