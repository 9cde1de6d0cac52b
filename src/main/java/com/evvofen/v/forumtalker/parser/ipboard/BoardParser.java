/*
 * Turns forum pages already parsed by Jsoup into flat lists of ForumNode items, with one method
 * per page kind: index, forum, topic, search results, subscriptions and profile. Each row is read
 * with CSS selectors inside its own try block, so a row lacking a required element is skipped
 * through onParseError() while the others still load. Most page methods then append a pagination
 * node built by addPagination and call applyTitle. Links and image sources pass through resolveUrl
 * together with a second argument that is either a bundled asset image or empty.
 */
package com.evvofen.v.forumtalker.parser.ipboard;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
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

/**
 * PostParser for IPB forum
 */

public class BoardParser extends PostParser {

    /**
     * Parsing index page.
     */
    @Override
    public List<ForumNode> parseIndex(Document doc) {
        List<ForumNode> elements = new ArrayList<>();

        // Each category block becomes a parent node that holds its forum rows; a category with no
        // rows, or whose rows all failed, is left out.
        for (Element e : doc.select(".category_block")) {

            try {
                // The title is the first link without a class inside .maintitle; if there is none,
                // first() is null, text() throws, and the whole category is skipped through
                // onParseError.
                ForumNode forumNode = new ForumNode(1, e.select(".maintitle a:not([class])").first().text());
                List<ForumNode> children = parseForumRows(e);
                if (!children.isEmpty()) {
                    forumNode.addChildren(children);
                    elements.add(forumNode);
                }
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }

        applyTitle(doc);

        return elements;
    }

    /**
     * @param doc - root element
     * @return list of forum rows
     */
    public List<ForumNode> parseForumRows(Element doc) {
        List<ForumNode> elements = new ArrayList<>();
        // Tables with .topic_list are excluded so that only subforum rows are read here (topic
        // rows are handled by parseTopicRows), and .header rows are dropped.
        ArrayList<Element> tables = doc.select(".ipb_table:not(.topic_list) tr:not(.header)");

        for (int i = 0; i < tables.size(); i++) {
            Element e = tables.get(i);

            try {
                // Column 1 gives the icon, column 2 the title and link, column 3 the counts and
                // column 4 the last post. The title and link use first(), so a row missing them
                // throws and is skipped; the other fields go through selectElements.
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_ipb3.png");
                String title = e.select("td:nth-child(2) h4 a").first().text();
                String link = resolveUrl(e.select("td:nth-child(2) h4 a").first().attr("href"), "");
                // The class-less link that does not point at getlastpost is the last topic; the
                // getlastpost link supplies both the last-post URL and its date text.
                String lastTopicTitle = selectElements(e, "td:nth-child(4) ul a:not([class]):not([href*=getlastpost])").text();
                String lastPostUrl = resolveUrl(selectElements(e, "td:nth-child(4) ul a[href*=getlastpost]").attr("href"), "");
                String lastPostDate = selectElements(e, "td:nth-child(4) ul a[href*=getlastpost]").text();
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";
                String topicCount = selectElements(e, "td:nth-child(3) li:nth-child(1)").text();

                elements.add(new ForumNode(1, imgForum, title, link, lastTopicTitle, lastPostUrl, lastPostDate, imgPost, topicCount));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }

        }

        return elements;
    }

    /**
     * Adds the pagination node built from the page jump script.
     */
    public void addPagination(Document doc, List<ForumNode> list) {

        try {
            // A missing .pagination element or page-jump script, or too few comma-separated parts,
            // lands in the catch, which only calls onParseError, so no pagination node is added.
            Element pagination = doc.select(".pagination").first();
            // The script text is split on commas: part 1 holds the quoted base URL, part 3 the
            // per-page step and part 4 the page count, as read below.
            String[] param = pagination.select(".pagejump script").first().html().split(",");
            String url = param[1].replace("&amp;", "&");
            // After &amp; is turned into &, the URL is the text between the first and the last
            // double quote.
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
            // A URL ending in '/' uses the path form page__st__N; any other URL uses the query
            // form &st=N. N is a zero-based item offset.
            String sep = url.endsWith("/") ? "page__st__" : "&st=";
            int curPage = Integer.parseInt(pagination.select(".active").text());
            // Every non-digit is stripped, so for example " 12)" gives 12.
            int countPage = Integer.parseInt(param[4].replaceAll("\\D", ""));
            int step = Integer.parseInt(param[3].replaceAll("\\D", ""));
            // Page p starts at offset (p-1)*step. Example: with step 20 on page 3 of 5, the
            // previous offset is 20 and the next is 60. On page 1 the previous link is offset 0,
            // the page itself; on the last page the next link is its own offset, (curPage-1)*step.
            String prevUrl = curPage <= 1 ? url + sep + 0 : url + sep + (curPage - 2) * step;
            String nextUrl = curPage >= countPage ? url + sep + (curPage - 1) * step : url + sep + curPage * step;
            // This is a JavaScript expression, not a URL: it reads the input_page field when
            // evaluated and computes that page's offset, so input 4 with step 20 gives offset 60.
            String gotoUrl = "'" + url + sep + "' + ((document.getElementById('input_page').value - 1) * " + step + ")";
            list.add(new ForumNode(0, gotoUrl, String.valueOf(curPage), String.valueOf(countPage), String.valueOf(step), prevUrl, nextUrl));
        } catch (NullPointerException | IndexOutOfBoundsException ignored) {
            onParseError();
        }
    }

    /**
     * Parsing topic page.
     */
    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> listPost = doc.select(".post_block");

        for (int i = 0; i < listPost.size(); i++) {
            Element e = listPost.get(i);
            try {
                // The post id comes from the first anchor whose id starts with entry; a post
                // without one throws and is skipped.
                String postId = e.select("a[id^=entry]").first().id();
                String postNumber = e.select(".post_id a").text();
                String date = e.select(".published").text();
                String userName = e.select(".author").text();
                // A post with empty author text is shown as Guest.
                if (userName.isEmpty()) {
                    userName = "Guest";
                }
                String userLink = resolveUrl(e.select("a[hovercard-ref=member]").attr("href"), "");
                String userPhoto = resolveUrl(selectElements(e, ".avatar img").attr("src"), "");
                String onlineStatus = selectElements(e, ".author_info").text();

                Elements post = e.select(".post");

                // Every src or href inside the post body is rewritten through resolveUrl; an
                // element carrying both gets only its src rewritten.
                for (Element spoil : post.select("[src], [href]")) {
                    if (spoil.hasAttr("src"))
                        spoil.attr("src", resolveUrl(spoil.attr("src"), ""));
                    else
                        spoil.attr("href", resolveUrl(spoil.attr("href"), ""));
                }

                // YouTube iframes are replaced by a thumbnail block that opens the video when
                // tapped. Example: src .../embed/abc?rel=0 gives the id abc, which is URL-encoded
                // before it goes into the HTML and the script.
                for (Node vid : post.select("iframe[src*=youtube]")) {

                    String id = encodeUrlPart(vid.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    String res = "<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" " +
                            "onclick=\"window.location.href='" + "https://www.youtube.com/watch?v=" + id + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + id + "/" + "mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>";

                    // DataNode writes its text out as-is, so the built HTML is inserted without
                    // escaping.
                    vid.replaceWith(new org.jsoup.nodes.DataNode(res, ""));
                }

                ArrayList<Element> quote = post.select(".ipsBlockquote");

                // The loop runs from last to first because select lists an outer quote before the
                // quotes nested in it. Going backwards replaces the inner quotes first, so each
                // outer quote's outerHtml already contains their citations.
                for (int j = quote.size() - 1; j >= 0; j--) {
                    String author;
                    String time;

                    Node q = quote.get(j);
                    author = q.attr("data-author");
                    time = q.attr("data-date");

                    // Without data-date, data-time is read as Unix seconds and formatted in the
                    // device's default locale and time zone; for example 1500000000 becomes a Date
                    // of 1500000000000 ms. If both attributes are empty, the time stays empty.
                    if (time.isEmpty()) {
                        String t = q.attr("data-time");
                        if (!t.isEmpty()) {
                            DateFormat df = DateFormat.getDateTimeInstance();
                            time = df.format(new Date(Long.parseLong(t) * 1000));
                        }
                    }

                    // Author and time come from attributes and are escaped before going into raw
                    // HTML; the quote itself follows unchanged.
                    String cit = "\n<p class=\"citation\">\n" + escapeHtml(author) + " (" + escapeHtml(time) + "):\n</p>\n" + q.outerHtml();

                    q.replaceWith(new org.jsoup.nodes.DataNode(cit, ""));
                }

                // Scripts are removed after the rewrites so that none end up in the HTML stored
                // for the post.
                for (Element sc : post.select("script"))
                    sc.remove();

                // post.html() is taken only after all the rewrites above.
                elements.add(new ForumNode(1, postId, postNumber, date, userName, userLink, userPhoto, onlineStatus, post.html()));

            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }

        // If the page URL points at a post anchor, a ForumNode(2, ...) carries it without the '#':
        // #entry42 gives entry42.
        if (doc.location().contains("#entry")) {
            Pattern patternAnchor = Pattern.compile("#entry\\d+");
            Matcher matcher = patternAnchor.matcher(doc.location());

            if (matcher.find())
                elements.add(new ForumNode(2, matcher.group().substring(1)));
        }

        // These two nodes, both holding the page URL, are added only when a cookie is stored.
        if (!CurrentForum.getCookie().isEmpty()) {
            elements.add(new ForumNode(3, doc.location()));
            elements.add(new ForumNode(4, doc.location()));
        }

        // Pagination is appended after the posts and the extra nodes, so when present it is the
        // last item.
        addPagination(doc, elements);
        applyTitle(doc);

        return elements;
    }

    /**
     * Java always supports UTF-8, so the empty-string fallback is not reached.
     */
    private static String encodeUrlPart(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    /**
     * Replaces the five HTML-special characters with entities; for example a<b becomes a&lt;b and
     * it's becomes it&#39;s.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param doc - root element
     * @return list of rows topics
     */
    public List<ForumNode> parseTopicRows(Element doc) {
        List<ForumNode> elements = new ArrayList<>();
        // Header rows are skipped. Column 1 supplies the icon and new-post link, column 2 the
        // title and author, column 4 the replies and column 5 the last post.
        ArrayList<Element> tables = doc.select(".topic_list tr:not(.header)");

        for (int i = 0; i < tables.size(); i++) {
            Element e = tables.get(i);
            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/topic_ipb3.png");
                String newPostUrl = resolveUrl(selectElements(e, "td:nth-child(1) a").attr("href"), "");
                String title = e.select("td:nth-child(2) .topic_title").first().text();

                // A non-empty new-post link wraps the title in <strong>.
                if (!newPostUrl.isEmpty())
                    title = "<strong>" + title + "</strong>";

                String topicUrl = resolveUrl(e.select("td:nth-child(2) .topic_title").first().attr("href"), "");
                String author = selectElements(e, "td:nth-child(2) a[hovercard-ref=member]").text();
                String replies = selectElements(e, "td:nth-child(4) li:nth-child(1)").text();
                // Joined as "<date> by <member>"; when both parts are missing the result is " by
                // ".
                String lastPostInfo = selectElements(e, "td:nth-child(5) a:not([hovercard-ref])").text() + " by "
                        + selectElements(e, "td:nth-child(5) a[hovercard-ref=member]").text();
                String lastPostUrl = resolveUrl(selectElements(e, "td:nth-child(5) a[href*=getlastpost]").attr("href"), "");
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";

                elements.add(new ForumNode(2, imgForum, newPostUrl, title, topicUrl, author, replies, lastPostInfo, lastPostUrl, imgPost));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }
        return elements;
    }

    /**
     * Parsing search result.
     */
    @Override
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> post = doc.select(".post_block");

        for (int i = 0; i < post.size(); i++) {
            Element e = post.get(i);

            try {
                String date = e.select(".published").text();
                // The forum name is the text of the posted_info link whose href contains "forum".
                String forumName = e.select(".posted_info a[href*=forum]").text();
                String title = e.select("h3>a").text();
                String postUrl = resolveUrl(e.select(".post_id a").attr("href"), "");
                String author = e.select(".url").text();
                String postText = e.select(".post").text();
                // The excerpt is the first 50 characters plus "...": a 120-character text keeps 50
                // of them, a 10-character text keeps all 10, and an empty post gives just "...".
                String excerpt = postText.substring(0, Math.min(50, postText.length())) + "...";

                elements.add(new ForumNode(1, date, forumName, title, postUrl, author, excerpt));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }

        addPagination(doc, elements);
        applyTitle(doc);

        return elements;
    }

    /**
     * Parsing topic list page.
     */
    @Override
    public List<ForumNode> parseTopicSearchResults(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        // Header rows are not filtered out by the selector; any row without the h4 title link
        // throws at first() and is skipped through onParseError.
        ArrayList<Element> tables = doc.select(".topic_list tr");

        for (int i = 0; i < tables.size(); i++) {
            Element e = tables.get(i);
            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/topic_ipb3.png");
                String newPostUrl = resolveUrl(selectElements(e, "td:nth-child(1) a").attr("href"), "");
                String title = e.select("td:nth-child(2) h4 a").first().text();

                if (!newPostUrl.isEmpty())
                    title = "<strong>" + title + "</strong>";

                String topicUrl = resolveUrl(e.select("td:nth-child(2) h4 a").first().attr("href"), "");
                // Here the author also goes through first(), so a row with no member link is
                // skipped rather than given an empty author.
                String author = selectElements(e, "td:nth-child(2) a[hovercard-ref=member]").first().text();
                String replies = selectElements(e, "td:nth-child(4) li:nth-child(1)").text();
                // The last-post text is column 5's second item, then " by ", then its first item;
                // the URL is the link inside the second item.
                String lastPostInfo = selectElements(e, "td:nth-child(5) li:nth-child(2)").text() + " by " + selectElements(e, "td:nth-child(5) li:nth-child(1)").text();
                String lastPostUrl = resolveUrl(selectElements(e, "td:nth-child(5) li:nth-child(2) a").attr("href"), "");
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";

                elements.add(new ForumNode(2, imgForum, newPostUrl, title, topicUrl, author, replies, lastPostInfo, lastPostUrl, imgPost));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }

        addPagination(doc, elements);
        applyTitle(doc);

        return elements;
    }

    /**
     * Parsing forum page: subforums and topics.
     */
    @Override
    public List<ForumNode> parseForumView(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        // Subforum rows are read from the first .category_block and placed before the page's topic
        // rows.
        elements.addAll(parseForumRows(selectElements(doc, ".category_block").first()));
        elements.addAll(parseTopicRows(doc));
        addPagination(doc, elements);
        applyTitle(doc);
        return elements;
    }

    /**
     * Parsing topic list without pagination.
     */
    @Override
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        // No pagination node is added and applyTitle is not called; these nodes start with 1 and
        // carry no reply count.
        ArrayList<Element> listPost = doc.select(".topic_list tr");

        for (int i = 0; i < listPost.size(); i++) {
            Element e = listPost.get(i);
            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/topic_ipb3.png");
                String newPostUrl = resolveUrl(selectElements(e, "td:nth-child(1) a").attr("href"), "");
                // h4>a matches only a link that is a direct child of the h4.
                String title = e.select("td:nth-child(2) h4>a").first().text();

                if (!newPostUrl.isEmpty())
                    title = "<strong>" + title + "</strong>";

                String topicUrl = resolveUrl(e.select("td:nth-child(2) h4>a").first().attr("href"), "");
                String author = selectElements(e, "td:nth-child(2) a[hovercard-ref=member]").text();
                String lastPostInfo = selectElements(e, "td:nth-child(5) a:not([hovercard-ref])").text() + " by "
                        + selectElements(e, "td:nth-child(5) a[hovercard-ref=member]").text();
                String lastPostUrl = resolveUrl(selectElements(e, "td:nth-child(5) a[href*=getlastpost]").attr("href"), "");
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";

                elements.add(new ForumNode(1, imgForum, newPostUrl, title, topicUrl, author, lastPostInfo, lastPostUrl, imgPost));

            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }
        return elements;
    }

    /**
     * Parsing profile page.
     */
    @Override
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        // Each #profile_background match yields one node.
        ArrayList<Element> profile = doc.select("#profile_background");

        for (int i = 0; i < profile.size(); i++) {
            Element e = profile.get(i);
            try {
                String userName = e.select(".nickname").text();
                String userPhoto = resolveUrl(e.select("#profile_photo").attr("src"), "");
                // The member id is the run of digits after the last "user" in the page URL:
                // ...index.php?showuser=123 first leaves "=123", then "123".
                String userId = doc.location().replaceAll("^.*user", "").replaceAll("\\D", "");
                // Both URLs run the forum's user-activity search for that id and differ only in
                // userMode: content for posts, title for topics.
                String userPost = CurrentForum.getBaseUrl() + "index.php?app=core&module=search&do=user_activity&search_app=forums&mid=" + userId
                        + "&&search_app_filters[forums][searchInKey]=&userMode=content";
                String userTopic = CurrentForum.getBaseUrl() + "index.php?app=core&module=search&do=user_activity&search_app=forums&mid=" + userId
                        + "&&search_app_filters[forums][searchInKey]=&userMode=title";
                // The data list is kept as outer HTML, not as text.
                String description = selectElements(e, ".ipsList_data").outerHtml();

                elements.add(new ForumNode(1, userName, userPhoto, "User posts", userPost, "User topics", userTopic, description));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                onParseError();
            }
        }

        applyTitle(doc);

        return elements;
    }
}
