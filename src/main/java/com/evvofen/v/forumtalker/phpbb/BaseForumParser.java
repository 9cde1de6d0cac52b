/*
 * Reads table-based forum pages into ForumNode lists: the index, board views, topics, post and
 * topic search results, and subscriptions. Each method selects rows or post blocks, reads fixed
 * columns and resolves relative URLs through resolveUrl. Every row is wrapped in a try, so a
 * malformed row only triggers onParseError. Most page methods finish by appending a type 0 pager
 * node via addPagination and calling applyTitle. parseTableRows and parseTopicRows are shared by
 * parseIndex and parseForumView.
 */
package com.evvofen.v.forumtalker.phpbb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Базовый парсер для форумов
 */

public class BaseForumParser extends PostParser{

    @Override
    public List<ForumNode> parseIndex(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        // a[name~=\d+] keeps only tables holding an anchor whose name matches a digit. Each such
        // table becomes a type 1 header node with its board rows as children.
        Elements categories = doc.select("#bodyarea .tborder:has(a[name~=\\d+])");
        for (Element category : categories) {
            list.add(new ForumNode(1, category.select("[class^=catbg]").text()));
            // The header is the node just added, so list.get(size-1) attaches the rows to it.
            list.get(list.size()-1).addChildren(parseTableRows(category));
        }
        applyTitle(doc);
        return list;
    }

    /**
     * Парсит список форумов, подфорумов и сабфорумов
     */
    public List<ForumNode> parseTableRows(Element table){
        List<ForumNode> list = new ArrayList<>();
        // Only rows carrying a named anchor are read as boards.
        Elements rows = table.select("tr:has(a[name])");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                // Columns are fixed: 1 icon, 2 title link, 3 stats, 4 last post. The bundled forum
                // icon is given as the second resolveUrl argument.
                String icon = resolveUrl(selectElements(row,"td:nth-child(1) img").attr("src"),
                        "file:///android_asset/img/forum_xf.png");
                // A row without the title anchor throws NullPointerException here and is skipped.
                String title = row.select("td:nth-child(2) a[name]").first().text();
                // getElementsByTag includes the element itself, so the href comes from the anchor
                // found above.
                String url = resolveUrl(row.select("td:nth-child(2) a[name]").first()
                        .getElementsByTag("a")
                        .attr("href"), "");
                String lastPostTitle = selectElements(row,"td:nth-child(4) a[title]").text();
                String lastPostUrl = resolveUrl(selectElements(row,"td:nth-child(4) a[title]").attr("href"), "");
                String lastPostDate = selectElements(row,"td:nth-child(4)").html();
                // Keeps the HTML after the last <br>, so "by name<br>Today at 10:00" becomes
                // "Today at 10:00". Without a <br> the whole cell HTML is kept.
                int index = lastPostDate.lastIndexOf("<br>");
                if (index != -1) {
                    lastPostDate = lastPostDate.substring(index + 4).trim();
                }
                // Each number-word pair followed by whitespace is removed, so "12 Posts 3 Topics"
                // becomes "3 Topics". The final pair survives because no whitespace follows it.
                String stats = selectElements(row, "td:nth-child(3)").text()
                        .replaceAll("\\d+\\s\\w+\\s", "");
                ForumNode data = new ForumNode(
                            1,
                            icon,
                            title,
                            url,
                            lastPostTitle,
                            lastPostUrl,
                            lastPostDate,
                            "file:///android_asset/img/lastpost_xf.png",
                            stats);
                list.add(data);
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        return list;
    }

