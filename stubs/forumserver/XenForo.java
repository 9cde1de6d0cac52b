/*
 * Serves forum pages and the login, search, watch and reply endpoints as HTML and JSON over the
 * shared Forum. handle sends each request path to one renderer, and the signed-in user is read
 * from the xf_user cookie. Every page embeds a token derived from that cookie, and reply, watch
 * and search check it before changing or saving anything.
 */
package forumserver;

import forumserver.Forum.Post;
import forumserver.Forum.Section;
import forumserver.Forum.Topic;
import forumserver.Forum.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static forumserver.Exchange.esc;

/**
 * Stand-in XenForo 1 forum (type 3): the pages and calls that the app's XenForo client and parser
 * read and make, in XenForo's markup, over the shared {@link Forum}.
 */
class XenForo implements ForumServer.Engine {
    private static final Pattern ID = Pattern.compile("^(forums|threads|members)/[^/]*?\\.(\\d+)/(.*)$");
    private final Forum forum;

    XenForo(Forum forum) {
        this.forum = forum;
    }

    static String slug(String title, int id) {
        return title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "") + "." + id;
    }

    static String link(Section s) {
        return "forums/" + slug(s.title, s.id) + "/";
    }

    static String link(Topic t) {
        return "threads/" + slug(t.title, t.id) + "/";
    }

    static String link(User u) {
        return "members/" + slug(u.name, u.id) + "/";
    }

    static String link(Post p) {
        return link(p.topic) + "page-" + p.topic.pageOf(p) + "#post-" + p.id;
    }

    private User user(Exchange ex) {
        return forum.session(ex.cookies.get("xf_user"));
    }

    private String token(Exchange ex) {
        User user = user(ex);
        // The token is only the user id and the hash of the session cookie, so it stays the same
        // for the whole session; real XenForo 1 tokens also carry a timestamp and a hash, so they
        // expire.
        return user == null ? "" : user.id + "," + ex.cookies.get("xf_user").hashCode();
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path;
        Matcher m = ID.matcher(path);
        if (path.isEmpty() || path.equals("index.php")) {
            index(ex);
        } else if (path.equals("login/login")) {
            login(ex);
        } else if (path.matches("attachments/[^/]*\\.\\d+/")) {
            // an attached file, shown to members only: the attachment id is its post's
            Post post = forum.posts.get(Integer.parseInt(path.replaceAll("\\D", "")));
            if (post == null || post.attachment == null) ex.notFound();
            else if (user(ex) == null) ex.send(403, "text/html", "<html><body>No permission</body></html>".getBytes(StandardCharsets.UTF_8));
            else ex.send(200, "image/png", post.attachment);
        } else if (path.equals("watched/threads/all")) {
            watched(ex);
        } else if (path.equals("search/search") && ex.isPost()) {
            search(ex);
        } else if (path.equals("search/member")) {
            List<Post> posts = new java.util.ArrayList<>();
            for (Post post : forum.posts.values()) {
                if (post.author.id == ex.intParam("user_id", 0)) posts.add(0, post);
            }
            results(ex, posts, ex.param("content").equals("thread"));
        } else if (path.matches("search/\\d+/")) {
            results(ex, forum.savedSearch(Integer.parseInt(path.substring(7, path.length() - 1))), ex.param("t").equals("thread"));
        } else if (m.matches()) {
            int id = Integer.parseInt(m.group(2));
            String rest = m.group(3);
            if (m.group(1).equals("forums") && forum.sections.containsKey(id)) {
                forumView(ex, forum.sections.get(id));
            } else if (m.group(1).equals("members") && forum.users.containsKey(id)) {
                profile(ex, forum.users.get(id));
            } else if (m.group(1).equals("threads") && forum.topics.containsKey(id)) {
                Topic topic = forum.topics.get(id);
                if (rest.equals("add-reply") && ex.isPost()) {
                    reply(ex, topic);
                } else if (rest.equals("watch") && ex.isPost()) {
                    watch(ex, topic);
                } else {
                    topic(ex, topic, rest.startsWith("page-") ? Integer.parseInt(rest.substring(5)) : 1);
                }
            } else {
                ex.notFound();
            }
        } else {
            ex.notFound();
        }
    }

    private String page(Exchange ex, String title, String cssClass, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>"
                + "<body class=\"" + cssClass + "\"><div id=\"header\">"
                + "<form class=\"xenForm\" action=\"search/search\" method=\"post\"><input type=\"search\" name=\"keywords\">"
                + "<input type=\"hidden\" name=\"_xfToken\" value=\"" + token(ex) + "\"></form></div>"
                + "<div id=\"content\">" + content + "</div></body></html>";
    }

    private String node(Section forumNode) {
        Topic last = forum.lastTopic(forumNode);
        return "<li class=\"node forum level_2\"><div class=\"nodeInfo\"><h3 class=\"nodeTitle\"><a href=\"" + link(forumNode) + "\">"
                + esc(forumNode.title) + "</a></h3>"
                + "<div class=\"nodeStats pairsInline\"><dl><dt>Discussions:</dt> <dd>" + forum.topicCount(forumNode) + "</dd></dl>"
                + "<dl><dt>Messages:</dt> <dd>" + forum.postCount(forumNode) + "</dd></dl></div>"
                + (last == null ? "" : "<div class=\"nodeLastPost\"><span class=\"lastThreadTitle\"><a href=\"" + link(last.last()) + "\">"
                + esc(last.title) + "</a></span> <span class=\"lastThreadDate\">" + Forum.date(last.last().time) + "</span></div>")
                + "</div></li>";
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder("<ol id=\"forums\">");
        for (Section category : forum.categories()) {
            out.append("<li class=\"node category level_1\"><div class=\"categoryText\"><h3 class=\"nodeTitle\">")
                    .append(esc(category.title)).append("</h3></div><ol class=\"nodeList\">");
            for (Section child : category.children) out.append(node(child));
            out.append("</ol></li>");
        }
        ex.html(page(ex, "Stand-in forum", "forum_list", out.append("</ol>").toString()));
    }

    private String threadItem(Topic topic, boolean unread) {
        Post last = topic.last();
        return "<li class=\"discussionListItem\" id=\"thread-" + topic.id + "\"><div class=\"listBlock posterAvatar\">"
                + "<a class=\"avatar avatarContainer\" href=\"" + link(topic.author()) + "\"><img src=\"data/avatars/" + topic.author().id + ".jpg\"></a></div>"
                + "<div class=\"listBlock main\"><h3 class=\"title\">"
                + (unread ? "<a class=\"unreadLink\" href=\"" + link(topic) + "unread\"></a>" : "")
                + "<a class=\"PreviewTooltip\" href=\"" + link(topic) + "\">" + esc(topic.title) + "</a></h3>"
                + "<div class=\"posterDate\"><a class=\"username\" href=\"" + link(topic.author()) + "\">" + esc(topic.author().name) + "</a></div></div>"
                + "<div class=\"listBlock stats pairsJustified\"><dl class=\"major\"><dt>Replies:</dt> <dd>" + (topic.posts.size() - 1) + "</dd></dl></div>"
                + "<div class=\"listBlock lastPost\"><dl class=\"lastPostInfo\"><dt><a class=\"username\" href=\"" + link(last.author) + "\">"
                + esc(last.author.name) + "</a></dt> <dd><a class=\"dateTime\" href=\"" + link(last) + "\">" + Forum.date(last.time) + "</a></dd></dl></div></li>";
    }

    private void forumView(Exchange ex, Section section) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"forum_view\"><h1>" + esc(section.title) + "</h1>");
        if (!section.children.isEmpty()) {
            out.append("<ol class=\"nodeList\">");
            for (Section child : section.children) out.append(node(child));
            out.append("</ol>");
        }
        out.append("<ol class=\"discussionListItems\">");
        for (Topic topic : forum.topicsOf(section)) out.append(threadItem(topic, false));
        ex.html(page(ex, section.title, "forum_view", out.append("</ol></div>").toString()));
    }

    private void topic(Exchange ex, Topic topic, int page) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"titleBar\"><h1>" + esc(topic.title) + "</h1></div>");
        out.append("<div class=\"PageNav\" data-page=\"").append(Math.min(page, topic.pages())).append("\" data-last=\"").append(topic.pages())
                .append("\" data-baseurl=\"").append(link(topic)).append("page-{{sentinel}}\"></div><ol class=\"messageList\">");
        for (Post post : topic.page(page)) {
            out.append("<li class=\"message\" id=\"post-").append(post.id).append("\"><div class=\"messageUserInfo\">")
                    .append("<div class=\"avatarHolder\"><a class=\"avatar\" href=\"").append(link(post.author)).append("\"><img src=\"data/avatars/")
                    .append(post.author.id).append(".jpg\"></a></div><h3 class=\"userText\"><a class=\"username\" href=\"").append(link(post.author))
                    .append("\">").append(esc(post.author.name)).append("</a><em class=\"userTitle\">Member</em></h3>")
                    .append("<div class=\"extraUserInfo\">Joined: ").append(post.author.joined).append("</div></div>")
                    .append("<div class=\"messageInfo\"><div class=\"messageContent\"><article><blockquote class=\"messageText\">")
                    .append(esc(post.text)).append("</blockquote></article>")
                    .append(post.attachment == null ? "" : "<div class=\"attachedFiles\"><ul class=\"attachmentList\"><li class=\"attachment image\"><a href=\"attachments/picture-png."
                            + post.id + "/\">picture.png</a></li></ul></div>").append("</div>")
                    .append("<div class=\"messageMeta\"><span class=\"DateTime\">").append(Forum.date(post.time))
                    .append("</span> <a class=\"postNumber\" href=\"").append(link(post)).append("\">#").append(post.number())
                    .append("</a></div></div></li>");
        }
        out.append("</ol>");
        if (user(ex) != null) {
            out.append("<form id=\"QuickReply\" action=\"").append(link(topic)).append("add-reply\" method=\"post\">")
                    .append("<textarea name=\"message_html\"></textarea><input type=\"hidden\" name=\"_xfToken\" value=\"")
                    .append(token(ex)).append("\"></form>");
        }
        ex.html(page(ex, topic.title, "thread_view", out.toString()));
    }

    private boolean validToken(Exchange ex) {
        return user(ex) != null && ex.param("_xfToken").equals(token(ex));
    }

    private void reply(Exchange ex, Topic topic) throws IOException {
        if (!validToken(ex) || ex.param("message_html").trim().isEmpty()) {
            ex.send(403, "text/html", "<html><body>Security error</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Post post = forum.addPost(topic, user(ex), ex.param("message_html"));
        ex.redirect(link(post));
    }

    private void watch(Exchange ex, Topic topic) throws IOException {
        if (!validToken(ex)) {
            ex.send(403, "text/html", "<html><body>Security error</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (ex.param("stop").isEmpty()) {
            user(ex).subscriptions.add(topic.id);
        } else {
            user(ex).subscriptions.remove(topic.id);
        }
        ex.redirect(link(topic));
    }

    private void watched(Exchange ex) throws IOException {
        User user = user(ex);
        StringBuilder out = new StringBuilder("<div class=\"watchedThreads\"><h1>Watched threads</h1><ol class=\"discussionListItems\">");
        if (user != null) {
            for (int id : user.subscriptions) out.append(threadItem(forum.topics.get(id), true));
        }
        ex.html(page(ex, "Watched threads", "watch_threads", out.append("</ol></div>").toString()));
    }

    private void profile(Exchange ex, User user) throws IOException {
        String content = "<div class=\"profilePage\"><div class=\"avatarScaler\"><img src=\"data/avatars/" + user.id + ".jpg\"></div>"
                + "<h1 class=\"username\">" + esc(user.name) + "</h1>"
                + "<div class=\"section infoBlock\"><dl class=\"pairsJustified aboutPairs\"><dt>Joined:</dt> <dd>" + user.joined + "</dd>"
                + "<dt>Messages:</dt> <dd>" + user.postCount(forum) + "</dd></dl></div>"
                + "<div class=\"section contactInfo\"><ul><li><a href=\"search/member?user_id=" + user.id + "\">Find all content by " + esc(user.name) + "</a></li>"
                + "<li><a href=\"search/member?user_id=" + user.id + "&amp;content=thread\">Find all threads by " + esc(user.name) + "</a></li></ul></div></div>";
        ex.html(page(ex, user.name, "member_view", content));
    }

    private void search(Exchange ex) throws IOException {
        if (!ex.param("_xfToken").equals(token(ex))) {
            ex.json("{\"error\":[\"Security error occurred.\"]}");
            return;
        }
        List<Post> found = forum.search(ex.param("keywords"));
        if (found.isEmpty()) {
            ex.json("{\"error\":[\"No results found.\"]}");
            return;
        }
        String base = "http://" + ex.http.getRequestHeaders().getFirst("Host") + "/xf/";
        ex.json("{\"_redirectStatus\":\"ok\",\"_redirectTarget\":" + Exchange.jsonString(base + "search/" + forum.saveSearch(found)
                + "/?q=" + URLEncoder.encode(ex.param("keywords"), StandardCharsets.UTF_8)
                + (ex.param("group_discussion").equals("1") ? "&t=thread" : "&t=post")) + "}");
    }

    private void results(Exchange ex, List<Post> posts, boolean threads) throws IOException {
        StringBuilder out = new StringBuilder("<div class=\"searchResults\"><h1>Search results</h1><ol class=\"searchResultsList\">");
        if (threads) {
            for (Topic topic : Forum.topicsOf(posts)) {
                Post last = topic.last();
                out.append("<li class=\"searchResult thread\"><div class=\"listBlock posterAvatar\"><a class=\"avatar\" href=\"").append(link(topic.author()))
                        .append("\"><img src=\"data/avatars/").append(topic.author().id).append(".jpg\"></a></div><div class=\"listBlock main\">")
                        .append("<h3 class=\"title\"><a href=\"").append(link(topic)).append("\">").append(esc(topic.title)).append("</a></h3>")
                        .append("<div class=\"meta\">Thread by: <a class=\"username\" href=\"").append(link(topic.author())).append("\">")
                        .append(esc(topic.author().name)).append("</a>, ").append(topic.posts.size() - 1).append(" replies, last post: <a href=\"")
                        .append(link(last)).append("\">").append(Forum.date(last.time)).append("</a></div></div></li>");
            }
        } else {
            for (Post post : posts) {
                out.append("<li class=\"searchResult post\"><div class=\"listBlock main\"><h3 class=\"title\"><a href=\"").append(link(post)).append("\">")
                        .append(esc(post.topic.title)).append("</a></h3><blockquote class=\"snippet\">").append(esc(post.text)).append("</blockquote>")
                        .append("<div class=\"meta\">Post by: <a class=\"username\" href=\"").append(link(post.author)).append("\">").append(esc(post.author.name))
                        .append("</a>, <span class=\"DateTime\">").append(Forum.date(post.time)).append("</span> in forum: <a href=\"")
                        .append(link(post.topic.forum)).append("\">").append(esc(post.topic.forum.title)).append("</a></div></div></li>");
            }
        }
        ex.html(page(ex, "Search results", "search_results", out.append("</ol></div>").toString()));
    }

    private void login(Exchange ex) throws IOException {
        String session = ex.isPost() && !ex.param("login").isEmpty() ? forum.login(ex.param("login"), ex.param("password")) : null;
        if (session != null) {
            ex.setCookie("xf_user", session);
            ex.setCookie("xf_session", "s" + session.hashCode());
            ex.html(page(ex, "Welcome back", "login", "<div class=\"loginDone\">You are now logged in.</div>"));
            return;
        }
        ex.setCookie("xf_session", "guest");
        ex.html(page(ex, "Log in", "login", (ex.param("login").isEmpty() ? "" : "<div class=\"errorPanel\">Incorrect password.</div>")
                + "<form action=\"login/login\" method=\"post\" class=\"xenForm\"><input type=\"text\" name=\"login\"><input type=\"password\" name=\"password\">"
                + "<input type=\"hidden\" name=\"_xfToken\" value=\"\"></form>"));
    }
}
