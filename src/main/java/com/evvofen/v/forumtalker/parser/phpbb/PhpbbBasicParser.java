/*
 * Turns phpBB-style forum pages loaded as jsoup Documents into flat lists of ForumNode items for
 * display: the board index, board rows, topic lists, posts, search results, subscriptions and
 * profiles. Each parse method selects repeated blocks, pulls strings out of each block and builds
 * a ForumNode whose first number marks the kind of entry. A block that throws NullPointerException
 * or IndexOutOfBoundsException is skipped through onParseError, and the other blocks still parse.
 * Every link passes through resolveUrl, so relative paths become absolute against CurrentForum's
 * base URL. List pages end with a pagination node from addPagination, and most methods call
 * applyTitle last.
 */
package com.evvofen.v.forumtalker.parser.phpbb;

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

public class PhpbbBasicParser extends PostParser {

    @Override
    protected String resolveUrl(String url, String defaultUrl){
        if (url.isEmpty()) url = defaultUrl;
        else if (!url.matches("^(//|http|data:image).*"))
            url = CurrentForum.getBaseUrl() + url;
        else if (url.startsWith("//"))
            url = "http:" + url;
        // A doubled forum segment left by prefixing collapses, for example
        // "/forum/index.php/forum/x" becomes "/forum/x".
        return url.replaceAll("/forum/(index.php)?/forum/", "/forum/");
    }

