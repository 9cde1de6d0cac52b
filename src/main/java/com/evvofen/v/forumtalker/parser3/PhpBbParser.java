/*
 * Turns jsoup documents of phpBB-style pages into flat lists of ForumNode records. Each parse
 * method selects one kind of row (forum, topic, post, search hit, subscription or profile) and
 * reads its fields with CSS selectors. It passes links through resolveUrl and adds one node per
 * row. A row missing an expected element throws; the error is reported through onParseError and
 * the row is skipped. The first ForumNode argument is used as a kind code: 0 for pagination, 1 for
 * categories, forums, posts and profiles, 2 for topic rows and the post anchor, and 3 and 4 for
 * the topic and reply URLs.
 */
package com.evvofen.v.forumtalker.parser3;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.DataNode;
import org.jsoup.select.Elements;

public class PhpBbParser extends PostParser {
    @Override
    protected String resolveUrl(String url, String defaultUrl) {
        // Strips one leading dot, so ./viewtopic.php?t=5 reaches the base resolver as
        // /viewtopic.php?t=5; other URLs and defaultUrl pass through unchanged.
        return super.resolveUrl(url.startsWith(".") ? url.substring(1) : url, defaultUrl);
    }

    @Override
    public List<ForumNode> parseIndex(Document doc) {
        List<ForumNode> forums = new ArrayList<>();
        Elements containers = doc.select(".topiclist");
        // Detaches from the document every .topiclist that contains a nested .topiclist.
        containers.select(".topiclist:has(.topiclist)").remove();
        // A container with a .header starts a new category named by its dt text, and every other
        // container's rows attach to the latest category. For example, header A, rows, header B,
        // rows gives two categories, each with its own rows.
        for (Element container : containers)
            if (!container.select(".header").isEmpty())
                forums.add(new ForumNode(1, container.select("dt").text()));
            else {
                // Rows seen before any header get an untitled category, so they are not dropped.
                if (forums.isEmpty())
                    forums.add(new ForumNode(1, ""));
                forums.get(forums.size() - 1).addChildren(parseForumRows(container));
            }
        applyTitle(doc);
        return forums;
    }

    /**
     * Each dl in the container is one forum row and yields a type 1 node; parseIndex and
     * parseForumView both use it.
     */
    public List<ForumNode> parseForumRows(Element container) {
        List<ForumNode> forums = new ArrayList<>();
        ArrayList<Element> rows = container.select("dl");

        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String style = row.attr("style");
                // Keeps the text between the first ( and ), so url(./images/f.gif) gives
                // ./images/f.gif. A non-empty style without ) makes substring throw an
                // IndexOutOfBoundsException, the catch below takes it, and the row is dropped.
                if (!style.isEmpty()) style = style.substring(style.indexOf("(") + 1, style.indexOf(")"));
                String icon = resolveUrl(style, "file:///android_asset/img/forum_phpBB.png");
                // first() returns null when .forumtitle is missing, so text() throws a
                // NullPointerException and the row is skipped after onParseError.
                String title = row.select(".forumtitle").first().text();
                String url = resolveUrl(row.select(".forumtitle").first().attr("href"), "");
                String lastPostTitle = selectElements(row, ".lastpost a").first().text();
                // The last-post URL comes from the anchor that wraps a child element, which can
                // differ from the anchor whose text gave the title above.
                String lastPostUrl = resolveUrl(selectElements(row, ".lastpost a:has(*)").attr("href"), "");
                String lastPostDate = selectElements(row, ".lastpost span").first().ownText();
                String lastPostIcon = resolveUrl(selectElements(row, ".lastpost img").attr("src"), "file:///android_asset/img/lastpost_phpBB.png");
                String topicCount = selectElements(row, ".topics").text();
                forums.add(new ForumNode(
                        1,
                        icon, title, url,
                        lastPostTitle, lastPostUrl, lastPostDate, lastPostIcon, topicCount));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return forums;
    }

