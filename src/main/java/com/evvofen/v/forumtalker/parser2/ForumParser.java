/*
 * Turns fetched forum HTML pages, already parsed by jsoup, into flat lists of ForumNode values:
 * the board index, a forum's subforums and topics, a topic's posts, search results, subscriptions
 * and member profiles. Each parse method selects table rows by CSS position and reads text and
 * attributes cell by cell. Every link goes through resolveUrl, so relative and protocol-relative
 * addresses become absolute against CurrentForum's base URL. A row that lacks an expected element
 * is dropped through onParseError while the other rows are still parsed. Paged views end with a
 * pager node from addPagination, and most views call applyTitle last.
 */
package com.evvofen.v.forumtalker.parser2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;

public class ForumParser extends PostParser {

    // Makes a link absolute against the current forum, falling back to defaultUrl when empty
    @Override
    protected String resolveUrl(String url, String defaultUrl) {
        // An empty value takes the default as given, without resolving it, so bundled asset paths
        // pass through unchanged apart from the final cleanup.
        if (url.isEmpty()) {
            url = defaultUrl;
        }
        else if (!url.matches("^(//|http|data:image).*")) {
            url = CurrentForum.getBaseUrl() + url;
        }
        else if (url.startsWith("//")) {
            url = "http:" + url;
        }

        // Collapses a doubled forum segment that joining can produce, e.g.
        // "/forum/index.php/forum/x" and "/forum//forum/x" both become "/forum/x".
        return url.replaceAll("/forum/(index.php)?/forum/", "/forum/");
    }