    /**
     * This encodes a value for use inside a URL. If UTF-8 were unsupported, the result would be an
     * empty string.
     */
    private static String encodeUrlPart(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Headers and content blocks are visited in document order, so each content block's boards
     * attach to the most recent category header.
     */
    @Override
    public List<ForumNode> parseIndex(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        //цикл создающий категории
        for (Element element : doc.select("#boardindex_table .header, #boardindex_table .content")) {
            if (element.hasClass("header")){
                // The unread-link markup is removed first so that it does not end up in the
                // category title text.
                element.select(".unreadlink").remove();
                parsedPage.add(new ForumNode(1, element.text()));
            } else if (element.hasClass("content")) {
                // Board rows that come before any header are put under a category with an empty
                // title, so the get below always has a node to use.
                if (parsedPage.isEmpty()) parsedPage.add(new ForumNode(1, ""));
                //обработка множества разделов
                parsedPage.get(parsedPage.size() - 1).addChildren(parseBoardRows(element));
            }
        }
        applyTitle(doc);
        return parsedPage;
    }

    //метод для парсинга разделов
    public List<ForumNode> parseBoardRows (Element rows){
        List<ForumNode> parsedPage = new ArrayList<>();
        ArrayList<Element> items = rows.select("tr:has(a[name])");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                String[] nodeArr = new String[8];
                //icon
                nodeArr[0] = resolveUrl(selectElements(item, ".icon img").attr("src"), "file:///android_asset/img/forum_xf.png");
                //subject
                nodeArr[1] = item.select(".info a[class^=subject]").first().text();
                //subject_url
                nodeArr[2] = resolveUrl(item.select(".info a[class^=subject]").first().attr("href"), "");
                //lastposter
                nodeArr[3] = selectElements(item, ".lastpost a").last().text();
                //lastposter_url
                nodeArr[4] = resolveUrl(selectElements(item, ".lastpost a").last().attr("href"), "");
                //lastpost_date
                String sLasPostDate = selectElements(item, ".lastpost").html();
                // Only the HTML after the last <br> is kept, with short closing tags removed, for
                // example "<a>Bob</a><br>Today, 10:15</span>" becomes "Today, 10:15". Without a
                // <br>, the whole cell HTML is kept.
                int indexBr = sLasPostDate.lastIndexOf("<br>");
                if (indexBr != -1)
                    sLasPostDate = sLasPostDate.substring(indexBr + 4).trim().replaceAll("</\\w{1,2}>", "");
                nodeArr[5] = sLasPostDate;
                //lastpost_img
                nodeArr[6] = "file:///android_asset/img/lastpost_xf.png";
                //stats
                nodeArr[7] = selectElements(item, ".stats").text().replaceAll("[\\d,]+\\s\\w+\\s", "");

                parsedPage.add(new ForumNode(1, nodeArr));

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                // This row is dropped and the loop goes on with the next row.
                onParseError();
            }
        }
        return parsedPage;
    }

    /**
     * This derives the page offset, the page size and the last offset from the canonical URL and
     * the last numbered page link, then adds a type 0 node with a jump expression, the current and
     * total page numbers, the page size and the prev and next URLs.
     */
    public void addPagination(Document doc, List<ForumNode> parsedPage) {
        try {
            String sUrlCanonical = doc.select("link[rel=canonical]").attr("href");
            // Trailing digits and an optional ".html" or "/" are removed to get the prefix, for
            // example "...topic=12.40" gives the prefix "...topic=12." and the offset 40.
            String sUrlPrefix = sUrlCanonical.replaceAll("\\d+(\\.html|/)?$", "");
            String sOffset = sUrlCanonical.replace(sUrlPrefix, "").replaceAll("\\.html|/", "");
            int offset = sOffset.isEmpty() ? 0 : Integer.parseInt(sOffset);

            Element lastPage = doc.select(".navPages:matchesOwn(\\d+)").last();
            String hreflast = lastPage.attr("href");
            int perPage;
            int lastOffset;
            Matcher m = Pattern.compile("\\d+($|\\.html|/)").matcher(hreflast);
            if (m.find()){
                lastOffset = Integer.parseInt(m.group().replaceAll("\\.html|/", ""));
                // The page size is the last offset divided by the last page number minus one, for
                // example a last link "...topic=12.80" labelled "3" gives 80/2 = 40.
                perPage = lastOffset == 0 ? offset : lastOffset /
                        (Integer.parseInt(lastPage.text())-1);
            } else perPage = lastOffset = offset;


            // On the first page, prev points back to offset 0. On the last page, next points to
            // the current offset and lastOffset is set to it.
            String prev = offset <= 0 ? sUrlPrefix+0 : sUrlPrefix + (offset - perPage);
            String next = offset < lastOffset ? sUrlPrefix + (offset + perPage) :
                    sUrlPrefix + (lastOffset = offset);

            // The jump string is a JavaScript expression that builds the URL from the page number
            // typed into input_page, for example page 3 with 40 per page gives the prefix plus 80.
            String jumpScript = "'" + sUrlPrefix + "' + ((document.getElementById('input_page').value - 1) * "
                    + perPage + ")";
            //клетка справочной информации
            parsedPage.add(new ForumNode(0, jumpScript, String.valueOf(offset/perPage +1),
                    String.valueOf(lastOffset/perPage +1),
                    String.valueOf(perPage), prev, next));
        } catch (Exception e){onParseError();}
    }

    //метод для парсинга тем
    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        //цикл для сообщений внутри топиков
        ArrayList<Element> items = doc.select("#forumposts div.post_wrapper");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                //message_id
                String sId = item.select(".inner").attr("id").replace("_", "");
                //message_number
                String sNum = selectElements(item, ".keyinfo>div.smalltext").first().text();
                Matcher numberMatcher = Pattern.compile("#\\d+").matcher(sNum);
                // The "#n" reply number is taken from the key info text, for example "Reply #3 on:
                // ..." gives "#3". If there is no "#n", the .message_number text is used.
                sNum = numberMatcher.find() ? numberMatcher.group() : item.select(".message_number").text();
                //message_time
                String sTime = selectElements(item, ".keyinfo>div.smalltext").first().ownText();
                //message_poster
                String sPoster = item.select(".poster a:not(img)").first().text();
                //message_poster_url
                String sPosterUrl = resolveUrl(selectElements(
                        item, ".poster a:not(img)").first().attr("href"), "");

                String avatarUrl = resolveUrl(item.select(".avatar").attr("src"), "");
                String userTitle = selectElements(item, ".reset").text();
                //message_text
                Elements text = item.select(".post, .attachments");
                // Embedded resources and links are made absolute. An element that has both src and
                // href gets only its src rewritten.
                for (Element e : text.select("[src], [href]")) {
                    if (e.hasAttr("src"))
                        e.attr("src", resolveUrl(e.attr("src"), ""));
                    else
                        e.attr("href", resolveUrl(e.attr("href"), ""));
                }
                //обработка плеера youtube
                for (Node e : text.select("iframe[src*=youtube]")) {
                    // The path up to "/embed/" and any query string are removed, so
                    // ".../embed/abc123?rel=0" gives "abc123", which is then URL-encoded.
                    String videoId = encodeUrlPart(e.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    String lightVideo = "<br/><div style=\"display: inline-block; width: 100%;\"><div " +
                            "class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="
                            + videoId + "'\">\n" + "<img width=\"100%\" src=\"http://img.youtube.com/vi/"
                            + videoId + "/mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') " +
                            "no-repeat; background-size:100%;\">" + "</span>\n</div></div>";
                    // A DataNode is used so the replacement markup is inserted as raw HTML and not
                    // escaped as text.
                    e.replaceWith(new org.jsoup.nodes.DataNode(lightVideo,"") );
                }
                for (Element script : text.select("script"))
                    script.remove();

                // The message is the outer HTML of the post body and its attachments, after links
                // were rewritten, videos replaced and scripts removed.
                String message = text.outerHtml();


                parsedPage.add( new ForumNode(1, sId, sNum, sTime, sPoster, sPosterUrl,
                        avatarUrl, userTitle, message));

            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        //ссылка на пост в топике
        if (doc.location().contains("#")){
            // When the page was opened at a fragment, a type 2 node records which post it pointed
            // at, for example "msg123".
            Matcher m = Pattern.compile("msg\\d+").matcher(doc.location());
            if (m.find()) {
                String sMessageId = m.group();
                parsedPage.add(new ForumNode(2, sMessageId));
            }
        }

        //плашки вкладок
        if (!CurrentForum.getCookie().isEmpty()) {
            // The reply-related nodes are added only when a cookie is set, that is, once a login
            // has produced one.
            parsedPage.add( new ForumNode(3, doc.location()));
            parsedPage.add( new ForumNode(4, doc.select(".mirrortab_back a[href*=num_replies]").attr("href")));
        }
        addPagination(doc, parsedPage); //плашка с пагинацией
        applyTitle(doc);
        return parsedPage;
    }

    //тело тем
    public List<ForumNode> parseTopicRows (Element rows){
        // Each topic row becomes a node of nine strings. Topic search results reuse the same order
        // with empty fields.
        List<ForumNode> parsedPage = new ArrayList<>();
        ArrayList<Element> items = rows.select("div.topic_table tr:has(.subject)");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                String[] nodeArr = new String[9];
                //icon
                nodeArr[0] = resolveUrl(selectElements(item, ".icon1 img").attr("src"), "file:///android_asset/img/forum_xf.png");
                //new message url
                nodeArr[1] = resolveUrl(selectElements(item, ".subject a[id^=newicon]").attr("href"), "");
                //subject
                nodeArr[2] = item.select(".subject span[id^=msg_]").first().text();
                // A topic with a new-message link has its subject wrapped in <strong> so unread
                // topics stand out.
                if (!nodeArr[1].isEmpty())
                    nodeArr[2] = "<strong>" + nodeArr[2] + "</strong>";
                //subject_url
                nodeArr[3] = resolveUrl(item.select(".subject span[id^=msg_] a").first().attr("href"), "");
                nodeArr[4] = selectElements(item, ".subject p a").first().text();
                //stats
                nodeArr[5] = selectElements(item, ".stats").text().replaceAll("\\s+[0-9,]+\\s+[aA-zZ]+\\s?$", "");
                //lastpost_date
                nodeArr[6] = selectElements(item, ".lastpost").text();
                //lastpost_url
                nodeArr[7] = resolveUrl(selectElements(item, ".lastpost a:has(img)").first().attr("href"), "");
                //lastpost_icon
                nodeArr[8] = resolveUrl(selectElements(item, ".lastpost img").attr("src"), "file:///android_asset/img/lastpost_xf.png");

                parsedPage.add(new ForumNode(2, nodeArr));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return parsedPage;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        ArrayList<Element> items = doc.select(".search_results_posts");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                //post_date
                String sPostDate = item.select(".topic_details em").text();
                //board
                String sBoardName = selectElements(item, ".topic_details h5 a").first().text();
                //topic
                String sTopicTitle = selectElements(item, ".topic_details h5 a").last().text();
                //post_url
                String sPostUrl = resolveUrl(selectElements(
                        item, ".topic_details h5 a").last().attr("href"), "");
                //poster
                String sPoster = selectElements(item, ".topic_details strong a").text();
                //message_excerpt
                String sPostText = item.select(".list_posts").text();
                // The excerpt keeps at most 50 characters and always ends in "...", so a
                // 30-character post gives its 30 characters plus "...".
                String sExcerpt = sPostText.substring(0, Math.min(50, sPostText.length())) + "...";

                parsedPage.add(new ForumNode(1, sPostDate, sBoardName, sTopicTitle,
                        sPostUrl, sPoster, sExcerpt));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        addPagination(doc, parsedPage);
        applyTitle(doc);
        return parsedPage;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        ArrayList<Element> items = doc.select(".search_results_posts");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                String subject = item.select("h5 a").last().text();
                String subjectUrl = resolveUrl(item.select("h5 a").last().attr("href"), "");
                String postInfo = selectElements(item, ".smalltext em").text() + " by " +
                        selectElements(item, ".smalltext strong").text();

                // The values follow parseTopicRows' nine-string order: the icon, an empty
                // new-message URL, the subject and its URL, an empty starter, empty stats,
                // postInfo in the last-post date slot, an empty last-post URL and the last-post
                // icon.
                parsedPage.add( new ForumNode(2, "file:///android_asset/img/forum_xf.png",
                        "", subject, subjectUrl, "", "", postInfo, "",
                        "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        addPagination(doc, parsedPage);
        applyTitle(doc);
        return parsedPage;
    }

    @Override
    public List<ForumNode> parseForumView(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        // The child boards from the first div.childboards come before the topic rows, so subforums
        // are listed above the topics.
        parsedPage.addAll(parseBoardRows(selectElements(
                doc, "div.childboards").first()));

        parsedPage.addAll(parseTopicRows(doc));
        addPagination(doc, parsedPage);
        applyTitle(doc);
        return parsedPage;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        ArrayList<Element> items = doc.select(".discussionListItem");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                String newMessageUrl = resolveUrl(selectElements(item, ".unreadLink").attr("href"), "");
                String subject = item.select(".PreviewTooltip").first().text();
                String subjectUrl = resolveUrl(item.select(".PreviewTooltip").first().attr("href"), "");
                String subjectAuthor = selectElements(item, ".username").first().text();
                String info = selectElements(item, ".DateTime").last().text() + " by " +
                        selectElements(item, ".username").last().text();
                String infoUrl = resolveUrl(selectElements(item, ".dateTime").attr("href"), "");

                // Subscribed topics use fixed local icons. newMessageUrl is empty when a row has
                // no unread link.
                parsedPage.add( new ForumNode(1, "file:///android_asset/img/topic_xf.png", newMessageUrl,
                        subject, subjectUrl, subjectAuthor, info, infoUrl, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        return parsedPage;
    }

    @Override
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> parsedPage = new ArrayList<>();
        ArrayList<Element> items = doc.select("#profileview");
        for (int i = 0; i < items.size(); i++) {
            Element item = items.get(i);
            try {
                // ownText keeps only the direct text of the h4, so text from nested elements is
                // not part of the name.
                String username = item.select(".username h4").first().ownText();
                String avatar = resolveUrl(item.select(".avatar").attr("src"), "");
                String details = selectElements(item, "#detailedinfo").html();
                // The profile details are passed on as HTML, not text, so the server's markup in
                // #detailedinfo is kept.
                parsedPage.add(new ForumNode(1, username, avatar, "",
                        "", "", "", details));
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }
        applyTitle(doc);
        return parsedPage;
    }
}
