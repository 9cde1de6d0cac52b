/*
 * Turns fetched forum pages (Jsoup Documents) into flat lists of ForumNode entries. Each parse
 * method selects repeating blocks by CSS class and reads text and resolved links from each block.
 * Every block is parsed inside its own try, so a block missing an expected element calls
 * onParseError() and is skipped while the rest still parse. Paged lists get one extra entry
 * appended by addPagination(), and page-level methods end with applyTitle(). The first int given
 * to ForumNode separates the kinds of entry in one list: 0 is pagination, and the topic view uses
 * 2 for the anchor and 3 and 4 for the two page-address entries.
 */
package com.evvofen.v.forumtalker.parser.xenforo;

import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PostParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.DataNode;
import org.jsoup.select.Elements;

/**
 * Парсер для форумотрона XenForo
 */


public class XenForoParser extends PostParser {
    /**
     * The id is URL-encoded before it goes into the watch link and the thumbnail address. The JVM
     * must support UTF-8, so the "" branch cannot be reached in practice.
     */
    private static String encodeVideoId(String videoId) {
        try {
            return URLEncoder.encode(videoId, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    @Override
    public List<ForumNode> parseIndex(Document parsedDoc) {
        List<ForumNode> categories = new ArrayList<>();
        String title;
        // For each top-level category, its node is added first, and then only the subforums found
        // inside that category block are attached to it as children.
        for (Element block : parsedDoc.select(".category.level_1")) {
            title = block.select(".categoryText .nodeTitle").text();
            categories.add(new ForumNode(1, title));
            List<ForumNode> forums = parseSubForums(block);
            categories.get(categories.size() - 1).addChildren(forums);
        }
        applyTitle(parsedDoc);
        return categories;
    }

    public List<ForumNode> parseSubForums(Element doc) {
        List<ForumNode> parsedSubForums = new ArrayList<>();
        // select() returns Elements, which extends ArrayList<Element>. Here it matches .level_2
        // anywhere under the given element; parseForumView passes the whole document.
        ArrayList<Element> forumRows = doc.select(".level_2");
        String title, link, lastThreadTitle, lastThreadUrl, lastThreadDate, stats;
        for (int i = 0; i < forumRows.size(); i++) {
            Element row = forumRows.get(i);
            try {
                // first() is null when a row has no title link, so text() throws and the catch
                // skips that row.
                title = row.select(".nodeTitle a").first().text();
                link = resolveUrl(row.select(".nodeTitle a").first().attr("href"), "");
                lastThreadTitle = selectElements(row, ".lastThreadTitle a").text();
                lastThreadUrl = resolveUrl(selectElements(row, ".lastThreadTitle a").attr("href"), "");
                lastThreadDate = selectElements(row, ".lastThreadDate").text();
                // If the row has no stats pair list, first() is null and the whole row is dropped,
                // even though its title and link were already read.
                stats = selectElements(row, ".pairsInline dl").first().text();
                parsedSubForums.add(new ForumNode(1, "file:///android_asset/img/forum_xf.png", title, link, lastThreadTitle, lastThreadUrl, lastThreadDate, "file:///android_asset/img/lastpost_xf.png", stats));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return parsedSubForums;
    }

    public void addPagination(Document parsedDoc, List<ForumNode> forumNodes) {
        try {
            // Only the first .PageNav is used. When a page has none, nav is null, attr() throws,
            // the catch handles it, and no pagination entry is added.
            Node nav = parsedDoc.select(".PageNav").first();
            String prevUrl, nextUrl;
            // The base URL attribute holds a page placeholder. The regex removes
            // "page-{{sentinel}}" or "page={{sentinel}}", so "threads/t.5/page-{{sentinel}}"
            // becomes "threads/t.5/" before it is resolved.
            String baseUrl = resolveUrl(nav.attr("data-baseurl").replaceAll("page(-|=)\\{\\{sentinel\\}\\}", ""), "");
            String pageParam;
            int currentPage = Integer.parseInt(nav.attr("data-page"));
            int lastPage = Integer.parseInt(nav.attr("data-last"));
            // Search results take the page as a query parameter and other lists take it as a path
            // segment. For example, base "search/77/" with page 3 gives "search/77/?&page=3", and
            // "threads/t.5/" gives "threads/t.5/page-3".
            if (parsedDoc.location().contains("/search/")) {
                pageParam = "?&page=";
            } else
                pageParam = "page-";
            // Both neighbours are clamped to the valid range. With current page 4 of 4, prev is
            // page-3 and next stays page-4; on page 1, prev is page-1.
            if (currentPage <= 1) {
                prevUrl = baseUrl + pageParam + 1;
            } else {
                prevUrl = baseUrl + pageParam + (currentPage - 1);
            }
            if (currentPage >= lastPage) {
                nextUrl = baseUrl + pageParam + currentPage;
            } else {
                nextUrl = baseUrl + pageParam + (currentPage + 1);
            }
            // JS-выражение для перехода на страницу из поля ввода
            String jumpScript = "'" + baseUrl + pageParam + "' + (document.getElementById('input_page').value)";
            // Fields in order: jump script, current page, last page, first page "1", prev URL,
            // next URL.
            forumNodes.add(new ForumNode(0, jumpScript, String.valueOf(currentPage), String.valueOf(lastPage), String.valueOf(1), prevUrl, nextUrl));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document parsedDoc) {
        List<ForumNode> nodes = new ArrayList<>();
        // Only message blocks whose id starts with "post" are taken, and that id is kept as
        // postId, the same text a "#post" anchor would name.
        ArrayList<Element> posts = parsedDoc.select(".message[id^=post]");
        String postId, postNumber, postDate, author, userLink, avatarLink, userInfo;
        for (int i = 0; i < posts.size(); i++) {
            String preview;
            String player;
            try {
                Elements messageContent;
                Element post = posts.get(i);
                postId = post.id();
                postNumber = post.select(".postNumber").first().text();
                postDate = post.select(".DateTime").first().text();
                author = post.select(".username").first().text();
                // Elements.attr() reads the first matched element that has the attribute, so only
                // the first username's link is kept.
                userLink = resolveUrl(post.select(".username").attr("href"), "");
                avatarLink = resolveUrl(post.select(".avatar img").attr("src"), "");
                userInfo = selectElements(post, ".extraUserInfo").text();
                messageContent = post.select(".messageContent");
                // Every src or href inside the post body is rewritten to an absolute address. An
                // element that has both attributes gets only its src rewritten.
                for (Element element : messageContent.select("[src], [href]")) {
                    if (element.hasAttr("src")) {
                        element.attr("src", resolveUrl(element.attr("src"), ""));
                    } else {
                        element.attr("href", resolveUrl(element.attr("href"), ""));
                    }
                }
                // Встроенные плееры YouTube дополняются превью со ссылкой на видео
                for (Node element : messageContent.select("iframe[src*=youtube]")) {
                    // The regex removes everything up to "/embed/" and any query string, so
                    // ".../embed/abc123?rel=0" yields "abc123".
                    String videoId = encodeVideoId(element.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    player = "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div>";
                    preview = "<br/><div style=\"display: inline-block; width: 100%;\">" + player + "</div>";
                    // A DataNode is serialized without escaping, so the preview markup replaces
                    // the iframe as live HTML in the outerHtml() below.
                    element.replaceWith(new DataNode(preview, ""));
                }
                // All script elements are removed from the post body before it is serialized, so
                // none appear in the content handed to the node.
                Elements scripts = messageContent.select("script");
                Iterator<Element> scriptIterator = scripts.iterator();
                while (scriptIterator.hasNext()) {
                    scriptIterator.next().remove();
                }

                // outerHtml() of an Elements set joins every matched .messageContent, which is why
                // the list and not one element is serialized.
                String content = messageContent.outerHtml();
                nodes.add(new ForumNode(1, postId, postNumber, postDate, author, userLink, avatarLink, userInfo, content));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        // The text after the last '#' becomes an entry of kind 2. For example, "…/page-2#post-123"
        // gives "post-123".
        if (parsedDoc.location().contains("#post")) {
            String anchor = parsedDoc.location().replaceAll("^.*#", "");
            nodes.add(new ForumNode(2, anchor));
        }
        // The two entries carrying the page address are added only when a non-empty cookie is
        // stored, that is, after a login.
        if (!CurrentForum.getCookie().isEmpty()) {
            nodes.add(new ForumNode(3, parsedDoc.location()));
            nodes.add(new ForumNode(4, parsedDoc.location()));
        }
        // Pagination is appended after the posts and the extra entries, so when present it is the
        // list's last element.
        addPagination(parsedDoc, nodes);
        applyTitle(parsedDoc);
        return nodes;
    }

    public List<ForumNode> parseThreadItems(Element doc) {
        List<ForumNode> topics = new ArrayList<>();
        ArrayList<Element> items = doc.select(".discussionListItem");
        String topicIcon, topicUrl, title, author, threadStats, lastPostInfo, newPostUrl, lastPostUrl;
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                topicIcon = resolveUrl(selectElements(item, ".avatarContainer img").attr("src"), "file:///android_asset/img/topic_xf.png");
                newPostUrl = resolveUrl(selectElements(item, ".unreadLink").attr("href"), "");
                title = item.select(".PreviewTooltip").first().text();
                // A non-empty unread-link address makes the title bold. The title string then
                // carries HTML, so consumers must render it as markup.
                if (!newPostUrl.isEmpty()) title = "<strong>" + title + "</strong>";
                topicUrl = resolveUrl(item.select(".PreviewTooltip").first().attr("href"), "");
                author = selectElements(item, ".posterDate .username").text();
                // Only the first stats pair list of the item is read; if it is missing, the item
                // is skipped.
                threadStats = selectElements(item, ".pairsJustified dl").first().text();
                lastPostInfo = selectElements(item, ".lastPostInfo").text();
                lastPostUrl = resolveUrl(selectElements(item, "a.dateTime").attr("href"), "");
                topics.add(new ForumNode(2, topicIcon, newPostUrl, title, topicUrl, author, threadStats, lastPostInfo, lastPostUrl, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return topics;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document parsedDoc) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> results = parsedDoc.select(".post");
        String time, forumName, title, postUrl, author, snippet;
        for (int i = 0; i < results.size(); i++) {
            Element result = results.get(i);
            try {
                time = result.select(".DateTime").text();
                // The first .meta link is read as the author and the last as the forum name. If
                // there is only one link, both fields get the same text.
                forumName = selectElements(result, ".meta a").last().text();
                title = result.select(".title").text();
                postUrl = resolveUrl(result.select(".title a").attr("href"), "");
                author = selectElements(result, ".meta a").first().text();
                snippet = result.select(".snippet").text();
                nodes.add(new ForumNode(1, time, forumName, title, postUrl, author, snippet));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPagination(parsedDoc, nodes);
        applyTitle(parsedDoc);
        return nodes;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document parsedDoc) {
        List<ForumNode> topics = new ArrayList<>();
        ArrayList<Element> threads = parsedDoc.select(".thread");
        for (int i = 0; i < threads.size(); i++) {
            String iconUrl, title, topicUrl, author, replies, lastPostUrl, lastPost;
            Element thread = threads.get(i);
            try {
                iconUrl = resolveUrl(selectElements(thread, ".avatar img").attr("src"), "file:///android_asset/img/topic_xf.png");
                title = thread.select(".title a").first().text();
                topicUrl = resolveUrl(thread.select(".title a").first().attr("href"), "");
                author = selectElements(thread, ".username").text();
                // ownText() takes only the direct text of the first .meta, and every non-digit is
                // removed, so "Replies: 1,204" becomes "1204". Several numbers in that text would
                // be concatenated.
                replies = selectElements(thread, ".meta").first().ownText().replaceAll("\\D", "");
                // Only .meta links with no class attribute count as the last-post link; the text
                // and href both come from that selection.
                lastPost = selectElements(thread, ".meta a:not([class])").text();
                lastPostUrl = resolveUrl(selectElements(thread, ".meta a:not([class])").attr("href"), "");
                // The unread-address slot is always "" here, so search results never get the bold
                // title that thread lists apply.
                topics.add(new ForumNode(2, iconUrl, "", title, topicUrl, author, replies, lastPost, lastPostUrl, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPagination(parsedDoc, topics);
        applyTitle(parsedDoc);
        return topics;
    }

    @Override
    public List<ForumNode> parseForumView(Document parsedDoc) {
        List<ForumNode> nodes = new ArrayList<>();
        // Subforums come first, then threads, then the pagination entry, and that order is fixed
        // by the addAll calls. A page with neither simply yields a list holding only pagination.
        nodes.addAll(parseSubForums(parsedDoc));
        nodes.addAll(parseThreadItems(parsedDoc));
        addPagination(parsedDoc, nodes);
        applyTitle(parsedDoc);
        return nodes;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document parsedDoc) {
        List<ForumNode> topics = new ArrayList<>();
        // Same selectors as parseThreadItems, but without thread stats and with kind 1 instead of
        // 2. No pagination is added for this list.
        ArrayList<Element> items = parsedDoc.select(".discussionListItem");
        String iconUrl, topicUrl, title, newPostUrl, author, lastPostInfo, lastPostUrl;
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                iconUrl = resolveUrl(selectElements(item, ".avatarContainer img").attr("src"), "file:///android_asset/img/topic_xf.png");
                newPostUrl = resolveUrl(selectElements(item, ".unreadLink").attr("href"), "");
                title = item.select(".PreviewTooltip").first().text();
                if (!newPostUrl.isEmpty()) title = "<strong>" + title + "</strong>";
                topicUrl = resolveUrl(item.select(".PreviewTooltip").first().attr("href"), "");
                author = selectElements(item, ".posterDate .username").text();
                lastPostInfo = selectElements(item, ".lastPostInfo").text();
                lastPostUrl = resolveUrl(selectElements(item, "a.dateTime").attr("href"), "");
                topics.add(new ForumNode(1, iconUrl, newPostUrl, title, topicUrl, author, lastPostInfo, lastPostUrl, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return topics;
    }

    @Override
    public List<ForumNode> parseProfile(Document parsedDoc) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> profiles = parsedDoc.select(".profilePage");
        String profileName, avatarUrl, contactTitle, contactUrl, threadsTitle, threadsUrl, aboutPairs;
        for (int i = 0; i < profiles.size(); i++) {
            Element profile = profiles.get(i);
            try {
                profileName = profile.select(".username").text();
                avatarUrl = resolveUrl(profile.select(".avatarScaler img").attr("src"), "");
                // The first contact link supplies the contact title and URL. A profile with no
                // contact links is skipped entirely.
                contactTitle = selectElements(profile, ".contactInfo a").first().text();
                contactUrl = resolveUrl(selectElements(profile, ".contactInfo a").first().attr("href"), "");
                // The threads link is found by an href containing content=thread, and the about
                // section is kept as raw HTML through outerHtml().
                threadsTitle = selectElements(profile, ".contactInfo a[href*=content=thread]").text();
                threadsUrl = resolveUrl(selectElements(profile, ".contactInfo a[href*=content=thread]").attr("href"), "");
                aboutPairs = selectElements(profile, ".aboutPairs").outerHtml();
                nodes.add(new ForumNode(1, profileName, avatarUrl, contactTitle, contactUrl, threadsTitle, threadsUrl, aboutPairs));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        // Profiles get a title but no pagination entry.
        applyTitle(parsedDoc);
        return nodes;
    }
}
