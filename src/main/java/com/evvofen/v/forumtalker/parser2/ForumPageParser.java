/*
 * Turns fetched forum pages into flat lists of ForumNode for display: the index, forum views,
 * topic posts, search results, subscriptions and profiles. Each parser walks repeated rows and
 * builds one node per row. A leading integer tags each node, and extra nodes tagged differently
 * (pagination, comment anchor, page location) are appended after the rows. A missing element in
 * one row surfaces as NullPointerException or IndexOutOfBoundsException; that is caught per row
 * and reported through onParseError, so the other rows survive. Most page-level parsers finish
 * with addPagination and applyTitle. Post bodies are rewritten in place in the jsoup tree, and raw
 * HTML is inserted as DataNode text, before being serialized.
 */
package com.evvofen.v.forumtalker.parser2;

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
import org.jsoup.nodes.DataNode;
import org.jsoup.select.Elements;

public class ForumPageParser extends PostParser {

    @Override
    public List<ForumNode> parseIndex(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();

        // Only rows carrying data-categoryid are categories; the forums inside each are parsed by
        // parseForumRows.
        Elements forumsRows = doc.select(".cForumRow[data-categoryid]");
        for (Element row : forumsRows) {
            try {
                String title = row.select(".cForumTitle a").text();
                ForumNode category = new ForumNode(1, title);
                List<ForumNode> forums = parseForumRows(row);

                // A category whose forums all failed to parse, or that has none, is left out.
                if(!forums.isEmpty()){
                    category.addChildren(forums);
                    forumNodes.add(category);
                }

            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }

        applyTitle(doc);

        return forumNodes;
    }

    public List<ForumNode> parseForumRows(Element row) {

        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> forumsRows = row.select(".ipsDataItem");

        for (int i = 0; i < forumsRows.size(); i++) {
            Element forum_row = forumsRows.get(i);

            try {
                String imgUrl = resolveUrl(selectElements(forum_row, ".ipsItemStatus").attr("src"), "file:///android_asset/img/forum_ipb4.png");
                // first() returns null when the title link is missing, and the resulting
                // NullPointerException skips just this row.
                String forumTitle = forum_row.select(".ipsDataItem_title a").first().text();
                String forumUrl = resolveUrl(forum_row.select(".ipsDataItem_title a").first().attr("href"), "");

                // The last-post block is read by list position: the second item holds the title
                // link and the fourth holds the date and its link.
                String lastPostTitle = selectElements(forum_row, ".ipsDataItem_lastPoster li:nth-child(2) a").text();
                String lastPostLink = resolveUrl(selectElements(forum_row, ".ipsDataItem_lastPoster li:nth-child(4) a").attr("href"), "");
                String lastPostDate = selectElements(forum_row, ".ipsDataItem_lastPoster li:nth-child(4)").text();

                String postCount = selectElements(forum_row, ".ipsDataItem_stats dt").text();
                // The prefix is added only when a count was found, so an absent count stays an
                // empty string.
                if (!postCount.isEmpty()) {
                    postCount = "Posts: " + postCount;
                }

                nodes.add(new ForumNode(1, imgUrl, forumTitle, forumUrl, lastPostTitle, lastPostLink, lastPostDate, "file:///android_asset/img/lastpost_ipb4.png", postCount));

            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }

        }

        return nodes;

    }

    public void addPagination(Document doc, List<ForumNode> nodes){
        try {
            // With no pagination block, body is null and the catch below returns without adding a
            // node; the broad catch also covers non-numeric page text.
            Element body = doc.select(".ipsPagination").first();
            // A trailing "?" on the form action is removed so the "?&page=" suffix does not double
            // it.
            String URL = body.select("form").attr("action").replaceAll("\\?$","");
            int currentPage = Integer.parseInt(body.select(".ipsPagination_active").text());
            int maxPages = Integer.parseInt(body.attr("data-pages"));

            // The previous and next links are clamped to the valid range. With currentPage 1 and
            // maxPages 5, prev is page=1 and next is page=2; with currentPage 5, next stays
            // page=5.
            String prevLink = currentPage <= 1 ? URL + "?&page=" + 1 : URL + "?&page=" + (currentPage-1);
            String nextLink = currentPage >= maxPages ? URL + "?&page=" + currentPage : URL + "?&page=" + (currentPage+1);

            // JavaScript expression that builds the page link from the page number input
            String pageInputURI = "'"+ URL + "?&page=" + "' + (document.getElementById('input_page').value)";
            // The pagination node holds the input expression, the current page, the last page, the
            // first page "1", and the previous and next links.
            nodes.add(new ForumNode(0, pageInputURI, String.valueOf(currentPage), String.valueOf(maxPages), String.valueOf(1), prevLink, nextLink));

        }catch (Exception e){
            onParseError();
        }

    }

    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> posts = doc.select(".cTopic .cPost");

        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);

