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
        Elements es = doc.select("#bodyarea .tborder:has(a[name~=\\d+])");
        for (Element e : es) {
            list.add(new ForumNode(1, e.select("[class^=catbg]").text()));
            list.get(list.size()-1).addChildren(parseTableRows(e));
        }
        applyTitle(doc);
        return list;
    }

    /**
     * Парсит список форумов, подфорумов и сабфорумов
     */
    public List<ForumNode> parseTableRows(Element e){
        List<ForumNode> list = new ArrayList<>();
        Elements topics = e.select("tr:has(a[name])");
        for (int i = 0; i < topics.size(); i++) {
            Element et = topics.get(i);
            try {
                String l1 = resolveUrl(selectElements(et,"td:nth-child(1) img").attr("src"),
                        "file:///android_asset/img/forum_xf.png");
                String l2 = et.select("td:nth-child(2) a[name]").first().text();
                String l2_1 = resolveUrl(et.select("td:nth-child(2) a[name]").first()
                        .getElementsByTag("a")
                        .attr("href"), "");
                String l3 = selectElements(et,"td:nth-child(4) a[title]").text();
                String l3_1 = resolveUrl(selectElements(et,"td:nth-child(4) a[title]").attr("href"), "");
                String l4 = selectElements(et,"td:nth-child(4)").html();
                int index = l4.lastIndexOf("<br>");
                if (index != -1) {
                    l4 = l4.substring(index + 4).trim();
                }
                String l5 = selectElements(et, "td:nth-child(3)").text()
                        .replaceAll("\\d+\\s\\w+\\s", "");
                ForumNode data = new ForumNode(
                            1,
                            l1,
                            l2,
                            l2_1,
                            l3,
                            l3_1,
                            l4,
                            "file:///android_asset/img/lastpost_xf.png",
                            l5);
                list.add(data);
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        return list;
    }

    public void addPagination(Document doc, List<ForumNode> list) {
        try {
            String config = doc.select("#quickModForm").isEmpty() ?
                    doc.location().replace(".html", "") :
                    doc.select("#quickModForm").attr("action").replaceAll("\\?.*;", "?");
            int start = Integer.parseInt(
                    config.substring(config.lastIndexOf(".") + 1));
            int pagesCurrent = start;
            String erase = config.substring(0, config.lastIndexOf(".") + 1);
            int pagesTotal = Integer.parseInt(
                    doc.select(".middletext .navPages:matchesOwn(\\d+)").last().attr("href").substring(
                            doc.select(".middletext .navPages:matchesOwn(\\d+)").last().attr("href").lastIndexOf(".") + 1));
            int perPage;
            if (pagesTotal == 0) {
                perPage = pagesCurrent;
                pagesTotal = perPage;
            } else {
                perPage = pagesTotal / (Integer.parseInt(doc.select(".middletext .navPages:matchesOwn(\\d+)").last().text()) - 1);
                if (pagesTotal < pagesCurrent) {
                    pagesTotal = pagesCurrent;
                }
            }
            String prev = pagesCurrent <= 0 ? erase + 0 :
                    erase + (pagesCurrent - perPage);
            String next = pagesCurrent < pagesTotal ?
                    erase + (pagesCurrent + perPage) : erase + pagesCurrent;
            erase +="' + ((document.getElementById('input_page').value - 1) * " +perPage + ")";
            pagesCurrent/=perPage;
            pagesCurrent+=1;
            pagesTotal/=perPage;
            pagesTotal+=1;
            list.add(new ForumNode(0,
                    "'" + erase,
                    String.valueOf(pagesCurrent),
                    String.valueOf(pagesTotal), String.valueOf(perPage), prev, next));

        } catch (Exception t) {
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document doc) {
        List<ForumNode> list = new ArrayList<>();
        Elements posts = doc.select("#quickModForm>table:nth-child(1)>tbody:nth-child(1)>tr:has([class*=windowbg])");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String l1 = post.select("[id^=subject_]").first().attr("id");
                String page;
                Matcher urlMatcher = Pattern.compile("#\\d+").matcher(
                        post.select("td[valign=middle]>div.smalltext").first().text());
                if (urlMatcher.find()) {
                    page = urlMatcher.group();
                } else {
                    page = post.select(".message_number").text();
                }
                String l2 = post.select("td[valign=middle]>div.smalltext").first().ownText();
                String l3 = post.select("td[valign=top] a[title]").first().text();
                String l4 = "";
                String l5 = resolveUrl(post.select(".avatar").attr("src"), "");
                String l6 = selectElements(post,"td[valign=top]>div.smalltext").first().ownText();

                Elements posts_content = post.select(".post");
                for (Element e : posts_content.select("[src], [href]")) {
                    if(e.hasAttr("src"))
                        e.attr("src", resolveUrl(e.attr("src"), ""));
                    else
                        e.attr("href", resolveUrl(e.attr("href"), ""));
                }
                Iterator<Element> iter = posts_content.select("iframe[src*=youtube]").iterator();
                while (iter.hasNext()) {
                    Element ttt = iter.next();
                    String code = ttt.attr("src").replaceAll("^.*/embed/|\\?.*$","");
                    if (!code.matches("[\\w-]+")) {
                        continue;
                    }
                    String div = "<br/>" +
                            "<div style=\"display: inline-block; width: 100%;\">" +
                            "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="+ code +"'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/"+code+"/mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>";
                    ttt.replaceWith(new DataNode(div, ""));
                }
                Iterator<Element> cacheCleaner = posts_content.select("script").iterator();
                while (cacheCleaner.hasNext()) {
                    Element el = cacheCleaner.next();
                    el.remove();
                }
                String msg = posts_content.outerHtml();
                list.add(new ForumNode(1,
                        l1,
                        page,
                        l2,
                        l3,
                        l4,
                        l5,
                        l6,
                        msg));
                if (!post.select("a[name=new]").isEmpty())
                    list.add(new ForumNode(2, l1));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        if (!CurrentForum.getCookie().isEmpty()) {
            list.add(new ForumNode(3, doc.location()));
            String newMessageUrl = doc.select(".mirrortab_back a[href*=num_replies]").attr("href");
            list.add(new ForumNode(4, newMessageUrl));
        }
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
        Elements posts = doc.select(".discussionListItem");
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String l1 = "file:///android_asset/img/topic_xf.png";
                String l1_1 = resolveUrl(selectElements(post,".unreadLink").attr("href"), "");
                String l2 = post.select(".PreviewTooltip").first().text();
                String l2_1 = resolveUrl(post.select(".PreviewTooltip").first().attr("href"), "");
                String l3 = selectElements(post,".username").first().text();
                String l4 = " by ";
                String l5 = "file:///android_asset/img/lastpost_xf.png";
                String l6 = selectElements(post,".DateTime").last().text()
                        + l4 +
                        selectElements(post,".username").last().text();
                String l7 = resolveUrl(selectElements(post,".dateTime").attr("href"), "");
                list.add(new ForumNode(1,
                        l1,
                        l1_1,
                        l2,
                        l2_1,
                        l3,
                        l6,
                        l7,
                        l5));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        return list;
    }

    public List<ForumNode> parseResultRows(Element e){
        List<ForumNode> list = new ArrayList<>();
        Elements topics = e.select("#bodyarea table.bordercolor:has(tr:has(span[id^=msg_])) tr");
        for (int i = 0; i < topics.size(); i++) {
            Element et = topics.get(i);
            try {
                String l1 = resolveUrl(selectElements(et,"td:nth-child(1) img").attr("src"),
                        "file:///android_asset/img/forum_xf.png");
                String l1_1 = resolveUrl(selectElements(et,"td:nth-child(3) a[id^=newicon]").attr("href"), "");
                String l2 = et.select("td:nth-child(3) span[id^=msg_]").first().text();
                if(!l1_1.isEmpty()){
                    l2= "<strong>"+l2+"</strong>";
                }
                String l2_1 = resolveUrl(et.select("td:nth-child(3) span[id^=msg_] a").first().attr("href"), "");
                String l3 = selectElements(et,"td:nth-child(4)").first().text();
                String l4 = selectElements(et,"td:nth-child(5)").first().text();
                String l5 = selectElements(et,"td:nth-child(7) span").last().text();
                String l5_1 = resolveUrl(selectElements(et,"td:nth-child(7) a:has(img)").attr("href"), "");
                String l5_2 = resolveUrl(selectElements(et,"td:nth-child(7) img").attr("src"),
                        "file:///android_asset/img/lastpost_xf.png");
                list.add(new ForumNode(2, l1, l1_1, l2, l2_1, l3, l4, l5, l5_1, l5_2));

            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        return list;
    }

    @Override
    public List<ForumNode> parseForumView(Document doc){
        List<ForumNode> list = new ArrayList<>();
        Elements posts = doc.select("#bodyarea .tborder:has(a[name~=\\d+])");
        if (!posts.isEmpty())
            list.addAll(parseTableRows(posts.first()));
        list.addAll(parseResultRows(doc));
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
                String l1 = post.select(".titlebg div[align=right]").text();
                String l2 = selectElements(post, ".titlebg a").first().text();
                String l3 = selectElements(post, ".titlebg a").last().text();
                String l3_1 = resolveUrl(selectElements(post, ".titlebg a").last().attr("href"), "");
                String l4 = selectElements(post, ".catbg a").last().text();
                String text = post.select(".post").text();
                String l5 = text.substring(0, Math.min(50, text.length())) + "...";
                list.add(new ForumNode(1, l1, l2, l3, l3_1, l4, l5));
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
        Elements posts = doc.select("tr");
        for (Element e : posts){
            if(e.select("root>td:nth-child(6)").isEmpty())
                e.remove();
        }
        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);
                String l1 = selectElements(post,"td:nth-child(1) img").attr("src");
                l1 = resolveUrl(l1, "file:///android_asset/img/forum_xf.png");
                String l1_1 = "";
                String l2 = post.select("td:nth-child(3)>a").first().text();
                String l2_1 = resolveUrl(post.select("td:nth-child(3) .quoteheader a")
                        .first().attr("href"), "");
                String l3 = post.select("td:nth-child(5)").first().text();
                String l4 = post.select("td:nth-child(3) .quoteheader a").last().text();
                String l4_1 = "";
                String l5 = "file:///android_asset/img/lastpost_xf.png";
                list.add(new ForumNode(2,
                        l1,
                        l1_1,
                        l2,
                        l2_1,
                        l3,
                        l4_1,
                        l4,
                        "", l5));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        addPagination(doc,list);
        applyTitle(doc);
        return list;
    }
}
