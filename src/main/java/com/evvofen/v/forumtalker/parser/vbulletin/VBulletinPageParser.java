/*
 * Converts fetched forum pages into flat lists of ForumNode rows for the index, forum view, topic
 * posts, search results, subscriptions and profile. Each row's first constructor argument tags its
 * kind, such as 0 for the row built by addPagination and 2 for a topic's post anchor. A
 * NullPointerException or IndexOutOfBoundsException while reading one item calls onParseError and
 * skips only that item. Most entry points finish by appending pagination and calling applyTitle on
 * the document.
 */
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
        // Headers and forum items arrive in document order. An element that is or contains a
        // .category-header opens a new group row, and every other element is attached to the
        // latest group. The page must therefore list a header before its first forum item, or
        // nodes.get(-1) throws out of this method.
        for (Element element : document.select(".category-header, .forum-item")) {
            if (!element.select(".category-header").isEmpty()) {
                String title = element.select(".category").text();
                nodes.add(new ForumNode(1, title));
            } else nodes.get(nodes.size() - 1).addChildren(parseForumItem(element));
        }
        applyTitle(document);
        return nodes;
    }

    /**
     * Returns at most one row, or an empty list if a lookup fails. The icon follows the item's new
     * class, and "Topics: " is prefixed only when a count was found.
     */
    public List<ForumNode> parseForumItem(Element element) {
        List<ForumNode> nodes = new ArrayList<>();
        try {
            String icon = element.hasClass("new") ? "file:///android_asset/img/forum_unread_vb5.png"
                    : "file:///android_asset/img/forum_read_vb5.png",
                    lastPostIcon = "file:///android_asset/img/lastpost_vb5.png";
            // Title and link both come from the first .forum-title; without one, first() is null
            // and the item is dropped.
            String title = element.select(".forum-title").first().text();

            String link = resolveUrl(element.select(".forum-title").first().attr("href"), "");

            String lastPostTitle = selectElements(element, ".lastpost-title").first().text();

            String lastpostUrl = resolveUrl(selectElements(element, ".lastpost-title").attr("href"), "");

            String lastPostDate = selectElements(element, ".lastpost-date").text();

            String topicCount = selectElements(element, ".topics-count").text();

            if (!topicCount.isEmpty()) topicCount = "Topics: " + topicCount;
            nodes.add(new ForumNode(1, icon, title, link, lastPostTitle, lastpostUrl, lastPostDate, lastPostIcon, topicCount));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
        return nodes;
    }

    /**
     * Appends one type-0 row built from the last .pagenav-form: the page-number expression,
     * current and last page, the constant 1, then the URLs held in first and end.
     */
    public void addPagination(Document document, List<ForumNode> nodes) {
        try {
            Element form = document.select(".pagenav-form").last();
            String url = resolveUrl(form.attr("action"), "");

            // Dots and commas are stripped from the total before parsing, so "1.234" and "1,234"
            // both become 1234.
            int current = Integer.parseInt(form.select(".defaultpage").attr("value")),
                    last = Integer.parseInt(form.select(".pagetotal").text().replaceAll("\\.|,", ""));

            // Previous and next page links stay within 1..last; page is evaluated in the page's script
            String first = new StringBuilder().append(url).append("/page").append((current <= 1) ? 1 : current - 1).toString(),
                    end = new StringBuilder().append(url).append("/page").append((current >= last) ? current : current + 1).toString(),
                    page = "'" + url + "/page' + (document.getElementById('input_page').value)";
            // With current 3 of 5, first is url/page2 and end is url/page4. On page 1, first stays
            // url/page1, and on page 5, end stays url/page5.
            nodes.add(new ForumNode(0, page,
                    String.valueOf(current), String.valueOf(last), String.valueOf(1), first, end));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        // Only posts carrying data-node-publishdate are parsed; each becomes a type-1 row, and a
        // failure skips that post alone.
        ArrayList<Element> b_post = document.select(".b-post[data-node-publishdate]");
        for (int i = 0; i < b_post.size(); i++) {
            try {
                Element post = b_post.get(i);
                String postId = post.select(".anchor").first().id(),
                        postNumber = selectElements(post, ".b-post__count").first().text(),
                        date = selectElements(post, ".b-post__timestamp").first().text(),
                        user = post.select(".author").text();
                user = user.isEmpty() ? "Guest" : user;
                String link = resolveUrl(post.select(".author a").attr("href"), "");
                //AVATAR
                String avatar = resolveUrl(selectElements(post, ".b-avatar img").attr("src"), "");

                String rank = selectElements(post, ".usertitle, .b-userinfo__additional-info-block").text();
                Elements body = post.select(".js-post__content-text, .b-comment, .photo-preview");
                // Links are rewritten before the YouTube and gallery passes, so the img src read
                // there is already resolved. An element with both src and href has only its src
                // rewritten.
                for (Element link2 : body.select("[src], [href]")) {
                    if (link2.hasAttr("src"))
                        link2.attr("src", resolveUrl(link2.attr("src"), ""));
                    else link2.attr("href", resolveUrl(link2.attr("href"), ""));
                }

                // Embedded YouTube players become a preview image that opens the video
                for (Node youtube : body.select("iframe[src*=youtube]")) {
                    String videoId = encodeUrlComponent(youtube.attr("src").replaceAll("^.*/embed/|\\?.*$", "")),
                            html = "<br/>" +
                                    "<div style=\"display: inline-block; width: 100%;\">" +
                                    "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" +
                                    videoId + "'\">\n" +
                                    "<img width=\"100%\" src=\"http://img.youtube.com/vi/" +
                                    videoId + "/mqdefault.jpg" + "\">" +
                                    "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                                    "</div>" +
                                    "</div>";
                    // jsoup writes a DataNode out as-is, so the built markup is not escaped again.
                    youtube.replaceWith(new org.jsoup.nodes.DataNode(html, ""));
                }

                for (Element pic : body.select("span.b-gallery-thumbnail-list__item, li.b-post-attachments__item")) {
                    // Every "photo" in the src is removed, and the link target also drops
                    // everything from &type= on. So "f?photoid=5&type=thumb" gives img
                    // "f?id=5&type=thumb" and link "f?id=5".
                    String src = pic.select("img").attr("src").replace("photo", "");
                    String href = src.replaceAll("&type=.*", ""),
                            html = "<br/><br/><a href=\"" + escapeAttribute(href) + "\"><img src=\""
                                    + escapeAttribute(src) + "\"></a>\n";
                    pic.replaceWith(new org.jsoup.nodes.DataNode(html, ""));
                }

                for (Element script :
                        body.select("script")) {
                    script.remove();
                }
                //BODY
                String html = body.html();
                nodes.add(new ForumNode(1, postId, postNumber, date, user, link, avatar, rank, html));

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        // A #post fragment in the page location adds a type-2 row holding the fragment without its
        // #, so "...#post42" gives "post42".
        Matcher m = Pattern.compile("#post\\d+").matcher(document.location());
        if (m.find()) {
            nodes.add(new ForumNode(2, m.group().substring(1)));
        }

        // The type-3 and type-4 rows carrying the page location are added only when CurrentForum
        // holds a non-empty cookie.
        if (!CurrentForum.getCookie().isEmpty()) {
            nodes.add(new ForumNode(3, document.location()));
            nodes.add(new ForumNode(4, document.location()));
        }

        // Pagination is appended after the post, anchor and location rows.
        addPagination(document, nodes);
        applyTitle(document);

        return nodes;
    }

    /**
     * Builds type-2 rows from .topic-item elements. Items without the read class get the unread
     * icon, a <strong>-wrapped title and a newPostUrl, while read items leave newPostUrl empty.
     * goto_last is filled from .go-to-last-post either way.
     */
    public List<ForumNode> parseTopicItems(Element doc) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> items = doc.select(".topic-item");
        for (int i = 0; i < items.size(); i++) {
            Element div = items.get(i);
            try {
                String icon, newPostUrl,
                        title = div.select(".topic-title").first().text(),
                        url = resolveUrl(div.select(".topic-title").first().attr("href"), "");
                if (div.hasClass("read")) {
                    icon = "file:///android_asset/img/topic_read_vb5.png";
                    newPostUrl = "";
                } else {
                    icon = "file:///android_asset/img/topic_unread_vb5.png";
                    newPostUrl = resolveUrl(selectElements(div, ".go-to-last-post").attr("href"), "");
                    title = "<strong>" + title + "</strong>";
                }
                String user = selectElements(div, ".topic-info a").text(),
                        count = selectElements(div, ".posts-count").text(),
                        lastPostInfo = selectElements(div, ".post-date").text() + " " +
                                selectElements(div, ".lastpost-by").text(),
                        goto_last = resolveUrl(selectElements(div, ".go-to-last-post").attr("href"), "");
                nodes.add(new ForumNode(2, icon, newPostUrl, title, url, user, count, lastPostInfo, goto_last,
                        "file:///android_asset/img/lastpost_vb5.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return nodes;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> b_post = document.select(".b-post");
        for (int i = 0; i < b_post.size(); i++) {
            Element div = b_post.get(i);
            try {
                String date = div.select(".post-date").text(),
                        forumName = div.select("a.ellipsis").text(),
                        title = div.select(".post-title").first().text(),
                        postUrl = resolveUrl(div.select(".goto-post").attr("href"), "");

                // ownText() keeps only the author element's own text and leaves out the text of
                // its children.
                String user = selectElements(div, ".author").first().ownText();
                String content = div.select(".post-content").text();
                // The snippet is at most 50 characters and always gets "..." appended, so a
                // 20-character post shows all 20 plus "...".
                String text = content.substring(0, Math.min(50, content.length())) + "...";
                nodes.add(new ForumNode(1, date, forumName, title, postUrl, user, text));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPagination(document, nodes);
        applyTitle(document);
        return nodes;
    }

    /**
     * Same row shape as parseTopicItems, but unread titles use <b>, the user is the own text of
     * the first .topic-info link, and pagination and title are added.
     */
    @Override
    public List<ForumNode> parseTopicSearchResults(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> topic_item = document.select(".topic-item");
        for (int i = 0; i < topic_item.size(); i++) {
            Element div = topic_item.get(i);
            try {
                String icon, newPostUrl,
                        title = div.select(".topic-title").first().text(),
                        url = resolveUrl(div.select(".topic-title").first().attr("href"), "");
                if (div.hasClass("read")) {
                    icon = "file:///android_asset/img/topic_read_vb5.png";
                    newPostUrl = "";
                } else {
                    icon = "file:///android_asset/img/topic_unread_vb5.png";
                    title = "<b>" + title + "</b>";
                    newPostUrl = resolveUrl(selectElements(div, ".go-to-last-post").attr("href"), "");
                }
                String user = selectElements(div, ".topic-info a").first().ownText(),
                        count = selectElements(div, ".posts-count").text(),
                        lastPostInfo = selectElements(div, ".post-date").text() + " " +
                                selectElements(div, ".lastpost-by").text(),
                        goto_last = resolveUrl(selectElements(div, ".go-to-last-post").attr("href"), "");

                nodes.add(new ForumNode(2, icon, newPostUrl, title, url, user, count, lastPostInfo, goto_last,
                        "file:///android_asset/img/lastpost_vb5.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPagination(document, nodes);
        applyTitle(document);
        return nodes;
    }

    @Override
    public List<ForumNode> parseForumView(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        Element container = document;
        // Subforum rows come first, then topic rows, then pagination.
        for (Element item : container.select(".forum-item")) {
            nodes.addAll(parseForumItem(item));
        }

        nodes.addAll(parseTopicItems(container));
        addPagination(document, nodes);
        applyTitle(document);
        return nodes;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        // Every subscription gets the unread icon and the same .cell-gotopost link as both post
        // and goto_last; the user is the last .topic-info link. No pagination or title is applied
        // here.
        ArrayList<Element> list = document.select(".list-container .topic-item");
        for (int i = 0; i < list.size(); i++) {
            Element div = list.get(i);
            try {
                String topic = div.select(".topic-title").first().text(),
                        url = resolveUrl(div.select(".topic-title").first().attr("href"), ""),
                        post = resolveUrl(selectElements(div, ".cell-gotopost a").attr("href"), ""),
                        user = selectElements(div, ".topic-info a").last().text(),
                        lastpost = selectElements(div, ".lastpost-by, .post-date").text(),
                        goto_last = resolveUrl(selectElements(div, ".cell-gotopost a")
                                .attr("href"), "");
                String read = "file:///android_asset/img/topic_unread_vb5.png";

                nodes.add(new ForumNode(1, read, post, topic, url, user, lastpost, goto_last,
                        "file:///android_asset/img/lastpost_vb5.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return nodes;
    }

    @Override
    public List<ForumNode> parseProfile(Document document) {
        List<ForumNode> nodes = new ArrayList<>();
        try {

            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled; a"b becomes a\"b in the JSON below.
            String user = document.select(".username").text(),
                    avatar = resolveUrl(document.select(".profile-photo").attr("src"), ""),
                    jsonUser = user.replace("\\", "\\\\").replace("\"", "\\\"");
            // Post and topic labels come from the first and second list links. Their search URLs
            // stay relative, unlike the avatar, and differ in sending author as an array versus a
            // string with exactname and starter_only. rank keeps markup through outerHtml.
            String postsText = document.select(".section-content li:nth-child(1)>a").text(),
                    postsUrl = "search?q=&searchJSON=" +
                            URLEncoder.encode("{\"author\":[\"" + jsonUser + "\"]," +
                                    "\"view\":\"compact\",\"exclude_type\":[\"vBForum_PrivateMessage\"]}", "UTF-8"),
                    topicsText = document.select(".section-content li:nth-child(2)>a").text(),
                    topicsUrl = "search?q=&searchJSON=" +
                            URLEncoder.encode("{\"author\":\"" + jsonUser
                                    + "\",\"exactname\":1,\"view\":\"topic\",\"starter_only\":1," +
                                    "\"exclude_type\":[\"vBForum_PrivateMessage\"],\"ignore_protected\":1}", "UTF-8"),
                    rank = document.select(".usertitle, .profile-info").outerHtml();
            nodes.add(new ForumNode(1, user, avatar, postsText, postsUrl, topicsText, topicsUrl, rank));
        } catch (NullPointerException | IndexOutOfBoundsException | UnsupportedEncodingException e) {
            onParseError();
        }
        applyTitle(document);
        return nodes;
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the IllegalStateException branch is
     * not reached in practice. The wrapper turns the checked exception into an unchecked one for
     * use inside expressions.
     */
    private static String encodeUrlComponent(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped again; a"b&c becomes
     * a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

}