                // The first 10 characters of the element id are dropped. A shorter id throws
                // StringIndexOutOfBoundsException, an IndexOutOfBoundsException caught below.
                String postId = post.id().substring(10);

                // Position is the 1-based index within this page, not across the whole topic.
                String position = String.valueOf(i+1);

                String time = post.select("time").text();
                String userName = post.select(".cAuthorPane_author strong").text();
                if (userName.isEmpty()){
                    userName = "Guest";
                }
                String userUrl = resolveUrl(post.select(".cAuthorPane_photo a").attr("href"), "");
                String avaUrl = resolveUrl(selectElements(post, ".cAuthorPane_photo img").attr("src"), "");
                String rankLocation = selectElements(post, ".cAuthorPane_info .ipsType_light").text();

                Elements body = post.select(".cPost_contentWrap div[data-role=commentContent]");

                // When an element has both attributes, only src is rewritten through resolveUrl.
                for (Element media : body.select("[src], [href]")) {
                    String url = media.hasAttr("src") ? resolveUrl(media.attr("src"), "") : resolveUrl(media.attr("href"), "");
                    if (media.hasAttr("src")) media.attr("src", url);
                    else {
                        media.attr("href", url);
                    }
                }

                for (Element videoFrame : body.select("iframe[src*=youtube]")) {
                    String src = videoFrame.attr("src");
                    // Everything up to "/embed/" and any query string are removed, so
                    // ".../embed/abc?x=1" gives "abc", which is then URL-encoded.
                    String videoId = encodeUrlComponent(src.replaceAll("^.*/embed/|\\?.*$", ""));
                    String iframe = "<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="
                            + videoId + "'\">\n<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId
                            + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n</div></div>";
                    // A DataNode is written out verbatim, so the thumbnail markup is inserted
                    // unescaped in place of the iframe.
                    videoFrame.replaceWith(new DataNode(iframe, ""));
                }

                // Quotes are replaced one at a time, selecting the remaining ones again after each replacement
                Elements quotes = body.select(".ipsQuote[data-cite]");
                while (!quotes.isEmpty()) {
                    // The last match is taken so that a nested quote, which follows its parent in
                    // document order, is converted before that parent. The parent's html() then
                    // already contains the converted inner block.
                    Element quote = quotes.last();
                    // The citation is escaped because the DataNode inserts it as raw HTML.
                    String cite = escapeHtml(quote.attr("data-cite"));


                    StringBuilder quoteBuilder = new StringBuilder();
                    quoteBuilder.append("\n<blockquote class=\"ips4Quote\">\n");
                    quoteBuilder.append("<div class=\"ips4Quote_citation\"><a href=\"#\" data-action=\"toggleQuote\">&nbsp;</a>" + cite + "</div>");
                    quoteBuilder.append(quote.html());
                    quoteBuilder.append("\n</blockquote>");

                    quote.replaceWith(new DataNode(quoteBuilder.toString(), ""));
                    // The new block is text, not elements, so each pass removes one match and the
                    // loop ends. The reselect omits the data-cite filter, so a quote without it is
                    // also converted, with an empty citation.
                    quotes = body.select(".ipsQuote");
                }


