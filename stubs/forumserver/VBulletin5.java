/*
 * Serves forum pages in a third markup flavour over the same Forum, using path-style links built
 * from title slugs instead of script names. handle tries fixed routes first, then the topic and
 * member patterns, and last compares the path with every section's built link. Each view then
 * writes HTML or a short JSON reply. Sign-in reuses the cookie and token scheme of VBulletin with
 * the bb_ prefix.
 */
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
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static forumserver.Exchange.esc;

/**
 * Stand-in vBulletin 5 forum (type 2): the pages and calls that the app's vBulletin 5 client and
 * parser read and make, in vBulletin 5's markup, over the shared {@link Forum}.
 */
class VBulletin5 implements ForumServer.Engine {
    private static final Pattern TOPIC = Pattern.compile("^forum/.+/(\\d+)-[^/]*(?:/page(\\d+))?$");
    private static final Pattern MEMBER = Pattern.compile("^member/(\\d+)-.*$");
    private final Forum forum;

    VBulletin5(Forum forum) {
        this.forum = forum;
    }

    static String slug(String title) {
        return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    static String link(Section s) {
        return (s.parent == null ? "forum" : link(s.parent)) + "/" + slug(s.title);
    }

    static String link(Topic t) {
        return link(t.forum) + "/" + t.id + "-" + slug(t.title);
    }

    static String link(Post p) {
        int page = p.topic.pageOf(p);
        return link(p.topic) + (page > 1 ? "/page" + page : "") + "#post" + p.id;
    }

    static String link(User u) {
        return "member/" + u.id + "-" + slug(u.name);
    }

    private User user(Exchange ex) {
        return VBulletin.user(forum, ex, "bb_");
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        String path = ex.path;
        Matcher topic = TOPIC.matcher(path);
        Matcher member = MEMBER.matcher(path);
        if (path.isEmpty()) {
            index(ex);
        } else if (path.equals("auth/login-form")) {
            ex.html(page("Log in", "<form id=\"idLoginForm\" method=\"post\" action=\"auth/login\"><input type=\"hidden\" name=\"url\" value=\"\">"
                    + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\"></form>"));
        } else if (path.equals("auth/login") && ex.isPost()) {
            login(ex);
        } else if (path.matches("create-content/text/?") && ex.isPost()) {
            createText(ex);
        } else if (path.matches("ajax/api/follow/(add|delete)") && ex.isPost()) {
            follow(ex, path.endsWith("add"));
        } else if (path.equals("privatemessage/subscribedposts/0/1")) {
            List<Topic> topics = new ArrayList<>();
            User user = user(ex);
            if (user != null) {
                for (int id : user.subscriptions) topics.add(forum.topics.get(id));
            }
            ex.html(page("Subscriptions", "<div class=\"list-container\">" + topicList(topics) + "</div>"));
        } else if (path.equals("search")) {
            search(ex);
        } else if (topic.matches() && forum.topics.containsKey(Integer.parseInt(topic.group(1)))) {
            topic(ex, forum.topics.get(Integer.parseInt(topic.group(1))), topic.group(2) == null ? 1 : Integer.parseInt(topic.group(2)));
        } else if (member.matches() && forum.users.containsKey(Integer.parseInt(member.group(1)))) {
            profile(ex, forum.users.get(Integer.parseInt(member.group(1))));
        } else {
            for (Section s : forum.sections.values()) {
                if (path.equals(link(s))) {
                    forumView(s, ex);
                    return;
                }
            }
            ex.notFound();
        }
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body id=\"vb-page-body\">"
                + content + "</body></html>";
    }

    private String forumItems(List<Section> sections) {
        StringBuilder out = new StringBuilder();
        for (Section s : sections) {
            Topic last = forum.lastTopic(s);
            out.append("<tr class=\"forum-item\" id=\"forum").append(s.id).append("\"><td><a class=\"forum-title\" href=\"").append(link(s)).append("\">")
                    .append(esc(s.title)).append("</a></td><td class=\"topics-count\">").append(forum.topicCount(s)).append("</td><td>");
            if (last != null) {
                out.append("<a class=\"lastpost-title\" href=\"").append(link(last.last())).append("\">").append(esc(last.title))
                        .append("</a> <span class=\"lastpost-date\">").append(Forum.date(last.last().time)).append("</span>");
            }
            out.append("</td></tr>");
        }
        return out.toString();
    }

    private String topicList(List<Topic> topics) {
        StringBuilder out = new StringBuilder("<table class=\"topic-list\">");
        for (Topic t : topics) {
            Post last = t.last();
            out.append("<tr class=\"topic-item read\"><td><a class=\"topic-title\" href=\"").append(link(t)).append("\">").append(esc(t.title))
                    .append("</a><div class=\"topic-info\">Started by <a href=\"").append(link(t.author())).append("\">").append(esc(t.author().name))
                    .append("</a></div></td><td class=\"posts-count\">").append(t.posts.size()).append("</td><td><span class=\"post-date\">").append(Forum.date(last.time))
                    .append("</span> <span class=\"lastpost-by\">by ").append(esc(last.author.name)).append("</span></td><td class=\"cell-gotopost\"><a class=\"go-to-last-post\" href=\"")
                    .append(link(last)).append("\"></a></td></tr>");
        }
        return out.append("</table>").toString();
    }

    private void index(Exchange ex) throws IOException {
        StringBuilder out = new StringBuilder("<table class=\"forum-list-container\">");
        for (Section c : forum.categories()) {
            out.append("<tr class=\"category-header\"><td colspan=\"3\"><a class=\"category\" href=\"").append(link(c)).append("\">").append(esc(c.title))
                    .append("</a></td></tr>").append(forumItems(c.children));
        }
        ex.html(page("Stand-in forum", out.append("</table>").toString()));
    }

    private void forumView(Section s, Exchange ex) throws IOException {
        ex.html(page(s.title, "<h1>" + esc(s.title) + "</h1>" + (s.children.isEmpty() ? "" : "<table class=\"forum-list-container\">" + forumItems(s.children) + "</table>")
                + "<div id=\"topic-tab\">" + topicList(forum.topicsOf(s)) + "</div>"));
    }

    private void topic(Exchange ex, Topic t, int page) throws IOException {
        page = Math.max(1, Math.min(page, t.pages()));
        StringBuilder out = new StringBuilder("<h1>" + esc(t.title) + "</h1><div id=\"post\"><ul class=\"conversation-list\">");
        for (Post p : t.page(page)) {
            out.append("<li class=\"b-post\" data-node-id=\"").append(p.id).append("\" data-node-publishdate=\"").append(p.time / 1000).append("\"><a class=\"anchor\" id=\"post")
                    .append(p.id).append("\"></a><div class=\"b-post__count\">#").append(p.number()).append("</div><div class=\"b-post__timestamp\">").append(Forum.date(p.time))
                    .append("</div><div class=\"author\"><a href=\"").append(link(p.author)).append("\">").append(esc(p.author.name)).append("</a></div><div class=\"usertitle\">Joined ")
                    .append(p.author.joined).append("</div><div class=\"js-post__content-text\">").append(esc(p.text).replace("\n", "<br />")).append("</div></li>");
        }
        out.append("</ul></div>");
        if (t.pages() > 1) {
            out.append("<form class=\"pagenav-form\" action=\"").append(link(t)).append("\"><input class=\"defaultpage\" name=\"page\" value=\"").append(page)
                    .append("\"> of <span class=\"pagetotal\">").append(t.pages()).append("</span></form>");
        }
        User user = user(ex);
        if (user != null) {
            // This is the same per-user token as VBulletin's, so it never changes or expires,
            // unlike the real forum's time-stamped tokens.
            String token = "<input type=\"hidden\" name=\"securitytoken\" value=\"" + VBulletin.token(user) + "\">";
            out.append("<form method=\"post\" class=\"b-content-entry\" action=\"create-content/text\">").append(token).append("<input type=\"hidden\" name=\"channelid\" value=\"")
                    .append(t.forum.id).append("\"><input type=\"hidden\" name=\"parentid\" value=\"").append(t.id).append("\"><input type=\"hidden\" name=\"ret\" value=\"")
                    .append(link(t)).append("\"><textarea name=\"text\"></textarea></form><form method=\"post\" action=\"ajax/api/follow/add\"><input type=\"hidden\" name=\"nodeid\" value=\"")
                    .append(t.id).append("\">").append(token).append("</form>");
        }
        ex.html(page(t.title, out.toString()));
    }

    private void profile(Exchange ex, User u) throws IOException {
        String posts = "{\"author\":[\"" + u.name + "\"],\"view\":\"compact\"}";
        String topics = "{\"author\":\"" + u.name + "\",\"view\":\"topic\",\"starter_only\":1}";
        ex.html(page(u.name, "<div class=\"profile-sidebar\"><div class=\"username\">" + esc(u.name) + "</div><div id=\"userStatus\"></div>"
                + "<div class=\"profile-info\">Joined " + u.joined + ", posts: " + u.postCount(forum) + "</div></div><div class=\"section-content\"><ul>"
                + "<li><a href=\"search?q=&amp;searchJSON=" + URLEncoder.encode(posts, StandardCharsets.UTF_8) + "\">Posts</a></li>"
                + "<li><a href=\"search?q=&amp;searchJSON=" + URLEncoder.encode(topics, StandardCharsets.UTF_8) + "\">Topics</a></li></ul></div>"));
    }

    private void login(Exchange ex) throws IOException {
        String session = forum.login(ex.param("username"), ex.param("password"));
        if (session == null) {
            ex.html(page("Log in", "<div class=\"error\">Invalid username or password.</div>"));
            return;
        }
        User user = forum.user(ex.param("username"));
        if (ex.param("rememberme").equals("on")) {
            ex.setCookie("bb_userid", String.valueOf(user.id));
            ex.setCookie("bb_password", VBulletin.cookiePassword(user));
        }
        ex.setCookie("bb_sessionhash", session);
        ex.html(page("Log in", "<div class=\"success\">Welcome back, " + esc(user.name) + ".</div>"));
    }

    private boolean allowed(Exchange ex, Topic topic) throws IOException {
        User user = user(ex);
        if (user != null && topic != null && ex.param("securitytoken").equals(VBulletin.token(user))) return true;
        ex.send(403, "application/json; charset=UTF-8", "{\"errors\":[[\"invalid_securitytoken\"]]}".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void createText(Exchange ex) throws IOException {
        Topic topic = forum.topics.get(ex.intParam("parentid", 0));
        if (!allowed(ex, topic)) return;
        if (ex.param("text").trim().isEmpty()) {
            ex.json("{\"errors\":[[\"content_empty\"]]}");
            return;
        }
        ex.json("{\"nodeId\":" + forum.addPost(topic, user(ex), ex.param("text")).id + "}");
    }

    private void follow(Exchange ex, boolean add) throws IOException {
        Topic topic = forum.topics.get(ex.intParam("follow_item", 0));
        if (!allowed(ex, topic)) return;
        if (add) user(ex).subscriptions.add(topic.id);
        else user(ex).subscriptions.remove(topic.id);
        ex.json("1");
    }

    private static String field(String json, String name) {
        // Takes the first quoted string after the name, or the first element when the value is an
        // array. A real JSON parser would read the whole value, so an author list with several
        // names matches only its first here.
        Matcher m = Pattern.compile("\"" + name + "\":\\[?\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    /**
     * Only keywords, author, title_only, starter_only and view are read from the search JSON.
     * Other filters of the real search, such as channel or date, have no effect here. The flags
     * are found by plain substring tests, so "title_only": 1 written with a space is not seen.
     */
    private void search(Exchange ex) throws IOException {
        String json = ex.param("searchJSON");
        String keywords = field(json, "keywords").toLowerCase(Locale.ROOT);
        String author = field(json, "author");
        List<Post> found = new ArrayList<>();
        for (Post post : forum.search(keywords)) {
            boolean inTitle = true;
            for (String word : keywords.trim().split("\\s+")) inTitle &= post.topic.title.toLowerCase(Locale.ROOT).contains(word);
            if ((inTitle || !json.contains("\"title_only\":1")) && (author.isEmpty() || post.author.name.equalsIgnoreCase(author))
                    && (post.number() == 1 || !json.contains("\"starter_only\":1"))) found.add(post);
        }
        if (json.contains("\"view\":\"topic\"")) {
            ex.html(page("Search results", "<div class=\"search-results\">" + topicList(Forum.topicsOf(found)) + "</div>"));
            return;
        }
        StringBuilder out = new StringBuilder("<ul class=\"conversation-list\">");
        for (Post p : found) {
            out.append("<li class=\"b-post\"><div class=\"post-date\">").append(Forum.date(p.time)).append("</div><a class=\"ellipsis\" href=\"").append(link(p.topic.forum))
                    .append("\">").append(esc(p.topic.forum.title)).append("</a><a class=\"goto-post\" href=\"").append(link(p)).append("\"><span class=\"post-title\">")
                    .append(esc(p.topic.title)).append("</span></a><div class=\"author\">").append(esc(p.author.name)).append("</div><div class=\"post-content\">")
                    .append(esc(p.text)).append("</div></li>");
        }
        ex.html(page("Search results", out.append("</ul>").toString()));
    }
}