    public void addPagination(Document doc, List<ForumNode> list) {
        try {
            // Topic pages use the quick-moderation form action with its ?...; segment collapsed to
            // ?. Other pages use the location minus .html. Either way, the text after the last dot
            // must be a numeric offset: topic=12.40 gives offset 40 and prefix topic=12.
            String pageUrl = doc.select("#quickModForm").isEmpty() ?
                    doc.location().replace(".html", "") :
                    doc.select("#quickModForm").attr("action").replaceAll("\\?.*;", "?");
            int pagesCurrent = Integer.parseInt(
                    pageUrl.substring(pageUrl.lastIndexOf(".") + 1));
            String urlPrefix = pageUrl.substring(0, pageUrl.lastIndexOf(".") + 1);
            // At this point pagesTotal holds the offset in the last numbered pager link, not a
            // page count.
            int pagesTotal = Integer.parseInt(
                    doc.select(".middletext .navPages:matchesOwn(\\d+)").last().attr("href").substring(
                            doc.select(".middletext .navPages:matchesOwn(\\d+)").last().attr("href").lastIndexOf(".") + 1));
            int perPage;
            // A zero offset there makes both perPage and the total equal the current offset. If
            // that is also zero, the divisions below throw ArithmeticException and the catch
            // handles it.
            if (pagesTotal == 0) {
                perPage = pagesCurrent;
                pagesTotal = perPage;
            } else {
                // Page size is the last link's offset divided by its label minus one: offset 80 on
                // link 5 gives 20. Viewing past that link raises the total to the current offset.
                perPage = pagesTotal / (Integer.parseInt(doc.select(".middletext .navPages:matchesOwn(\\d+)").last().text()) - 1);
                if (pagesTotal < pagesCurrent) {
                    pagesTotal = pagesCurrent;
                }
            }
            // prev and next are offset URLs. At offset 40 with 20 per page they end in .20 and
            // .60. At offset 0 prev stays .0, and at or past the total next repeats the current
            // offset.
            String prev = pagesCurrent <= 0 ? urlPrefix + 0 :
                    urlPrefix + (pagesCurrent - perPage);
            String next = pagesCurrent < pagesTotal ?
                    urlPrefix + (pagesCurrent + perPage) : urlPrefix + pagesCurrent;
            // With the leading quote added below, this forms 'prefix' + ((n - 1) * 20) in
            // JavaScript, turning an entered page n into its offset.
            urlPrefix +="' + ((document.getElementById('input_page').value - 1) * " +perPage + ")";
            // Offsets become one-based page numbers only after prev and next are built: 40/20+1 =
            // 3 and 80/20+1 = 5.
            pagesCurrent/=perPage;
            pagesCurrent+=1;
            pagesTotal/=perPage;
            pagesTotal+=1;
            list.add(new ForumNode(0,
                    "'" + urlPrefix,
                    String.valueOf(pagesCurrent),
                    String.valueOf(pagesTotal), String.valueOf(perPage), prev, next));

        } catch (Exception t) {
            // On any failure the list gets no type 0 node.
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        // Each post is a row of the first table in the quick-moderation form that contains a
        // windowbg-class element.
        Elements posts = doc.select("#quickModForm>table:nth-child(1)>tbody:nth-child(1)>tr:has([class*=windowbg])");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String postId = post.select("[id^=subject_]").first().attr("id");
                String postNumber;
                // A #N found in the header's small text is preferred. Otherwise the
                // .message_number text is used, and it may be empty.
                Matcher urlMatcher = Pattern.compile("#\\d+").matcher(
                        post.select("td[valign=middle]>div.smalltext").first().text());
                if (urlMatcher.find()) {
                    postNumber = urlMatcher.group();
                } else {
                    postNumber = post.select(".message_number").text();
                }
                // ownText excludes text inside child elements of the header div.
                String postTime = post.select("td[valign=middle]>div.smalltext").first().ownText();
                String author = post.select("td[valign=top] a[title]").first().text();
                // No profile link is read for these posts, so the field stays empty.
                String authorUrl = "";
                String avatar = resolveUrl(post.select(".avatar").attr("src"), "");
                String authorInfo = selectElements(post,"td[valign=top]>div.smalltext").first().ownText();

                Elements content = post.select(".post");
                for (Element link : content.select("[src], [href]")) {
                    if(link.hasAttr("src"))
                        link.attr("src", resolveUrl(link.attr("src"), ""));
                    else
                        link.attr("href", resolveUrl(link.attr("href"), ""));
                }
                Iterator<Element> videos = content.select("iframe[src*=youtube]").iterator();
                while (videos.hasNext()) {
                    Element video = videos.next();
                    // Strips everything up to /embed/ and any query: .../embed/abc-12?rel=0 gives
                    // abc-12. Ids with other characters leave the iframe as it is.
                    String videoId = video.attr("src").replaceAll("^.*/embed/|\\?.*$","");
                    if (!videoId.matches("[\\w-]+")) {
                        continue;
                    }
                    String preview = "<br/>" +
                            "<div style=\"display: inline-block; width: 100%;\">" +
                            "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="+ videoId +"'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/"+videoId+"/mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>";
                    video.replaceWith(new DataNode(preview, ""));
                }
                Iterator<Element> scripts = content.select("script").iterator();
                while (scripts.hasNext()) {
                    Element script = scripts.next();
                    script.remove();
                }
                String msg = content.outerHtml();
                list.add(new ForumNode(1,
                        postId,
                        postNumber,
                        postTime,
                        author,
                        authorUrl,
                        avatar,
                        authorInfo,
                        msg));
                // A post holding the new anchor is followed directly by a type 2 node carrying its
                // id.
                if (!post.select("a[name=new]").isEmpty())
                    list.add(new ForumNode(2, postId));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        if (!CurrentForum.getCookie().isEmpty()) {
            list.add(new ForumNode(3, doc.location()));
            // This href is used as-is, without resolveUrl.
            String newMessageUrl = doc.select(".mirrortab_back a[href*=num_replies]").attr("href");
            list.add(new ForumNode(4, newMessageUrl));
        }
        // The pager node goes last, after the marker nodes.
        addPagination(doc, list);
        applyTitle(doc);
        return list;
    }

    @Override
    public List<ForumNode> parseProfile(Document doc) {
        return null;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        // Each discussion item becomes a nine-field type 1 node with fixed bundled icons.
        Elements posts = doc.select(".discussionListItem");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String icon = "file:///android_asset/img/topic_xf.png";
                String newPostUrl = resolveUrl(selectElements(post,".unreadLink").attr("href"), "");
                String title = post.select(".PreviewTooltip").first().text();
                String url = resolveUrl(post.select(".PreviewTooltip").first().attr("href"), "");
                String author = selectElements(post,".username").first().text();
                String separator = " by ";
                String lastPostIcon = "file:///android_asset/img/lastpost_xf.png";
                // Joins the last date and the last username, giving for example "Today by name".
                // With a single username, that name is the topic author.
                String lastPostInfo = selectElements(post,".DateTime").last().text()
                        + separator +
                        selectElements(post,".username").last().text();
                String lastPostUrl = resolveUrl(selectElements(post,".dateTime").attr("href"), "");
                list.add(new ForumNode(1,
                        icon,
                        newPostUrl,
                        title,
                        url,
                        author,
                        lastPostInfo,
                        lastPostUrl,
                        lastPostIcon));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        return list;
    }

    public List<ForumNode> parseTopicRows(Element page){
        List<ForumNode> list = new ArrayList<>();
        // Selects every tr of the topic table. A row without a msg_ span fails at the title lookup
        // and goes to onParseError.
        Elements rows = page.select("#bodyarea table.bordercolor:has(tr:has(span[id^=msg_])) tr");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            try {
                String icon = resolveUrl(selectElements(row,"td:nth-child(1) img").attr("src"),
                        "file:///android_asset/img/forum_xf.png");
                String newPostUrl = resolveUrl(selectElements(row,"td:nth-child(3) a[id^=newicon]").attr("href"), "");
                String title = row.select("td:nth-child(3) span[id^=msg_]").first().text();
                // A non-empty new-post link wraps the title in <strong>, so title can carry HTML.
                if(!newPostUrl.isEmpty()){
                    title= "<strong>"+title+"</strong>";
                }
                String url = resolveUrl(row.select("td:nth-child(3) span[id^=msg_] a").first().attr("href"), "");
                String author = selectElements(row,"td:nth-child(4)").first().text();
                String replies = selectElements(row,"td:nth-child(5)").first().text();
                // Last post info is the last span of column 7, and its URL is the anchor there
                // that wraps an image.
                String lastPostInfo = selectElements(row,"td:nth-child(7) span").last().text();
                String lastPostUrl = resolveUrl(selectElements(row,"td:nth-child(7) a:has(img)").attr("href"), "");
                String lastPostIcon = resolveUrl(selectElements(row,"td:nth-child(7) img").attr("src"),
                        "file:///android_asset/img/lastpost_xf.png");
                // Type 2 topic nodes have ten fields: icon, new-post URL, title, URL, author,
                // replies, last post info, its URL and icon.
                list.add(new ForumNode(2, icon, newPostUrl, title, url, author, replies, lastPostInfo, lastPostUrl, lastPostIcon));

            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        return list;
    }

    @Override
    public List<ForumNode> parseForumView(Document doc){
        List<ForumNode> list = new ArrayList<>();
        Elements boards = doc.select("#bodyarea .tborder:has(a[name~=\\d+])");
        // Only the first board table supplies subforums. They precede the topic rows, and the
        // pager node comes last.
        if (!boards.isEmpty())
            list.addAll(parseTableRows(boards.first()));
        list.addAll(parseTopicRows(doc));
        addPagination(doc, list);
        applyTitle(doc);
        return list;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        Elements posts = doc.select(".post");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String date = post.select(".titlebg div[align=right]").text();
                String forumName = selectElements(post, ".titlebg a").first().text();
                String topicTitle = selectElements(post, ".titlebg a").last().text();
                String postUrl = resolveUrl(selectElements(post, ".titlebg a").last().attr("href"), "");
                String author = selectElements(post, ".catbg a").last().text();
                // select includes the element itself, so this reads the whole post's text. The
                // excerpt is its first 50 characters plus "...", and a 10-character text is kept
                // whole with "..." appended.
                String text = post.select(".post").text();
                String excerpt = text.substring(0, Math.min(50, text.length())) + "...";
                list.add(new ForumNode(1, date, forumName, topicTitle, postUrl, author, excerpt));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        addPagination(doc,list);
        applyTitle(doc);
        return list;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        Elements rows = doc.select("tr");
        for (Element row : rows){
            if(row.select("root>td:nth-child(6)").isEmpty())
                row.remove();
        }
        // Rows come from the list gathered before the removal pass, so rows detached above are
        // still read here.
        for (int i = 0; i < rows.size(); i++) {
            try {
                Element row = rows.get(i);
                // Output has the same ten-field type 2 shape as parseTopicRows, with an empty
                // new-post URL, replies and last post URL. Last post info is the text of the last
                // quote-header link.
                String icon = selectElements(row,"td:nth-child(1) img").attr("src");
                icon = resolveUrl(icon, "file:///android_asset/img/forum_xf.png");
                String newPostUrl = "";
                String title = row.select("td:nth-child(3)>a").first().text();
                String url = resolveUrl(row.select("td:nth-child(3) .quoteheader a")
                        .first().attr("href"), "");
                String author = row.select("td:nth-child(5)").first().text();
                String lastPostInfo = row.select("td:nth-child(3) .quoteheader a").last().text();
                String replies = "";
                String lastPostIcon = "file:///android_asset/img/lastpost_xf.png";
                list.add(new ForumNode(2,
                        icon,
                        newPostUrl,
                        title,
                        url,
                        author,
                        replies,
                        lastPostInfo,
                        "", lastPostIcon));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        addPagination(doc,list);
        applyTitle(doc);
        return list;
    }
}