                // Scripts are dropped so that they are not carried into the serialized body.
                for (Element script : body.select("script")) {
                    script.remove();
                }

                String bodyContent = body.html();

                nodes.add(new ForumNode(
                        1,
                        postId,
                        position,
                        time,
                        userName,
                        userUrl,
                        avaUrl,
                        rankLocation,
                        bodyContent)
                );

            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }


        // For a location ending "#comment-123", the match is "#comment-123" and substring(9)
        // strips "#comment-", leaving "123".
        Matcher matcher = Pattern.compile("#comment-\\d+").matcher(doc.location());
        if (matcher.find()) {
            nodes.add(new ForumNode(2, matcher.group().substring(9)));

        }

        // The two nodes built from the page location are added only when a cookie is held.
        if(!CurrentForum.getCookie().isEmpty()){
            nodes.add(new ForumNode(3, doc.location()));
            nodes.add(new ForumNode(4, doc.location()));
        }

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }

    public List<ForumNode> parseTopicRows(Element row) {

        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> topicRows = row.select(".cTopicList .ipsDataItem");

        for (int i = 0; i < topicRows.size(); i++) {
            Element topic_row = topicRows.get(i);
            try {
                String newPostURL = resolveUrl(selectElements(topic_row, ".ipsDataItem_icon a").attr("href"), "");

                String topicTitle = topic_row.select(".ipsDataItem_title a").first().text();
                // A row with a new-post link gets the unread icon and a bold title; a row without
                // one gets the read icon.
                String imgUrl = newPostURL.isEmpty() ? "file:///android_asset/img/topic_read_ipb4.png" : "file:///android_asset/img/topic_unread_ipb4.png";
                if (!newPostURL.isEmpty()) {
                    topicTitle = "<strong>" + topicTitle + "</strong>";
                }
                String topicUrl = resolveUrl(topic_row.select(".ipsDataItem_title a").first().attr("href"), "");

                String authorInfo = selectElements(topic_row, ".ipsDataItem_meta .ipsType_break").text();

                String replies = selectElements(topic_row, ".ipsDataItem_stats li:nth-child(1)").text();

                String lastPostInfo = selectElements(topic_row, ".ipsDataItem_lastPoster li:nth-child(3)").text();
                String lastPoster = selectElements(topic_row, ".ipsDataItem_lastPoster li:nth-child(2)").text();

                // The poster name is appended even when either part is empty, which can leave just
                // " by ".
                lastPostInfo += " by " + lastPoster;
                String lastPostUrl = resolveUrl(selectElements(topic_row, ".ipsDataItem_lastPoster li:nth-child(3) a").attr("href"), "");

                nodes.add(new ForumNode(2, imgUrl, newPostURL, topicTitle, topicUrl, authorInfo, replies, lastPostInfo, lastPostUrl, "file:///android_asset/img/lastpost_ipb4.png"));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }

        return nodes;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> posts = doc.select("#elSearch_main .ipsStreamItem");

        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);

                String timeStamp = post.select("time").text();

                String forum = post.select(".ipsStreamItem_status a").text();

                String title = post.select(".ipsStreamItem_title .ipsContained a").text();
                String postLink = resolveUrl(post.select(".ipsStreamItem_title .ipsContained a").first().attr("href"), "");

                // ownText takes only the text directly inside the status element, not the text of
                // its child links.
                String author = selectElements(post, ".ipsStreamItem_status").first().ownText();

                String excerpt = post.select(".ipsType_richText").text();
                // The excerpt is cut at 50 characters and "..." is always appended: a
                // 120-character text gives its first 50 characters plus "...", and a 10-character
                // text keeps all 10 plus "...".
                excerpt = excerpt.substring(0, Math.min(50, excerpt.length())) + "...";

                nodes.add(new ForumNode(1, timeStamp, forum, title, postLink, author, excerpt));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> results = doc.select("#elSearch_main .ipsStreamItem");

        for (int i = 0; i < results.size(); i++) {
            try {
                Element result = results.get(i);


                // The icon is the author's photo when present; otherwise resolveUrl receives the
                // unread-topic image path.
                String iconUrl = selectElements(result, ".ipsUserPhoto img").attr("src");
                String newPostURL = resolveUrl(selectElements(result, ".ipsStreamItem_unread span a").attr("href"), "");
                iconUrl = resolveUrl(iconUrl, "file:///android_asset/img/topic_unread_ipb4.png");

                String title = result.select(".ipsStreamItem_title .ipsContained a").first().text();
                if (!newPostURL.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }

                String topicUrl = resolveUrl(result.select(".ipsStreamItem_title .ipsContained a").first().attr("href"), "");

                String authorInfo = selectElements(result, ".ipsStreamItem_status").first().ownText();

                String stats = selectElements(result, ".ipsStreamItem_meta li:has(.fa-comment)").text();

                String lastTimeStamp = selectElements(result, "time").text();

                // A findComment link is cut at that parameter and switched to getLastComment; for
                // example "t/5/?do=findComment&comment=9" becomes "t/5/?do=getLastComment". Any
                // other URL gets "?do=getLastComment" appended.
                String lastPostURL = topicUrl.contains("do=findComment") ? topicUrl.substring(0, topicUrl.indexOf("do=findComment")) + "do=getLastComment"
                        : topicUrl + "?do=getLastComment";

                nodes.add(new ForumNode(2, iconUrl, newPostURL, title, topicUrl, authorInfo, stats, lastTimeStamp, lastPostURL, "file:///android_asset/img/lastpost_ipb4.png"));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }

    @Override
    public List<ForumNode> parseForumView(Document doc) {

        List<ForumNode> nodes = new ArrayList<>();

        // Subforums come from the first forum list and are followed by the topic rows, so
        // subforums always precede topics in the result.
        nodes.addAll(parseForumRows(selectElements(doc, ".cForumList").first()));

        nodes.addAll(parseTopicRows(doc));

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }


    @Override
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> topics = doc.select(".cFollowedContent .ipsDataItem");

        for (int i = 0; i < topics.size(); i++) {
            Element topic = topics.get(i);

            try {
                String title = topic.select(".ipsDataItem_title .ipsType_break a").first().text();

                String topicUrl = resolveUrl(topic.select(".ipsDataItem_title .ipsType_break a").first().attr("href"), "");

                // The new-post and last-post links are formed by appending a query to the topic
                // URL, assuming it has none of its own.
                String newPostUrl = topicUrl + "?do=getNewComment";

                String updates = selectElements(topic, ".ipsDataItem_meta .ipsType_break").text();

                String lastPostUrl = topicUrl + "?do=getLastComment";
                // The status icon is always the unread image here, and one field is left empty.
                nodes.add(new ForumNode(1, "file:///android_asset/img/topic_unread_ipb4.png", newPostUrl, title, topicUrl, updates, "", lastPostUrl, "file:///android_asset/img/lastpost_ipb4.png"));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }

        return nodes;
    }

    @Override
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> profiles = doc.select("#ipsLayout_mainArea");

        for (int i = 0; i < profiles.size(); i++) {
            Element profile = profiles.get(i);

            try {
                String userName = profile.select(".cProfileHeader_name h1").text();

                String userPhoto = resolveUrl(profile.select("#elProfilePhoto img").attr("src"), "");

                // outerHtml keeps the stats list as markup instead of flattening it to text.
                String userStats =  selectElements(profile, "#elProfileStats .ipsList_inline").outerHtml();

                nodes.add(new ForumNode(1, userName, userPhoto, "", "", "", "", userStats));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                onParseError();
            }
        }

        applyTitle(doc);

        return nodes;
    }

    private static String encodeUrlComponent(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback is
            // not reached in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Escapes the five HTML-special characters; used for the quote citation that is inserted as
     * raw markup.
     */
    private static String escapeHtml(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
