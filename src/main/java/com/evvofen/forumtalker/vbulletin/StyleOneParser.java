/*
 * Turns jsoup documents from one forum page style into flat lists of ForumNode values for the
 * board index, forum views, topics, search results, subscriptions and profiles. Each public parse
 * method selects rows or post blocks with CSS selectors and reads cells by fixed child position.
 * It passes raw links to resolveUrl with a fallback and packs the strings into a ForumNode in a
 * fixed field order. A row whose layout does not fit throws a null or index exception, which is
 * caught per row and handed to onParseError, so the rest of the page still parses. Paged views
 * then append a navigation node through addPageNav, and most views end with applyTitle.
 */
package com.evvofen.forumtalker.vbulletin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;

public class StyleOneParser extends PostParser {
    /**
     * Percent-encodes a video id before it is placed inside a URL and an onclick attribute. Every
     * Java runtime must support UTF-8, so the empty-string fallback is not reached in practice.
     */
    private static String encodeVideoId(String videoId) {
        try {
            return URLEncoder.encode(videoId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public List<ForumNode> parseIndex(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        // The union selector returns headers and forum tables in document order, which is what
        // lets each table attach to the header just before it. A tbody counts as a forum block
        // only if it contains an element whose id matches f followed by digits.
        for (Element block : doc.select("[class^=tcat], [class^=tborder]>tbody:has([id~=f\\d+])")) {
            if (block.select("[id~=f\\d+]").isEmpty()) {
                // category header
                String title = block.select("a").text();
                // A header with empty link text adds no node, so the forums after it are appended
                // to the previous category instead.
                if (!title.isEmpty()) {
                    items.add(new ForumNode(1, title));
                }
                continue;
            }
            // forums before the first header go into an untitled category
            if (items.isEmpty()) {
                items.add(new ForumNode(1, ""));
            }
            // Forum rows always go to the last node in the list, which is the most recent kept
            // category header.
            items.get(items.size() - 1).addChildren(parseForumRows(block));
        }
        applyTitle(doc);
        return items;
    }

    /**
     * Builds one node, tagged 1, per table row with eight strings: icon, title, forum URL,
     * last-post title and URL, last-post info, last-post icon and a "Threads: " label. Rows
     * without a linked title or without enough cells throw, and are skipped after onParseError.
     */
    public List<ForumNode> parseForumRows(Element table) {
        List<ForumNode> items = new ArrayList<>();
        Elements rows = table.select("tr");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                Element iconCell = row.child(0);
                String icon = resolveUrl(selectElements(iconCell, "img[id^=forum_statusicon]").attr("src"), "file:///android_asset/img/forum_v.3.8.png");
                int column;
                // The title column depends on the icon cell. If that cell has neither class
                // alt1Active nor an id, the title sits in column 1; otherwise it is in column 0.
                // The last-post cell is at column+1 and the thread count at column+2.
                if (!iconCell.hasClass("alt1Active") && !iconCell.hasAttr("id")) {
                    column = 1;
                } else {
                    column = 0;
                }
                // first() is null when no link with non-empty text exists, so such rows end in the
                // caught NullPointerException.
                String title = row.child(column).select("a:matches(.+)").first().text();
                String forumUrl = resolveUrl(row.child(column).select("a:matches(.+)").first().attr("href"), "");
                column++;
                Element lastPostCell = row.child(column);
                String lastPostTitle = selectElements(lastPostCell, "div:nth-child(1) > span:nth-child(1)").text();
                String lastPostTitleUrl = resolveUrl(selectElements(lastPostCell, "div:nth-child(1) > span:nth-child(1) a").attr("href"), "");
                String lastPostInfo = selectElements(lastPostCell, "div>div:has(.time)").text();
                String lastPostIcon = resolveUrl(selectElements(lastPostCell, "a[href*=#post] img").attr("src"), "file:///android_asset/img/lastpost_v.3.8.png");
                String threads = "Threads: " + selectElements(row.child(column + 1), "*").text();
                String[] fields = new String[] {
                        icon, title, forumUrl, lastPostTitle, lastPostTitleUrl, lastPostInfo, lastPostIcon, threads
                };
                items.add(new ForumNode(1, fields));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return items;
    }

    /**
     * Appends one navigation node, tagged 0, built from the first div.pagenav. The base page URL
     * is CurrentForum's base URL plus the control's title attribute, cut at the first ampersand,
     * so any query parameters from there on are dropped before "&page=" is added. A page without
     * the nav block throws inside the try, so no node is added and onParseError is called.
     */
    public void addPageNav(Document doc, List<ForumNode> items) {
        try {
            Element nav = doc.select("div.pagenav").first();
            String pageUrl = CurrentForum.getBaseUrl()
                    + nav.select(".vbmenu_control:has(a[name=PageNav])").attr("title").replaceAll("&.*", "");
            String pageInfo = nav.getElementsByTag("td").first().text();
            // first number is the current page, second the page count
            Matcher matcher = Pattern.compile("\\d+").matcher(pageInfo);
            int currentPage;
            if (matcher.find()) {
                currentPage = Integer.parseInt(matcher.group());
            } else {
                currentPage = 0;
            }
            int pageCount;
            if (matcher.find()) {
                pageCount = Integer.parseInt(matcher.group());
            } else {
                pageCount = 0;
            }
            // Previous and next are clamped. On page 1 prev still points to page 1, and on the
            // last page next points to the current page. For 3 of 10 the links go to pages 2 and
            // 4.
            String prevUrl;
            if (currentPage <= 1) {
                prevUrl = pageUrl + "&page=" + 1;
            } else {
                prevUrl = pageUrl + "&page=" + (currentPage - 1);
            }
            String nextUrl;
            if (currentPage >= pageCount) {
                nextUrl = pageUrl + "&page=" + currentPage;
            } else {
                nextUrl = pageUrl + "&page=" + (currentPage + 1);
            }
            // This is a JavaScript expression string, not a URL: once evaluated in the page, it
            // joins the page URL with the value of the input_page element. The node then carries
            // current page, page count, first page "1", prev URL and next URL.
            String jumpScript = "'" + pageUrl + "&page=' + (document.getElementById('input_page').value)";
            items.add(new ForumNode(0, jumpScript, String.valueOf(currentPage), String.valueOf(pageCount),
                    String.valueOf(1), prevUrl, nextUrl));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        // Selects the tbody of each table whose id matches post plus digits; that table's id is
        // kept as the post id.
        Elements posts = doc.select("[id~=post\\d+]>tbody");
        for (int i = 0; i < posts.size(); i++) {
            Element post = posts.get(i);
            try {
                String postId = post.parent().id();
                Element header = post.child(0);
                String number;
                String date;
                // Two header layouts are handled. With more than one header cell, the date is in
                // the first cell and the post-count link in the second; with a single cell, both
                // are nested inside it.
                if (header.children().size() > 1) {
                    number = "#" + header.child(1).select("a[id^=postcount]").text();
                    date = header.child(0).text();
                } else {
                    number = "#" + header.child(0).child(0).select("a[id^=postcount]").text();
                    date = header.child(0).child(1).text();
                }
                Element userCell = post.child(1).child(0);
                String author = userCell.select("[class*=username]").first().text();
                String authorUrl = resolveUrl(selectElements(userCell, "[class*=username]").first().attr("href"), "");
                String avatar = resolveUrl(userCell.select("a[href*=member]>img").attr("src"), "");
                String userInfo = userCell.select(".smallfont>div").text();
                // Links inside the message and fieldsets are rewritten in place through
                // resolveUrl; an element that has both attributes gets only its src rewritten.
                Elements content = post.select("[id^=post_message_], .fieldset");
                for (Element linked : content.select("[src], [href]")) {
                    if (linked.hasAttr("src")) {
                        linked.attr("src", resolveUrl(linked.attr("src"), ""));
                    } else {
                        linked.attr("href", resolveUrl(linked.attr("href"), ""));
                    }
                }
                // replace embedded YouTube players with a clickable preview
                for (Node frame : content.select("iframe[src*=youtube]")) {
                    // The regex drops everything up to "/embed/" and any query string, so
                    // ".../embed/abc123?rel=0" yields "abc123".
                    String videoId = encodeVideoId(frame.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    String preview = "<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="
                            + videoId + "'\">\n<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId
                            + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n</div></div>";
                    // A DataNode is written out as-is, so the preview markup goes into the post
                    // HTML without escaping.
                    frame.replaceWith(new org.jsoup.nodes.DataNode(preview, ""));
                }
                // Scripts are removed after the iframe swap, so the stored HTML keeps none of the
                // page's script tags.
                for (Element script : content.select("script")) {
                    script.remove();
                }
                // The outer HTML of every selected message and fieldset block is joined into the
                // single html field.
                String html = content.outerHtml();
                items.add(new ForumNode(1, postId, number, date, author, authorUrl, avatar, userInfo, html));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        // For a location such as ".../showthread.php?t=5#post123", the anchor node gets "post123".
        if (doc.location().contains("#post")) {
            String anchor = doc.location().replaceAll("^.*#", "");
            items.add(new ForumNode(2, anchor));
        }
        // Only with a non-empty cookie and at least one post are the page location and the table
        // id of the last post appended, in that order.
        if (CurrentForum.getCookie() != null && !CurrentForum.getCookie().isEmpty() && !posts.isEmpty()) {
            items.add(new ForumNode(3, doc.location()));
            items.add(new ForumNode(4, posts.get(posts.size() - 1).parent().id()));
        }
        addPageNav(doc, items);
        applyTitle(doc);
        return items;
    }

    /**
     * Builds one node tagged 2 per row under a threadbits_forum_ container, with nine strings in
     * the order shown below. Rows without a thread_title link throw on first() and are skipped.
     */
    public List<ForumNode> parseThreadRows(Element page) {
        List<ForumNode> items = new ArrayList<>();
        Elements rows = page.select("[id^=threadbits_forum_] tr");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String icon = resolveUrl(row.child(0).select("img[id^=thread_statusicon_]").attr("src"),
                        "file:///android_asset/img/topic_v.3.8.png");
                int column;
                // When the second cell has no id, an extra cell comes before the title, which is
                // then at column 2; otherwise it is at column 1. Last post and replies follow at
                // the next two positions.
                if (!row.child(1).hasAttr("id")) {
                    column = 2;
                } else {
                    column = 1;
                }
                Element titleCell = row.child(column);
                String newPostUrl = resolveUrl(titleCell.select("a[id^=thread_gotonew_]").attr("href"), "");
                String title = titleCell.select("a[id^=thread_title_]").first().text();
                // A thread with a go-to-new link is treated as unread, and its title is wrapped in
                // strong tags.
                if (!newPostUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String threadUrl = resolveUrl(titleCell.select("a[id^=thread_title_]").first().attr("href"), "");
                String author = titleCell.select("div.smallfont").text();
                column++;
                Element lastPostCell = row.child(column);
                String lastPostInfo = lastPostCell.text();
                String lastPostUrl = resolveUrl(lastPostCell.select("a[href*=#post]").attr("href"), "");
                String lastPostIcon = resolveUrl(lastPostCell.select("a>img").attr("src"), "file:///android_asset/img/lastpost_v.3.8.png");
                String replies = "Replies: " + row.child(column + 1).text();
                String[] fields = new String[] {
                        icon, newPostUrl, title, threadUrl, author, replies, lastPostInfo, lastPostUrl, lastPostIcon
                };
                items.add(new ForumNode(2, fields));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return items;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        Elements posts = doc.select("[id~=post\\d+]>tbody");
        for (int i = 0; i < posts.size(); i++) {
            Element post = posts.get(i);
            try {
                String header = post.child(0).child(0).ownText();
                String date = post.child(0).child(0).select("span").text();
                String title = post.child(1).child(0).child(1).text();
                String postUrl = resolveUrl(post.child(1).child(0).child(4).select("a").attr("href"), "");
                String thread = post.child(1).child(0).child(3).text();
                // The regex cuts away the leading part that ends in two br tags, each followed by
                // one whitespace character, and keeps the message text after it.
                String message = post.child(1).child(0).child(4).select("em").html().replaceAll(".*<br>\\s<br>\\s", "");
                items.add(new ForumNode(1, header, date, title, postUrl, thread, message));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPageNav(doc, items);
        applyTitle(doc);
        return items;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        Elements rows = doc.select("table#threadslist tr");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String icon = resolveUrl(selectElements(row, "img[id^=thread_statusicon_]").attr("src"), "file:///android_asset/img/topic_v.3.8.png");
                String newPostUrl = resolveUrl(selectElements(row, "a[id^=thread_gotonew_]").attr("href"), "");
                String title = row.select("a[id^=thread_title_]").first().text();
                // Unlike parseThreadRows, unread state here comes from the status icon URL
                // containing "new".
                if (icon.contains("new")) {
                    title = "<strong>" + title + "</strong>";
                }
                String threadUrl = resolveUrl(row.select("a[id^=thread_title_]").first().attr("href"), "");
                // The author line is the last div inside the title cell, and replies come from the
                // first direct child cell that is centered.
                String author = selectElements(row, "td[id^=td_threadtitle_] div").last().text();
                String replies = "Replies: " + selectElements(row, "> td[align=center]").first().text();
                // The last-post cell is the first direct cell holding a div with a text-align
                // style.
                Element lastPostCell = selectElements(row, "> td:has(div[style*=text-align:])").first();
                String lastPostInfo = selectElements(lastPostCell, "*").first().text();
                String lastPostUrl = resolveUrl(selectElements(lastPostCell, "a[href*=#post]").attr("href"), "");
                String lastPostIcon = resolveUrl(selectElements(lastPostCell, "img").attr("src"), "file:///android_asset/img/lastpost_v.3.8.png");
                String[] fields = new String[] {
                        icon, newPostUrl, title, threadUrl, author, replies, lastPostInfo, lastPostUrl, lastPostIcon
                };
                items.add(new ForumNode(2, fields));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPageNav(doc, items);
        applyTitle(doc);
        return items;
    }

    @Override
    public List<ForumNode> parseForumView(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        for (Element table : doc.select("[class^=tborder]>tbody:has([id~=f\\d+])")) {
            items.addAll(parseForumRows(table));
        }
        items.addAll(parseThreadRows(doc));
        addPageNav(doc, items);
        applyTitle(doc);
        return items;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        Elements rows = doc.select("table.tborder").select("tr:has(td[id^=td_threadstatusicon])");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String icon = resolveUrl(selectElements(row, "img[id^=thread_statusicon_]").attr("src"), "file:///android_asset/img/topic_v.3.8.png");
                String newPostUrl = resolveUrl(selectElements(row, "a[id^=thread_gotonew_]").attr("href"), "");
                String title = row.select("a[id^=thread_title_]").first().text();
                if (icon.contains("new")) {
                    title = "<strong>" + title + "</strong>";
                }
                String threadUrl = resolveUrl(row.select("a[id^=thread_title_]").first().attr("href"), "");
                String author = selectElements(row, "td[id^=td_threadtitle_] div").last().text();
                Element lastPostCell = selectElements(row, ">td:has(div[style*=text-align:])").first();
                String lastPostInfo = selectElements(lastPostCell, "*").first().text();
                String lastPostUrl = resolveUrl(selectElements(lastPostCell, "a[href*=#post]").attr("href"), "");
                String lastPostIcon = resolveUrl(selectElements(lastPostCell, "img").attr("src"), "file:///android_asset/img/lastpost_v.3.8.png");
                String[] fields = new String[] {
                        icon, newPostUrl, title, threadUrl, author, lastPostInfo, lastPostUrl, lastPostIcon
                };
                items.add(new ForumNode(1, fields));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return items;
    }

    @Override
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> items = new ArrayList<>();
        Elements blocks = doc.select("#usercss");
        for (int i = 0; i < blocks.size(); i++) {
            Element block = blocks.get(i);
            try {
                String name = block.select("h1").first().text();
                String avatar = resolveUrl(block.select("#user_avatar").attr("src"), "");
                String firstLinkText = selectElements(block, ".statistics_group:nth-child(1) a").first().text();
                String firstLinkUrl = resolveUrl(selectElements(block, ".statistics_group:nth-child(1) a").first().attr("href"), "");
                String lastLinkText = selectElements(block, ".statistics_group:nth-child(1) a").last().text();
                String lastLinkUrl = resolveUrl(selectElements(block, ".statistics_group:nth-child(1) a").last().attr("href"), "");
                String fields = selectElements(block, ".profilefield_list").outerHtml();
                String[] values = new String[] {
                        name, avatar, firstLinkText, firstLinkUrl, lastLinkText, lastLinkUrl, fields
                };
                items.add(new ForumNode(1, values));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        applyTitle(doc);
        return items;
    }
}
