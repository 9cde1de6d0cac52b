package com.evvofen.v.forumtalker.parser.vbulletin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class VBulletinPageParser extends PostParser {
    @Override
    public List<ForumNode> parseIndex(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        for (Element element : document.i(".category-header, .forum-item")) {
            if (!element.i(".category-header").isEmpty()) {
                String title = element.i(".category").p();
                nodes.add(new ForumNode(1, title));
            } else nodes.get(nodes.size() - 1).addChildren(parseForumItem(element));
        }
        applyTitle(document);
        return nodes;
    }

    public List<ForumNode> parseForumItem(Element element) {
        List<ForumNode> nodes = new ArrayList<>();
        try {
            String read = element.h("new") ? "file:///android_asset/img/forum_unread_vb5.png"
                    : "file:///android_asset/img/forum_read_vb5.png",
                    post = "file:///android_asset/img/lastpost_vb5.png";
            String fLink = element.i(".forum-title").l().J();

            String link = resolveUrl(element.i(".forum-title").l().b("href"), "");

            String lastpost = selectElements(element, ".lastpost-title").l().J();

            String lastpostUrl = resolveUrl(selectElements(element, ".lastpost-title").a("href"), "");

            String topic = selectElements(element, ".lastpost-date").p();

            String lastTopic = selectElements(element, ".topics-count").p();

            if (!lastTopic.isEmpty()) lastTopic = "Topics: " + lastTopic;
            nodes.add(new ForumNode(1, read, fLink, link, lastpost, lastpostUrl, topic, post, lastTopic));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            init();
        }
        return nodes;
    }

    public void addPagination(Document document, List<ForumNode> nodes) {
        try {
            Element form = document.i(".pagenav-form").n();
            String url = resolveUrl(form.b("action"), "");

            int current = Integer.parseInt(form.i(".defaultpage").a("value")),
                    last = Integer.parseInt(form.i(".pagetotal").p().replaceAll("\\.|,", ""));

            // Previous and next page links stay within 1..last; page is evaluated in the page's script
            String first = new StringBuilder().append(url).append("/page").append((current <= 1) ? 1 : current - 1).toString(),
                    end = new StringBuilder().append(url).append("/page").append((current >= last) ? current : current + 1).toString(),
                    page = "'" + url + "/page' + (document.getElementById('input_page').value)";
            nodes.add(new ForumNode(0, page,
                    String.valueOf(current), String.valueOf(last), String.valueOf(1), first, end));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            init();
        }
    }

    @Override
    public List<ForumNode> parseTopics(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> b_post = document.i(".b-post[data-node-publishdate]");
        for (int i = 0; i < b_post.size(); i++) {
            try {
                Element post = b_post.get(i);
                String info = post.i(".anchor").l().C(),
                        id = selectElements(post, ".b-post__count").l().J(),
                        date = selectElements(post, ".b-post__timestamp").l().J(),
                        user = post.i(".author").p();
                user = user.isEmpty() ? "Guest" : user;
                String link = resolveUrl(post.i(".author a").a("href"), "");
                //AVATAR
                String avatar = resolveUrl(selectElements(post, ".b-avatar img").a("src"), "");

                String rank = selectElements(post, ".usertitle, .b-userinfo__additional-info-block").p();
                Elements body = post.i(".js-post__content-text, .b-comment, .photo-preview");
                for (Element link2 : body.b("[src], [href]")) {
                    if (link2.d("src"))
                        link2.a_7("src", resolveUrl(link2.b("src"), ""));
                    else link2.a_7("href", resolveUrl(link2.b("href"), ""));
                }

                // Embedded YouTube players become a preview image that opens the video
                for (Node youtube : body.b("iframe[src*=youtube]")) {
                    String id2 = encodeUrlComponent(youtube.b("src").replaceAll("^.*/embed/|\\?.*$", "")),
                            html = "<br/>" +
                                    "<div style=\"display: inline-block; width: 100%;\">" +
                                    "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" +
                                    id2 + "'\">\n" +
                                    "<img width=\"100%\" src=\"http://img.youtube.com/vi/" +
                                    id2 + "/mqdefault.jpg" + "\">" +
                                    "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                                    "</div>" +
                                    "</div>";
                    youtube.e(new org.jsoup.nodes.DataNode(html, ""));
                }

                for (Element pic : body.b("span.b-gallery-thumbnail-list__item, li.b-post-attachments__item")) {
                    String src = pic.i("img").a("src").replace("photo", "");
                    String href = src.replaceAll("&type=.*", ""),
                            html = "<br/><br/><a href=\"" + escapeAttribute(href) + "\"><img src=\""
                                    + escapeAttribute(src) + "\"></a>\n";
                    pic.e(new org.jsoup.nodes.DataNode(html, ""));
                }

                for (Element script :
                        body.b("script")) {
                    script.s();
                }
                //BODY
                String html = body.m();
                nodes.add(new ForumNode(1, info, id, date, user, link, avatar, rank, html));

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        Matcher m = Pattern.compile("#post\\d+").matcher(document.N());
        if (m.find()) {
            nodes.add(new ForumNode(2, m.group().substring(1)));
        }

        if (!CurrentForum.getCookie().isEmpty()) {
            nodes.add(new ForumNode(3, document.N()));
            nodes.add(new ForumNode(4, document.N()));
        }

        addPagination(document, nodes);
        applyTitle(document);

        return nodes;
    }

    public List<ForumNode> parseTopicItems(Element doc) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> items = doc.i(".topic-item");
        for (int i = 0; i < items.size(); i++) {
            Element div = items.get(i);
            try {
                String read, post,
                        link = div.i(".topic-title").l().J(),
                        url = resolveUrl(div.i(".topic-title").l().b("href"), "");
                if (div.h("read")) {
                    read = "file:///android_asset/img/topic_read_vb5.png";
                    post = "";
                } else {
                    read = "file:///android_asset/img/topic_unread_vb5.png";
                    post = resolveUrl(selectElements(div, ".go-to-last-post").a("href"), "");
                    link = "<strong>" + link + "</strong>";
                }
                String user = selectElements(div, ".topic-info a").p(),
                        count = selectElements(div, ".posts-count").p(),
                        topic = selectElements(div, ".post-date").p() + " " +
                                selectElements(div, ".lastpost-by").p(),
                        goto_last = resolveUrl(selectElements(div, ".go-to-last-post").a("href"), "");
                nodes.add(new ForumNode(2, read, post, link, url, user, count, topic, goto_last,
                        "file:///android_asset/img/lastpost_vb5.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }
        return nodes;
    }

    @Override
    public List<ForumNode> parsePosts(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> b_post = document.i(".b-post");
        for (int i = 0; i < b_post.size(); i++) {
            Element div = b_post.get(i);
            try {
                String read = div.i(".post-date").p(),
                        topic = div.i("a.ellipsis").p(),
                        theme = div.i(".post-title").l().J(),
                        post = resolveUrl(div.i(".goto-post").a("href"), "");

                String user = selectElements(div, ".author").l().E();
                String content = div.i(".post-content").p();
                String text = content.substring(0, Math.min(50, content.length())) + "...";
                nodes.add(new ForumNode(1, read, topic, theme, post, user, text));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }
        addPagination(document, nodes);
        applyTitle(document);
        return nodes;
    }

    @Override
    public List<ForumNode> parseMembers(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> topic_item = document.i(".topic-item");
        for (int i = 0; i < topic_item.size(); i++) {
            Element div = topic_item.get(i);
            try {
                String read, post,
                        link = div.i(".topic-title").l().J(),
                        url = resolveUrl(div.i(".topic-title").l().b("href"), "");
                if (div.h("read")) {
                    read = "file:///android_asset/img/topic_read_vb5.png";
                    post = "";
                } else {
                    read = "file:///android_asset/img/topic_unread_vb5.png";
                    link = "<b>" + link + "</b>";
                    post = resolveUrl(selectElements(div, ".go-to-last-post").a("href"), "");
                }
                String user = selectElements(div, ".topic-info a").l().E(),
                        count = selectElements(div, ".posts-count").p(),
                        topic = selectElements(div, ".post-date").p() + " " +
                                selectElements(div, ".lastpost-by").p(),
                        goto_last = resolveUrl(selectElements(div, ".go-to-last-post").a("href"), "");

                nodes.add(new ForumNode(2, read, post, link, url, user, count, topic, goto_last,
                        "file:///android_asset/img/lastpost_vb5.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }
        addPagination(document, nodes);
        applyTitle(document);
        return nodes;
    }

    @Override
    public List<ForumNode> parseNewPosts(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        Element container = document;
        for (Element item : container.i(".forum-item")) {
            nodes.addAll(parseForumItem(item));
        }

        nodes.addAll(parseTopicItems(container));
        addPagination(document, nodes);
        applyTitle(document);
        return nodes;
    }

    @Override
    public List<ForumNode> parseFiles(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> list = document.i(".list-container .topic-item");
        for (int i = 0; i < list.size(); i++) {
            Element div = list.get(i);
            try {
                String topic = div.i(".topic-title").l().J(),
                        url = resolveUrl(div.i(".topic-title").l().b("href"), ""),
                        post = resolveUrl(selectElements(div, ".cell-gotopost a").a("href"), ""),
                        user = selectElements(div, ".topic-info a").n().J(),
                        lastpost = selectElements(div, ".lastpost-by, .post-date").p(),
                        goto_last = resolveUrl(selectElements(div, ".cell-gotopost a")
                                .a("href"), "");
                String read = "file:///android_asset/img/topic_unread_vb5.png";

                nodes.add(new ForumNode(1, read, post, topic, url, user, lastpost, goto_last,
                        "file:///android_asset/img/lastpost_vb5.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }
        return nodes;
    }

    @Override
    public List<ForumNode> parseProfiles(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        try {

            String user = document.i(".username").p(),
                    avatar = resolveUrl(document.i(".profile-photo").a("src"), ""),
                    jsonUser = user.replace("\\", "\\\\").replace("\"", "\\\"");
            String topic = document.i(".section-content li:nth-child(1)>a").p(),
                    postUrl = "search?q=&searchJSON=" +
                            URLEncoder.encode("{\"author\":[\"" + jsonUser + "\"]," +
                                    "\"view\":\"compact\",\"exclude_type\":[\"vBForum_PrivateMessage\"]}", "UTF-8"),
                    user2 = document.i(".section-content li:nth-child(2)>a").p(),
                    postUrl2 = "search?q=&searchJSON=" +
                            URLEncoder.encode("{\"author\":\"" + jsonUser
                                    + "\",\"exactname\":1,\"view\":\"topic\",\"starter_only\":1," +
                                    "\"exclude_type\":[\"vBForum_PrivateMessage\"],\"ignore_protected\":1}", "UTF-8"),
                    rank = document.i(".usertitle, .profile-info").o();
            nodes.add(new ForumNode(1, user, avatar, topic, postUrl, user2, postUrl2, rank));
        } catch (NullPointerException | IndexOutOfBoundsException | UnsupportedEncodingException e) {
            init();
        }
        applyTitle(document);
        return nodes;
    }

    private static String encodeUrlComponent(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

}
