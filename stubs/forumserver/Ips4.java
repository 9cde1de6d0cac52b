/*
 * Serves forum pages in one community's markup from the shared Forum: handle takes the route that
 * index.php carries in its query (such as "/forum/12-news/"), picks a view from it, and page wraps
 * every view, adding the sign-in form for guests. A member's session is the ips4_pass_hash cookie,
 * accepted only when ips4_member_id names the same user; a guest gets an ips4_session cookie the
 * first time a key is needed. CSRF keys are hex hash codes of the session string, and upload keys
 * hash the CSRF key with an editor name. A reply therefore needs two steps: the client first
 * fetches the uploader with a matching csrfKey, then posts both keys back. Following, unfollowing,
 * replying and signing in change the shared Forum or set cookies.
 */
package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static forumserver.Exchange.esc;
import static forumserver.IpBoard2.forbidden;
import static forumserver.IpBoard2.hidden;

/**
 * Stand-in IPS 4 community (type 6): the pages and calls that the app's IPS 4 client and parser
 * read and make (index.php?/forum/, /topic/, /profile/, /login/, /search/, /followed/, the follow
 * form, the reply form and its uploader), in its markup, over the shared {@link Forum}.
 */
class Ips4 implements ForumServer.Engine {
    private static final Pattern ROUTE = Pattern.compile("^/(forum|topic|profile)/(\\d+)-[^/]*/$");
    private final Forum forum;

    Ips4(Forum forum) {
        this.forum = forum;
    }

