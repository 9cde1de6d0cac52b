/*
 * Turns a topic page into a flat list of ForumNode records, inheriting from PhpBbParser but
 * overriding how posts and the pager are read. parseTopicPosts walks each .post block, resolves
 * its links, swaps video embeds for a static preview and strips scripts. It then appends marker
 * nodes: type 2 for the anchor in the location, 3 for the page URL and 4 for the reply link. Last,
 * parsePagination adds a type 0 node to the same list. Lookup failures go to onParseError instead
 * of propagating.
 */
package com.evvofen.v.forumtalker.parser3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;

import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SmfPageParser extends PhpBbParser {

    /**
     * Парсит пагинацию
     */
    @Override
    public void parsePagination(Document doc, List<ForumNode> list) {
        try {
            Element pagination = doc.select(".pagination").first();
            // The last link whose whole text is a number is taken as the highest page, and its
            // href becomes the URL template once the session and offset tail is cut off.
            String lastPageHref = pagination.select("li>a:matches(^\\d+$)").last().attr("href");
            String pageUrl = resolveUrl(lastPageHref, "");
            // Everything from the first &sid= or &start= onward is dropped, including any later
            // parameters. $prefixPage is a placeholder that is later swapped for an offset.
            pageUrl = pageUrl.replaceAll("&(sid|start)=.*","");
            pageUrl += "&start=$prefixPage";
            int pagesTotal = Integer.parseInt(
                    pagination.select("li:matches(\\d+)").last().text()
            );
            int pagesCurrent = Integer.parseInt(
                    pagination.select(".active span").text().replaceAll("\\D+", "")
            );
            // perPage defaults to 50. Otherwise it is the last link's start offset divided by its
            // page number minus one: start=200 on page 5 gives 200/4 = 50. A link labelled 1
            // divides by zero, and the catch turns that into onParseError.
            int perPage = 50;
            if(pagination.select("li>a:matches(^\\d+$)").last().attr("href").contains("&start=")) {
                perPage = Integer.parseInt(
                        pagination.select("li>a:matches(^\\d+$)").last().attr("href").replaceAll(".*&start=","")
                )/(Integer.parseInt(pagination.select("li>a:matches(^\\d+$)").last().text())-1);
            }
            // Offsets are zero-based, so page n starts at (n-1)*perPage. With 50 per page on page
            // 3, prev is start=50 (page 2) and next is start=150 (page 4). On page 1 prev stays 0,
            // and on the last page next repeats the current offset.
            String prev = pageUrl.replace("$prefixPage", pagesCurrent<=1?"0":
                            String.valueOf((pagesCurrent-2)*perPage));
            String next = pageUrl.replace("$prefixPage",
                    pagesCurrent>=pagesTotal?
                            String.valueOf((pagesCurrent-1)*perPage): String.valueOf(pagesCurrent*perPage));
            // JS-выражение, подставляющее смещение для введённой страницы
            pageUrl = pageUrl + "'.replace('$prefixPage', document.getElementById('input_page').value * "
                    + perPage + " - " + perPage + ")";
            // The leading quote plus the appended .replace(...) makes the second field a
            // JavaScript expression: entering 4 yields 4*50-50 = 150. The following fields are
            // current page, total, perPage, prev and next.
            list.add(new ForumNode(0,
                    "'"+ pageUrl,
                    String.valueOf(pagesCurrent),
                    String.valueOf(pagesTotal), String.valueOf(perPage), prev, next));

        } catch (Exception t) {
            // Any exception lands here, such as a missing pager or a non-numeric label, so no type
            // 0 node is added.
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        Elements posts = doc.select(".post");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String anchor = post.id();
                // Numbering is by position on this page only and restarts at #1 on every page.
                String postNumber = "#" + (i + 1);
                String postTime = post.select(".author").text();
                // The greedy pattern drops everything up to the last » and the spaces after it.
                postTime = postTime.replaceAll(".*»\\s*","");
                // first() returns null when the profile block is missing. The resulting
                // NullPointerException skips only this post.
                String author = post.select(".postprofile dt").first().text();
                String authorUrl = resolveUrl(selectElements(post,".postprofile dt a").first().attr("href"), "");
                String avatar = resolveUrl(selectElements(post, ".postprofile dt img").attr("src"), "");
                String authorInfo = selectElements(post,".postprofile dd").text();
                Elements content = post.select(".content, .attachbox");
                // Relative src and href values are resolved in place so the HTML serialized below
                // carries resolved URLs. An element with both attributes gets only src rewritten.
                Iterator<Element> links = content.select("[src], [href]").iterator();
                while (links.hasNext()) {
                    Element element = links.next();
                    if(element.hasAttr("src"))
                        element.attr("src", resolveUrl(element.attr("src"), ""));
                    else {
                        element.attr("href", resolveUrl(element.attr("href"), ""));
                    }
                }
                // Videos are searched in the whole post, but a replacement only shows up in msg
                // when the video sits inside content.
                Iterator<Element> videos = posts.get(i).select(".bbvideo").iterator();
                while (videos.hasNext()) {
                    Element video = videos.next();
                    // Takes the first run of four or more word characters after / or = that ends
                    // at & or at the string end. A data-url ending ?v=abcd1234&t=5 gives abcd1234.
                    // With no match the element is left unchanged.
                    Matcher matcher = Pattern.compile("(/|=)\\w{4,}(?=&|$)").matcher(
                            video.attr("data-url"));
                    if (matcher.find()) {
                        String videoId = matcher.group().substring(1);
                        String preview = "<br/>" +
                                "<div style=\"display: inline-block; width: 100%;\">" +
                                "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="+ videoId +"'\">\n" +
                                "<img width=\"100%\" src=\"http://img.youtube.com/vi/"+videoId+"/mqdefault.jpg\">" +
                                "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                                "</div></div>";
                        // jsoup writes a DataNode out verbatim, so the preview is emitted as raw
                        // HTML rather than escaped text.
                        video.replaceWith(new DataNode(preview, ""));
                    }
                }
                // Scripts are removed after the video swap. The inserted preview is not an
                // element, so this pass never touches it.
                Iterator<Element> scripts = content.select("script").iterator();
                while (scripts.hasNext()) {
                    Element element = scripts.next();
                    element.remove();
                }

                String msg = content.outerHtml();
                list.add(new ForumNode(1,
                         anchor,
                         postNumber,
                         postTime,
                         author,
                         authorUrl,
                         avatar,
                         authorInfo,
                         msg));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        // For a location ending #p123, a type 2 node holding p123 is appended after all posts.
        if (doc.location().contains("#p")) {
            Matcher urlMatcher = Pattern.compile("#p\\d+").matcher(doc.location());
            if (urlMatcher.find())
                list.add(new ForumNode(2, urlMatcher.group().substring(1)));
        }
        // The page-URL and reply nodes are only added when the current forum has a cookie set.
        if (!CurrentForum.getCookie().isEmpty()){
            list.add(new ForumNode(3, doc.location()));
            String newMessageUrl = resolveUrl(doc.select(".reply-icon").select("a").attr("href"), "");
            list.add(new ForumNode(4, newMessageUrl));
        }

        // Pagination is appended last and catches its own errors, so a page without a pager still
        // returns its posts.
        parsePagination(doc, list);
        applyTitle(doc);
        return list;
    }
}