    /**
     * Adds one type 0 node for page navigation: the jump expression, current page, page count,
     * page size and previous and next URLs.
     */
    public void parsePagination(Document doc, List<ForumNode> topics) {
        try {
            Elements pagination = doc.select(".pagination");
            String scriptText = doc.select("script").toString();
            // Cuts the inline script from on_page up to style_cookie. If either marker is missing,
            // indexOf returns -1, substring throws, and the catch below leaves out the pagination
            // node.
            scriptText = scriptText.substring(scriptText.indexOf("on_page"), scriptText.indexOf("style_cookie"));
            // The inline script holds the page size on its second line and the base URL on its third
            String[] lines = scriptText.split("\n");
            String url = lines[2];
            // From a line like var base_url = './viewforum.php?f=2'; it keeps the text after the
            // first quote and cuts from the next quote onward, giving ./viewforum.php?f=2 before
            // resolution.
            url = resolveUrl(url.substring(url.indexOf("'") + 1).replaceAll("'.*", "").trim(), "");
            int currentPage = Integer.parseInt(pagination.select("span>strong").first().text());
            int pageCount = Integer.parseInt(pagination.select("a[onclick]>strong").last().text());
            // All digits on that line are joined, so '25' gives 25; a line with no digits makes
            // parseInt throw.
            int perPage = Integer.parseInt(lines[1].replaceAll("\\D", ""));
            // Builds a template with $prefixPage standing for the start offset. forum-2.html
            // becomes forum-2-$prefixPage.html, and any other URL gets &start=$prefixPage
            // appended.
            url = url.endsWith(".html") ? url.replace(".html", "-$prefixPage.html") : url + "&start=$prefixPage";
            // With perPage 25, currentPage 3 and pageCount 5, prev gets start 25 and next gets
            // start 75. Page 1 pins prev to 0, and on page 5 next stays on its own offset,
            // (5-1)*25 = 100.
            String prevUrl = url.replace("$prefixPage", currentPage <= 1 ? "0" : String.valueOf((currentPage - 2) * perPage));
            String nextUrl = url.replace("$prefixPage", currentPage >= pageCount ? String.valueOf((currentPage - 1) * perPage) : String.valueOf(currentPage * perPage));
            // Builds a JavaScript expression for a page-jump box: typing 4 into input_page
            // substitutes 4*25-25 = 75 into the template.
            String jumpScript = "'" + url + "'.replace('$prefixPage', document.getElementById('input_page').value * " + perPage + " - " + perPage + ")";
            topics.add(new ForumNode(
                    0,
                    jumpScript, String.valueOf(currentPage), String.valueOf(pageCount), String.valueOf(perPage), prevUrl, nextUrl));
        } catch (Exception e) {
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> topics = new ArrayList<>();
        ArrayList<Element> posts = doc.select(".post");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String postId = post.id();
                // The number comes from the post's position in the .post list, so a post dropped
                // by the catch still uses up its number.
                String postNumber = "#" + (i + 1);
                // Greedy .* removes everything through the last » and the spaces after it, leaving
                // only the trailing time text.
                String postTime = post.select(".author").text().replaceAll(".*»\\s*", "");
                String author = post.select(".postprofile dt").first().text();
                String authorUrl = resolveUrl(selectElements(post, ".postprofile dt a").first().attr("href"), "");
                String avatar = resolveUrl(selectElements(post, ".postprofile dt img").attr("src"), "");
                String authorInfo = selectElements(post, ".postprofile dd").text();
                Elements content = post.select(".content, .attachbox");
                // Every src or href in the body is rewritten through resolveUrl; an element that
                // has both gets only its src resolved.
                content.select("[src], [href]").forEach(element -> {
                    if (element.hasAttr("src"))
                        element.attr("src", resolveUrl(element.attr("src"), ""));
                    else
                        element.attr("href", resolveUrl(element.attr("href"), ""));
                });
                for (Element youtubeVideo : content.select("iframe[src*=youtube]")) {
                    // Removes everything up to /embed/ and any query, so .../embed/abc?rel=0 gives
                    // abc for both the watch link and the thumbnail.
                    String videoId = youtubeVideo.attr("src").replaceAll("^.*/embed/|\\?.*$", "");
                    youtubeVideo.replaceWith(new DataNode(
                            "<br/>" +
                                    "<div style=\"display: inline-block; width: 100%;\">" +
                                    "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                                    "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\">" +
                                    "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                                    "</div></div>", ""));
                }
                // Script elements are removed so the extracted body carries none of them.
                content.select("script").forEach(element -> element.remove());
                String body = content.outerHtml();
                topics.add(new ForumNode(
                        1,
                        postId, postNumber, postTime, author, authorUrl, avatar, authorInfo, body));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        // An anchor in the location, such as viewtopic.php?t=5#p123, adds a type 2 node holding
        // p123 without the #.
        if (doc.location().contains("#p")) {
            Matcher matcher = Pattern.compile("#p\\d+").matcher(doc.location());
            if (matcher.find()) topics.add(new ForumNode(2, matcher.group().substring(1)));
        }
        // The topic URL (type 3) and the reply link (type 4) are added only when a cookie is set.
        // The reply href is read as empty when there is no .reply-icon anchor.
        if (!CurrentForum.getCookie().isEmpty()) {
            topics.add(new ForumNode(3, doc.location()));

            String replyUrl = doc.select(".reply-icon").select("a").attr("href");
            replyUrl = resolveUrl(replyUrl, "");
            topics.add(new ForumNode(4, replyUrl));
        }

        // Pagination is added after all posts and markers, so it is the last node whenever its
        // parse succeeds.
        parsePagination(doc, topics);
        applyTitle(doc);
        return topics;
    }

    /**
     * Each dl is one topic row and yields a type 2 node; the title, author and last-post fields
     * follow the same null and index rules as forum rows.
     */
    public List<ForumNode> parseTopicRows(Element container) {
        List<ForumNode> topics = new ArrayList<>();
        ArrayList<Element> rows = container.select("dl");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String style = row.attr("style");
                if (!style.isEmpty()) style = style.substring(style.indexOf("(") + 1, style.indexOf(")"));
                String icon = resolveUrl(style, "file:///android_asset/img/topic_phpBB.png");
                String newPostHref = selectElements(row, "dt a:has(img)").attr("href");
                String newPostUrl = resolveUrl(newPostHref, "");
                String title = row.select(".topictitle").first().text();
                // A row with a new-post link gets its title wrapped in a strong tag.
                if (!newPostUrl.isEmpty()) title = "<strong>" + title + "</strong>";
                String url = resolveUrl(row.select(".topictitle").first().attr("href"), "");
                // The coloured username is tried first, and the member profile link supplies the
                // author only when that text is empty.
                String author = selectElements(row, "dt .username-coloured").first().text();
                if (author.isEmpty())
                    author = selectElements(row, "dt a[href*=member]").first().text();
                String replies = selectElements(row, ".posts").text();
                // The dfn label is removed before .lastpost is read, so the date text leaves it
                // out; this changes the document itself.
                row.select(".lastpost dfn").remove();
                String lastPostDate = selectElements(row, ".lastpost").text();
                String lastPostUrl = resolveUrl(selectElements(row, ".lastpost a:has(*)").attr("href"), "");
                String lastPostIcon = resolveUrl(selectElements(row, ".lastpost img").attr("src"), "file:///android_asset/img/lastpost_phpBB.png");
                topics.add(new ForumNode(
                        2,
                        icon, newPostUrl, title, url,
                        author, replies, lastPostDate, lastPostUrl, lastPostIcon));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return topics;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> posts = new ArrayList<>();
        ArrayList<Element> postsEl = doc.select(".post");
        for (int i = 0; i < postsEl.size(); i++) {
            Element post = postsEl.get(i);
            try {
                // The first dd holds the date. The first and last dd>a links give the forum and
                // topic names, and they are the same element when only one link exists.
                String date = selectElements(post, ".postprofile dd").first().text();
                String forumName = selectElements(post, ".postprofile dd>a").first().text();
                String topicTitle = selectElements(post, ".postprofile dd>a").last().text();
                String postUrl = resolveUrl(post.select(".searchresults a").attr("href"), "");
                String author = post.select(".author").text();
                String body = post.select(".content").html();
                posts.add(new ForumNode(
                        1,
                        date, forumName, topicTitle, postUrl, author, body));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        parsePagination(doc, posts);
        applyTitle(doc);
        return posts;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document doc) {
        // Delegates to parseForumView, so topic search results get the same row handling and
        // pagination node.
        return parseForumView(doc);
    }

    @Override
    public List<ForumNode> parseForumView(Document doc) {
        List<ForumNode> topics = new ArrayList<>();
        for (Element container : doc.select(".topiclist")) {
            // Lists with the topics class are read as topic rows and all others as forum rows, in
            // document order.
            topics.addAll(!container.hasClass("topics") ? parseForumRows(container) : parseTopicRows(container));
        }
        parsePagination(doc, topics);
        applyTitle(doc);
        return topics;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> topics = new ArrayList<>();
        // Rows are read like topic rows but without the replies column or the dfn removal, so each
        // type 2 node has one field fewer.
        ArrayList<Element> rows = doc.select(".cplist dl");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String style = row.attr("style");
                if (!style.isEmpty()) style = style.substring(style.indexOf("(") + 1, style.indexOf(")"));
                String icon = resolveUrl(style, "file:///android_asset/img/topic_phpBB.png");
                String newPostHref = selectElements(row, "dt a:has(img)").attr("href");
                String newPostUrl = resolveUrl(newPostHref, "");
                String title = row.select(".topictitle").first().text();
                if (!newPostUrl.isEmpty()) title = "<strong>" + title + "</strong>";
                String url = resolveUrl(row.select(".topictitle").first().attr("href"), "");
                String author = selectElements(row, "dt .username-coloured").first().text();
                if (author.isEmpty())
                    author = selectElements(row, "dt a[href*=member]").first().text();
                String lastPostDate = selectElements(row, ".lastpost").text();
                String lastPostUrl = resolveUrl(selectElements(row, ".lastpost a:has(*)").attr("href"), "");
                String lastPostIcon = resolveUrl(selectElements(row, ".lastpost img").attr("src"), "file:///android_asset/img/lastpost_phpBB.png");
                topics.add(new ForumNode(
                        2,
                        icon, newPostUrl, title, url,
                        author, lastPostDate, lastPostUrl, lastPostIcon));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return topics;
    }

    @Override
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();
        ArrayList<Element> profiles = doc.select("#viewprofile");
        for (int i = 0; i < profiles.size(); i++) {
            Element profile = profiles.get(i);
            try {
                String userName = profile.select(".left-box.details span").text();
                String avatarUrl = resolveUrl(profile.select(".left-box img:nth-child(1)").attr("src"), "");
                String postsLinkText = selectElements(profile, "a[href*=search.php?author_id=]").text();
                String postsUrl = resolveUrl(selectElements(profile, "a[href*=search.php?author_id=]").attr("href"), "");
                // Removal comes after the posts link and avatar are read; in the other order a
                // posts link inside the details box would be gone before it was read.
                profile.select(".left-box.details a, select, input").remove();
                String body = selectElements(profile, ".left-box.details").outerHtml();
                // Two empty strings fill the unused slots between the posts URL and the body.
                nodes.add(new ForumNode(
                        1,
                        userName, avatarUrl, postsLinkText, postsUrl, "", "", body));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        applyTitle(doc);
        return nodes;
    }
}