    private static String slug(String title, int id) {
        return id + "-" + title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String link(Exchange ex, Section s) {
        return ex.base + "index.php?/forum/" + slug(s.title, s.id) + "/";
    }

    private static String link(Exchange ex, Topic t) {
        return ex.base + "index.php?/topic/" + slug(t.title, t.id) + "/";
    }

    private static String link(Exchange ex, User u) {
        return ex.base + "index.php?/profile/" + slug(u.name, u.id) + "/";
    }

    private static String link(Exchange ex, Post p) {
        return link(ex, p.topic) + "&do=findComment&comment=" + p.id;
    }

    private static String follow(Exchange ex, Topic t, String action) {
        return ex.base + "index.php?app=core&module=system&controller=notifications&do=" + action + "&follow_app=forums&follow_area=topic&follow_id=" + t.id;
    }

    private static String avatar(Exchange ex, User u) {
        return "<img src=\"" + ex.base + "uploads/av-" + u.id + ".png\">";
    }

    /** The route: the query up to its first '&' and any '?' the app appends ("/topic/1-x/?&page=2"). */
    private static String route(Exchange ex) {
        String route = ex.query.split("&", 2)[0];
        return route.startsWith("/") ? route.replaceFirst("\\?.*$", "") : "";
    }

    /** A parameter, also one the app puts after a second '?' ("/topic/1-x/?csrfKey=..."). */
    private static String param(Exchange ex, String name) {
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(ex.query);
        return ex.param(name).isEmpty() && m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : ex.param(name);
    }

    private User user(Exchange ex) {
        User user = forum.session(ex.cookies.get("ips4_pass_hash"));
        return user != null && String.valueOf(user.id).equals(ex.cookies.get("ips4_member_id")) ? user : null;
    }

    /** The CSRF key of the member's session, or of the guest's (a new one when the request has none). */
    private String csrfKey(Exchange ex) {
        String session = user(ex) != null ? ex.cookies.get("ips4_pass_hash") : ex.cookies.get("ips4_session");
        if (session == null || session.isEmpty()) {
            session = UUID.randomUUID().toString().replace("-", "");
            ex.setCookie("ips4_session", session);
            ex.cookies.put("ips4_session", session);
        }
        return Integer.toHexString(session.hashCode());
    }

    private String uploadKey(Exchange ex, String editor) {
        return Integer.toHexString((csrfKey(ex) + editor).hashCode());
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String route = route(ex);
        Matcher m = ROUTE.matcher(route);
        int id = m.matches() ? Integer.parseInt(m.group(2)) : 0;
        if (!ex.path.isEmpty() && !ex.path.equals("index.php")) {
            ex.notFound();
        } else if (ex.param("controller").equals("notifications")) {
            follow(ex, forum.topics.get(ex.intParam("follow_id", 0)));
        } else if (route.equals("/login/") && ex.isPost()) {
            login(ex);
        } else if (route.equals("/search/")) {
            search(ex);
        } else if (route.equals("/followed/")) {
            User user = user(ex);
            StringBuilder out = new StringBuilder("<h1>Followed content</h1><div class=\"cFollowedContent\"><ol class=\"ipsDataList\">");
            if (user != null) {
                for (int topic : user.subscriptions) out.append(topicItem(ex, forum.topics.get(topic)));
            }
            ex.html(page(ex, "Followed content", out.append("</ol></div>").toString()));
        } else if (route.isEmpty()) {
            index(ex);
        } else if (!m.matches()) {
            ex.notFound();
        } else if (m.group(1).equals("forum") && forum.sections.containsKey(id)) {
            forumView(ex, forum.sections.get(id));
        } else if (m.group(1).equals("profile") && forum.users.containsKey(id)) {
            profile(ex, forum.users.get(id));
        } else if (m.group(1).equals("topic") && forum.topics.containsKey(id)) {
            topic(ex, forum.topics.get(id));
        } else {
            ex.notFound();
        }
    }

    /** A page; a guest's has the sign-in form (with its CSRF key) in the header. */
    private String page(Exchange ex, String title, String content) {
        String login = user(ex) != null ? "" : "<form class=\"ipsForm\" action=\"" + ex.base + "index.php?/login/\" method=\"post\">"
                + hidden("csrfKey", csrfKey(ex)) + hidden("login__standard_submitted", 1) + "<input type=\"text\" name=\"auth\"><input type=\"password\" name=\"password\"></form>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body id=\"ipsLayout_body\">"
                + "<header id=\"ipsLayout_header\">" + login + "</header><main id=\"ipsLayout_mainArea\">" + content + "</main></body></html>";
    }

    private String forumList(Exchange ex, List<Section> sections) {
        StringBuilder out = new StringBuilder("<ol class=\"ipsDataList cForumList\">");
        for (Section s : sections) {
            Topic last = forum.lastTopic(s);
            out.append("<li class=\"ipsDataItem\"><div class=\"ipsDataItem_main\"><h4 class=\"ipsDataItem_title\"><a href=\"").append(link(ex, s)).append("\">")
                    .append(esc(s.title)).append("</a></h4></div><dl class=\"ipsDataItem_stats\"><dt>").append(forum.postCount(s))
                    .append("</dt><dd>posts</dd></dl><ul class=\"ipsDataItem_lastPoster\">");
            if (last != null) {
                Post post = last.last();
                out.append("<li>").append(avatar(ex, post.author)).append("</li><li><a href=\"").append(link(ex, last)).append("\">").append(esc(last.title))
                        .append("</a></li><li>By ").append(esc(post.author.name)).append("</li><li><a href=\"").append(esc(link(ex, post))).append("\"><time>")
                        .append(Forum.date(post.time)).append("</time></a></li>");
            }
            out.append("</ul></li>");
        }
        return out.append("</ol>").toString();
    }

    private String topicItem(Exchange ex, Topic topic) {
        Post last = topic.last();
        return "<li class=\"ipsDataItem\"><div class=\"ipsDataItem_main\"><h4 class=\"ipsDataItem_title\"><span class=\"ipsType_break\"><a href=\"" + link(ex, topic)
                + "\">" + esc(topic.title) + "</a></span></h4><div class=\"ipsDataItem_meta\"><span class=\"ipsType_break\">By " + esc(topic.author().name)
                + "</span></div></div><ul class=\"ipsDataItem_stats\"><li>" + (topic.posts.size() - 1) + " replies</li></ul><ul class=\"ipsDataItem_lastPoster\"><li>"
                + avatar(ex, last.author) + "</li><li>" + esc(last.author.name) + "</li><li><a href=\"" + esc(link(ex, last)) + "\"><time>" + Forum.date(last.time)
                + "</time></a></li></ul></li>";
    }

    /** A search hit: a found topic (its last post's address, its replies) or a found post (with its text). */
    private String streamItem(Exchange ex, Post post, boolean topic) {
        User who = topic ? post.topic.author() : post.author;
        return "<li class=\"ipsStreamItem\"><span class=\"ipsUserPhoto\">" + avatar(ex, who) + "</span><h2 class=\"ipsStreamItem_title\"><span class=\"ipsContained\">"
                + "<a href=\"" + esc(link(ex, post)) + "\">" + esc(post.topic.title) + "</a></span></h2><p class=\"ipsStreamItem_status\">" + esc(who.name)
                + (post.number() == 1 ? " started a topic in " : " replied to a topic in ") + "<a href=\"" + link(ex, post.topic.forum) + "\">" + esc(post.topic.forum.title) + "</a></p>"
                + (topic ? "" : "<div class=\"ipsType_richText\">" + esc(post.text) + "</div>") + "<ul class=\"ipsStreamItem_meta\"><li><time>" + Forum.date(post.time)
                + "</time></li>" + (topic ? "<li><i class=\"fa fa-comment\"></i> " + (post.topic.posts.size() - 1) + " replies</li>" : "") + "</ul></li>";
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder();
        for (Section category : forum.categories()) {
            out.append("<section class=\"cForumRow\" data-categoryid=\"").append(category.id).append("\"><h2 class=\"cForumTitle\"><a href=\"").append(link(ex, category))
                    .append("\">").append(esc(category.title)).append("</a></h2>").append(forumList(ex, category.children)).append("</section>");
        }
        ex.html(page(ex, "Stand-in community", out.toString()));
    }

    private void forumView(Exchange ex, Section section) throws IOException {
        StringBuilder out = new StringBuilder("<h1 class=\"ipsType_pageTitle\">" + esc(section.title) + "</h1>");
        if (!section.children.isEmpty()) out.append(forumList(ex, section.children));
        out.append("<ol class=\"ipsDataList cTopicList\">");
        for (Topic topic : forum.topicsOf(section)) out.append(topicItem(ex, topic));
        ex.html(page(ex, section.title, out.append("</ol>").toString()));
    }

    private void topic(Exchange ex, Topic topic) throws IOException {
        String editor = "topic_comment_" + topic.id;
        String action = ex.param("do");
        if (ex.isPost()) {
            String text = ex.param(editor).replaceAll("<[^>]*>", "").trim();
            if (user(ex) == null || !ex.param("csrfKey").equals(csrfKey(ex)) || !ex.param(editor + "_upload").equals(uploadKey(ex, editor)) || text.isEmpty()) {
                forbidden(ex);
            } else {
                ex.redirect(link(ex, forum.addPost(topic, user(ex), text)));
            }
            return;
        } else if (!ex.param("getUploader").isEmpty()) {
            if (param(ex, "csrfKey").equals(csrfKey(ex))) {
                ex.html("<input type=\"hidden\" name=\"" + esc(ex.param("getUploader")) + "_upload\" value=\"" + uploadKey(ex, ex.param("getUploader")) + "\">");
            } else {
                forbidden(ex);
            }
            return;
        } else if (action.equals("findComment") || action.equals("getLastComment") || action.equals("getNewComment")) {
            Post post = forum.posts.get(ex.intParam("comment", 0));
            post = post == null || post.topic != topic ? topic.last() : post;
            ex.redirect(link(ex, topic) + "&page=" + topic.pageOf(post) + "#comment-" + post.id);
            return;
        }
        int pages = topic.pages();
        int current = Math.max(1, Math.min(ex.intParam("page", 1), pages));
        StringBuilder out = new StringBuilder("<h1 class=\"ipsType_pageTitle\">" + esc(topic.title) + "</h1><div class=\"ipsFollow\"><a href=\""
                + esc(follow(ex, topic, "follow")) + "\">Follow</a></div>");
        if (pages > 1) {
            out.append("<div class=\"ipsPagination\" data-pages=\"").append(pages).append("\"><ul>");
            for (int p = 1; p <= pages; p++) {
                out.append("<li class=\"ipsPagination_page").append(p == current ? " ipsPagination_active" : "").append("\"><a href=\"").append(esc(link(ex, topic)))
                        .append("&amp;page=").append(p).append("\">").append(p).append("</a></li>");
            }
            out.append("</ul><form action=\"").append(link(ex, topic)).append("\" method=\"get\"><input type=\"number\" name=\"page\"></form></div>");
        }
        out.append("<div class=\"cTopic\">");
        for (Post post : topic.page(current)) {
            out.append("<article class=\"cPost\" id=\"elComment_").append(post.id).append("\"><aside><h3 class=\"cAuthorPane_author\"><strong><a href=\"")
                    .append(link(ex, post.author)).append("\">").append(esc(post.author.name)).append("</a></strong></h3><div class=\"cAuthorPane_photo\"><a href=\"")
                    .append(link(ex, post.author)).append("\">").append(avatar(ex, post.author)).append("</a></div><ul class=\"cAuthorPane_info\"><li class=\"ipsType_light\">Joined ")
                    .append(post.author.joined).append("</li></ul></aside><div class=\"cPost_contentWrap\"><time>").append(Forum.date(post.time))
                    .append("</time><div data-role=\"commentContent\"><p>").append(esc(post.text)).append("</p></div></div></article>");
        }
        out.append("</div>");
        if (user(ex) != null) {
            out.append("<form class=\"ipsForm\" action=\"").append(link(ex, topic)).append("\" method=\"post\">").append(hidden("csrfKey", csrfKey(ex)))
                    .append(hidden("plupload", uploadKey(ex, "plupload"))).append(hidden("MAX_FILE_SIZE", 2097152)).append(hidden("commentform_" + topic.id + "_submitted", 1))
                    .append("<textarea class=\"ipsHide\" name=\"").append(editor).append("\"></textarea></form>");
        }
        ex.html(page(ex, topic.title, out.toString()));
    }

    /** The follow form (with an Unfollow link while followed), its submission, and the Unfollow link. */
    private void follow(Exchange ex, Topic topic) throws IOException {
        User user = user(ex);
        String action = ex.param("do");
        if (user == null || topic == null) {
            forbidden(ex);
        } else if (action.equals("follow") && !ex.isPost()) {
            ex.html(page(ex, "Follow " + topic.title, "<form class=\"ipsForm\" action=\"" + esc(follow(ex, topic, "follow")) + "\" method=\"post\">"
                    + hidden("follow_submitted", 1) + hidden("csrfKey", csrfKey(ex)) + "<input type=\"radio\" name=\"follow_type\" value=\"none\"></form>"
                    + (user.subscriptions.contains(topic.id) ? "<div class=\"ipsAreaBackground\"><a href=\"" + esc(follow(ex, topic, "unfollow"))
                    + "&amp;csrfKey=" + csrfKey(ex) + "\">Unfollow</a></div>" : "")));
        } else if (!ex.param("csrfKey").equals(csrfKey(ex))) {
            forbidden(ex);
        } else if (action.equals("follow") && ex.param("follow_submitted").equals("1")) {
            user.subscriptions.add(topic.id);
            ex.redirect(link(ex, topic));
        } else if (action.equals("unfollow")) {
            user.subscriptions.remove(topic.id);
            ex.redirect(link(ex, topic));
        } else {
            forbidden(ex);
        }
    }

    private void login(Exchange ex) throws IOException {
        String token = ex.param("csrfKey").equals(csrfKey(ex)) && ex.param("login__standard_submitted").equals("1")
                ? forum.login(ex.param("auth"), ex.param("password")) : null;
        if (token == null) {
            ex.html(page(ex, "Sign In", "<p class=\"ipsMessage ipsMessage_error\">The password you entered is incorrect.</p>"));
            return;
        }
        User user = forum.session(token);
        ex.setCookie("ips4_member_id", String.valueOf(user.id));
        ex.setCookie("ips4_pass_hash", token);
        ex.html(page(ex, "Signed in", "<p class=\"ipsMessage\">Welcome back, " + esc(user.name) + "</p>"));
    }

    /** Search results; a search in titles lists topics and carries #elSearch, by which the app tells them from posts. */
    private void search(Exchange ex) throws IOException {
        boolean titles = ex.param("search_in").equals("titles");
        List<Post> found = forum.search(ex.param("q"));
        StringBuilder out = new StringBuilder(titles ? "<div id=\"elSearch\"><h1>Topics matching " + esc(ex.param("q")) + "</h1></div>" : "");
        out.append("<div id=\"elSearch_main\"><ol class=\"ipsStream\">");
        if (titles) {
            for (Topic topic : Forum.topicsOf(found)) out.append(streamItem(ex, topic.last(), true));
        } else {
            for (Post post : found) out.append(streamItem(ex, post, false));
        }
        ex.html(page(ex, "Search", out.append("</ol></div>").toString()));
    }

    private void profile(Exchange ex, User user) throws IOException {
        ex.html(page(ex, user.name, "<div class=\"cProfileHeader_name\"><h1>" + esc(user.name) + "</h1></div><div id=\"elProfilePhoto\">" + avatar(ex, user)
                + "</div><div id=\"elProfileStats\"><ul class=\"ipsList_inline\"><li>Posts " + user.postCount(forum) + "</li><li>Joined " + user.joined + "</li></ul></div>"));
    }
}