    /**
     * Percent-encodes the id for use inside the generated link and image URL. UTF-8 is always
     * supported by the JVM, so the empty fallback is not expected to occur.
     */
    private static String encodeVideoId(String id) {
        try {
            return URLEncoder.encode(id, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override public List<ForumNode> parseIndex(Document html) {
        List<ForumNode> categories = new ArrayList<ForumNode>();

        // Each block whose id contains fo_ followed by digits is one category. Its heading link
        // text becomes a category node, and the block's forum rows become children of the node
        // just added.
        Elements subForums = html.select("div[id~=fo_\\d+]");
        for (Element section : subForums) {
            categories.add(new ForumNode(1, section.select(".maintitle p:not(.expand) a").text()));

            List<ForumNode> forums = parseForumRows(section);
            categories.get(categories.size() - 1).addChildren(forums);
        }

        applyTitle(html);

        return categories;
    }

    public List<ForumNode> parseForumRows(Element section) {
        List<ForumNode> forums = new ArrayList<ForumNode>();

        // Forum rows are table rows with at least five cells, which skips header rows. Cells read:
        // 1 icon, 2 title link, 3 topic count, 5 last post.
        Elements forumRows = section.select("tr:has(td:nth-child(5))");
        for (int i = 0; i < forumRows.size(); i++) {
            Element row = forumRows.get(i);

            // A missing element makes first() return null or an index run out, which lands in the
            // catch. That row is skipped and the remaining rows are still parsed.
            try {
                // A missing icon falls back to the bundled asset image, since resolveUrl returns
                // the default for an empty src.
                String iconUrl = resolveUrl(selectElements(row, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String title = row.select("td:nth-child(2) a").first().text();
                String forumUrl = resolveUrl(row.select("td:nth-child(2) a").first().attr("href"), "");
                String lastPostTitle = selectElements(row, "td:nth-child(5) a[href*=topic]").text();
                String lastPostUrl = resolveUrl(selectElements(row, "td:nth-child(5) a:has(img)").attr("href"), "");
                String lastPostDate = selectElements(row, "td:nth-child(5) span:not(class)").first().ownText();
                String lastPostIconUrl = resolveUrl(selectElements(row, "td:nth-child(5) a>img").attr("src"), "file:///android_asset/img/lastpost_xf.png");
                String stats = "Topics: " + selectElements(row, "td:nth-child(3)").text();

                forums.add(new ForumNode(1, iconUrl, title, forumUrl, lastPostTitle, lastPostUrl, lastPostDate, lastPostIconUrl, stats));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        return forums;
    }

    public void addPagination(Document html, List<ForumNode> nodes) {
        try {
            Elements pagerLinks = html.select("[class^=page]");

            // Strips the current offset from the page address, whether written as &st=N, ?&st=N or
            // /+N. What remains is the base that new offsets are appended to.
            String baseLink = html.location().replaceAll("((\\?)?&st=|/\\+).*", "");
            int curPage = Integer.parseInt(pagerLinks.select(".pagecurrent").first().text());
            // Non-digits are removed from the first page-link label, so surrounding text is
            // dropped and only the number remains.
            int lastPage = Integer.parseInt(pagerLinks.select(".pagelink").first().text().replaceAll("\\D", ""));

            // Number of items per page, derived from the "st" offset of a known page
            int step = 1;
            // The last page has no later link to measure from, so the step comes from the current
            // URL's own offset. At offset 40 on page 3, step is 40 / 2 = 20; without an offset it
            // stays 1.
            if (curPage == lastPage) {
                Matcher matcher = Pattern.compile("(&st=|/\\+)\\d+").matcher(html.location());
                if (matcher.find()) {
                    step = Integer.parseInt(matcher.group().replaceAll("\\D", "")) / (curPage - 1);
                }
            }
            else {
                // Otherwise the highest numbered link gives the step: a link labelled 5 with
                // offset 80 yields 80 / 4 = 20.
                Element lastLink = pagerLinks.select(".pagelink>a:matchesOwn(\\d+)").last();
                String href = lastLink.attr("href");

                step = Integer.parseInt(href.replaceAll(".*(&st=|/\\+)", "")) / (Integer.parseInt(lastLink.text()) - 1);
            }

            // Offsets are zero based, so page p starts at (p-1)*step. With step 20 on page 3 of 5,
            // prev uses offset 20 and next uses 60. Page 1 keeps prev at 0, and the last page
            // keeps next on itself.
            String prevUrl =  (curPage <= 1 ? baseLink + "?&st=" + 0                            : baseLink + "?&st=" + (curPage - 2) * step);
            String nextUrl =  (curPage >= lastPage ? baseLink + "?&st=" + (curPage - 1) * step  : baseLink + "?&st=" + curPage * step);
            // JavaScript expression evaluated in the page to jump to the entered page number
            String loadUrl = "'" + baseLink + "?&st=' + ((document.getElementById('input_page').value - 1) * " + step + ")";

            // The pager values are carried as strings, including step, so the view can compute
            // offsets itself.
            nodes.add(new ForumNode(0, loadUrl, String.valueOf(curPage), String.valueOf(lastPage), String.valueOf(step), prevUrl, nextUrl));
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
    }

    @Override public List<ForumNode> parseTopicPosts(Document html) {
        List<ForumNode> posts = new ArrayList<ForumNode>();

        // Each post is a table containing a .postdetails cell. Row 1 holds the anchor, number,
        // date and author, row 2 holds the avatar and member info, and .postcolor holds the body.
        Elements postRows = html.select("table:has(.postdetails)");
        for (int i = 0; i < postRows.size(); i++) {
            try {
                Element post = postRows.get(i);

                // The anchor name minus its first five characters is the post id. A name shorter
                // than that throws StringIndexOutOfBoundsException, which the catch treats like
                // any other missing part.
                String postId = post.select("tr:nth-child(1) td:nth-child(1) a[name]").attr("name").substring(5);
                String postNumber = post.select("tr:nth-child(1) td:nth-child(2) a[onclick^=link_to_post]").text();
                String postDate = post.select("tr:nth-child(1) td:nth-child(2) .postdetails").first().text();

                String userName = post.select("tr:nth-child(1) td:nth-child(1) .normalname").text();
                String userUrl = resolveUrl(post.select("tr:nth-child(1) td:nth-child(1) .normalname a").attr("href"), "");

                // When the author has no .normalname text, the name falls back to the bold text
                // and the profile link to the popup menu's showuser link.
                if (userName.isEmpty()) {
                    userName = post.select("tr:nth-child(1) td:nth-child(1) b").text();
                    userUrl = resolveUrl(post.select(".popupmenu-item a[href*=showuser=]").attr("href"), "");
                }

                // The avatar is first looked up as an image inside a profile link, then as any
                // image whose source contains uploads/av- or avatars/av-.
                String userAvatarUrl = resolveUrl(selectElements(post, "tr:nth-child(2) td:nth-child(1) .postdetails a[href*=showuser=] img").attr("src"), "");
                if (userAvatarUrl.isEmpty()) {
                    userAvatarUrl = resolveUrl(selectElements(post, "tr:nth-child(2) td:nth-child(1) .postdetails img[src~=(uploads|avatars)/av-]").attr("src"), "");
                }

                String userInfo = post.select("tr:nth-child(2) td:nth-child(1) .postdetails").text();

                Elements postData = post.select(".postcolor");
                // Rewrites every link and image source in the body to an absolute address before
                // the HTML is stored. An element with both attributes has only src rewritten.
                for (Element link : postData.select("[src], [href]")) {
                    if (link.hasAttr("src")) {
                        link.attr("src", resolveUrl(link.attr("src"), ""));
                    }
                    else {
                        link.attr("href", resolveUrl(link.attr("href"), ""));
                    }
                }

                // Replace embedded YouTube players with a clickable preview image
                Elements videos = postData.select("iframe[src*=youtube]");
                for (Element video : videos) {
                    // The id is the embed URL with everything through /embed/ and any query
                    // removed, e.g. .../embed/abc?rel=0 gives abc.
                    String videoId = encodeVideoId(video.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    org.jsoup.nodes.DataNode videoHtml = new org.jsoup.nodes.DataNode("<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>", "");
                    // A DataNode is written out unescaped, so the markup string is inserted as
                    // real HTML in place of the iframe.
                    video.replaceWith(videoHtml);
                }

                // Scripts inside the body are removed so they don't end up in the stored HTML
                // string.
                Elements scripts = postData.select("script");
                for (Element script : scripts) {
                    script.remove();
                }

                String postDataString = postData.outerHtml();
                posts.add(new ForumNode(1, postId, postNumber, postDate, userName, userUrl, userAvatarUrl, userInfo, postDataString));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        // When the URL targets a post anchor, a node with that anchor's number is appended, e.g.
        // #entry123 gives 123.
        if (html.location().contains("#entry")) {
            Matcher m = Pattern.compile("#entry\\d+").matcher(html.location());
            if (m.find()) {
                String entryId = m.group().substring(6);
                posts.add(new ForumNode(2, entryId));
            }
        }

        // These two nodes carrying the page address are added only when CurrentForum holds a
        // non-empty cookie.
        if (!CurrentForum.getCookie().isEmpty()) {
            posts.add(new ForumNode(3, html.location()));
            posts.add(new ForumNode(4, html.location()));
        }

        // Pagination and title run after all post nodes are built, so the pager node is the last
        // entry in the list.
        addPagination(html, posts);
        applyTitle(html);

        return posts;
    }

    public List<ForumNode> parseTopicList(Element page) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        // Topic rows have at least seven cells. Column 3 holds the title link and an optional
        // new-post icon link, column 4 views, column 5 replies and column 7 the last post.
        Elements topicList = page.select(".borderwrap tr:has(td:nth-child(7))");
        for (int i = 0; i < topicList.size(); i++) {
            Element row = topicList.get(i);

            try {
                String iconUrl = resolveUrl(selectElements(row, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String newPostUrl = resolveUrl(selectElements(row, "td:nth-child(3) a:not([title]):has(img)").attr("href"), "");
                String title = row.select("td:nth-child(3) a:not(:has(img))").first().text();
                // A non-empty new-post link marks the topic as having new posts, shown by wrapping
                // the title in strong tags.
                if (!newPostUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolveUrl(row.select("td:nth-child(3) a:not(:has(img))").first().attr("href"), "");
                String answers = selectElements(row, "td:nth-child(5)").text();
                String views = selectElements(row, "td:nth-child(4)").text();

                String lastPostDate = row.select("td:nth-child(7) span").first().ownText();
                // Some rows carry the date in an lhint div instead of a span, so the div is tried
                // when the span's own text is empty.
                if (lastPostDate.isEmpty()) {
                    lastPostDate = row.select("td:nth-child(7) div[id^=lhint]").first().ownText();
                }

                String lastPoster = row.select("td:nth-child(7) b>a").text();
                String lastPostUrl = resolveUrl(selectElements(row, "td:nth-child(7) a").first().attr("href"), "");
                String lastPostIconUrl = resolveUrl(selectElements(row, "td:nth-child(7) a>img").first().attr("src"), "file:///android_asset/img/lastpost_xf.png");

                topics.add(new ForumNode(2, iconUrl, newPostUrl, title, topicUrl, answers, views, lastPostDate + " by " + lastPoster, lastPostUrl, lastPostIconUrl));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        return topics;
    }

    @Override public List<ForumNode> parsePostSearchResults(Document html) {
        List<ForumNode> posts = new ArrayList<ForumNode>();

        Elements results = html.select(".borderwrap:has(.maintitle)");
        for (int i = 0; i < results.size(); i++) {
            Element result = results.get(i);

            try {
                String date = result.select("tr:nth-child(1) td:nth-child(2) .postdetails").text();
                String forumName = result.select("tr:nth-child(3) td:nth-child(2) a:nth-child(1)").text();
                String title = result.select(".maintitle").text();
                String url = resolveUrl(result.select("tr:nth-child(3) td:nth-child(2) a:nth-child(2)").attr("href"), "");
                String author = result.select("tr:nth-child(1) td:nth-child(1) .normalname").text();
                String postText = result.select(".postcolor").text();
                // Keeps at most 50 characters and always appends an ellipsis, so a 20-character
                // post shows all 20 characters followed by "...".
                String text = postText.substring(0, Math.min(50, postText.length())) + "...";

                posts.add(new ForumNode(1, date, forumName, title, url, author, text));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        addPagination(html, posts);
        applyTitle(html);

        return posts;
    }

    @Override public List<ForumNode> parseTopicSearchResults(Document html) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        // Same layout as parseTopicList but shifted: views come from column 6 and last post
        // details from column 8.
        Elements topicRows = html.select(".borderwrap tr:has(td:nth-child(7))");
        for (int i = 0; i < topicRows.size(); i++) {
            Element row = topicRows.get(i);

            try {
                String iconUrl = resolveUrl(selectElements(row, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String title = row.select("td:nth-child(3) a:not(:has(img))").first().text();
                String newPostUrl = resolveUrl(selectElements(row, "td:nth-child(3) a:not([title]):has(img)").attr("href"), "");
                if (!newPostUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolveUrl(row.select("td:nth-child(3) a:not(:has(img))").first().attr("href"), "");
                String answers = selectElements(row, "td:nth-child(5)").text();
                String views = selectElements(row, "td:nth-child(6)").text();

                String lastPostDate = row.select("td:nth-child(8) span").first().ownText();
                if (lastPostDate.isEmpty()) {
                    lastPostDate = row.select("td:nth-child(8) div[id^=lhint]").first().ownText();
                }

                String lastPoster = row.select("td:nth-child(8) b>a").text();
                String lastPostUrl = resolveUrl(selectElements(row, "td:nth-child(8) a").first().attr("href"), "");
                String lastPostIconUrl = resolveUrl(selectElements(row, "td:nth-child(8) a>img").first().attr("src"), "file:///android_asset/img/lastpost_xf.png");

                topics.add(new ForumNode(2, iconUrl, newPostUrl, title, topicUrl, answers, views, lastPostDate + " by " + lastPoster, lastPostUrl, lastPostIconUrl));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        addPagination(html, topics);
        applyTitle(html);

        return topics;
    }

    @Override public List<ForumNode> parseForumView(Document html) {
        List<ForumNode> nodes = new ArrayList<ForumNode>();

        // Subforum rows come first, then topics, then the pager node. Only the first fo_ block
        // supplies subforums.
        nodes.addAll(parseForumRows(selectElements(html, "div[id~=fo_\\d+]").first()));
        nodes.addAll(parseTopicList(html));
        addPagination(html, nodes);
        applyTitle(html);

        return nodes;
    }

    @Override public List<ForumNode> parseSubscriptions(Document html) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        // Subscription rows have at least six cells. Column 2 holds the title and new-post link,
        // and column 5 holds the last post date and poster.
        Elements topicRows = html.select("#ucpcontent tr:has(td:nth-child(6))");
        for (int i = 0; i < topicRows.size(); i++) {
            Element row = topicRows.get(i);
            try {
                String iconUrl = resolveUrl(selectElements(row, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String newPostUrl = resolveUrl(selectElements(row, "td:nth-child(2) a:has(img[title])").first().attr("href"), "");
                String title = row.select("td:nth-child(2) a:not(:has(img))").first().text();
                if (!newPostUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolveUrl(row.select("td:nth-child(2) a:not(:has(img))").first().attr("href"), "");
                String lastPostInfo = selectElements(row, "td:nth-child(5)").first().ownText() + " by " + selectElements(row, "td:nth-child(5) >a").text();
                // Empty strings fill the fields this table doesn't supply, and the bundled
                // last-post icon is always used.
                topics.add(new ForumNode(1, iconUrl, newPostUrl, title, topicUrl, "", lastPostInfo, "", "file:///android_asset/img/lastpost_xf.png"));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        return topics;
    }

    @Override public List<ForumNode> parseProfile(Document html) {
        List<ForumNode> profiles = new ArrayList<ForumNode>();

        Elements tbodyList = html.select("tbody:has(.pp-name)");
        for (int i = 0; i < tbodyList.size(); i++) {
            Element tbody = tbodyList.get(i);
            try {
                String ppName = tbody.select(".pp-name h3").text();
                String avatarUrl = resolveUrl(selectElements(tbody, ".pp-name img").first().attr("src"), "");

                String ppPosts;
                String postsUrl;
                String ppTopics;
                String topicsUrl;

                // The check runs over all matched profile bodies, not only the current one. Its
                // result picks which of the two layouts supplies the post and topic links.
                if(!tbodyList.select("#pp-content-tab-posts").isEmpty()) {
                    // Tabbed profile layout: build search links from the member id in the page URL
                    String userId = html.location().substring(html.location().lastIndexOf("=") + 1);

                    ppPosts = tbody.select("#pp-content-tab-posts").text();
                    postsUrl = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=getalluser&mid=" + userId;

                    ppTopics = tbody.select("#pp-content-tab-topics").text();
                    topicsUrl = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=gettopicsuser&mid=" + userId;
                }
                else {
                    ppPosts = tbody.select(".pp-tabwrap a[href*=CODE=getalluser]").text();
                    postsUrl = tbody.select(".pp-tabwrap a[href*=CODE=getalluser]").attr("href");

                    ppTopics = tbody.select(".pp-tabwrap a[href*=CODE=gettopicsuser]").text();
                    topicsUrl = tbody.select(".pp-tabwrap a[href*=CODE=gettopicsuser]").attr("href");
                }

                // The first .borderwrap directly inside a cell of this body holds the profile
                // content. Its links are made absolute before its HTML is stored.
                Element ppContentElement = tbody.select(">tr>td>.borderwrap").first();
                Elements ppContentLinks = ppContentElement.select("[src], [href]");
                for (Element link :ppContentLinks) {
                    if (link.hasAttr("src")) {
                        link.attr("src", resolveUrl(link.attr("src"), ""));
                    }
                    else {
                        link.attr("href", resolveUrl(link.attr("href"), ""));
                    }
                }
                String ppContent = ppContentElement.outerHtml();

                profiles.add(new ForumNode(1, ppName, avatarUrl, ppPosts, postsUrl, ppTopics, topicsUrl, ppContent));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        applyTitle(html);

        return profiles;
    }

}
