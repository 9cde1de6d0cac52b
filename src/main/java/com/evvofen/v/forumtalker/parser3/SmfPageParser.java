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
            Element pg = doc.select(".pagination").first();
            String lastPageHref = pg.select("li>a:matches(^\\d+$)").last().attr("href");
            String postfix = resolveUrl(lastPageHref, "");
            postfix = postfix.replaceAll("&(sid|start)=.*","");
            postfix += "&start=$prefixPage";
            int pagesTotal = Integer.parseInt(
                    pg.select("li:matches(\\d+)").last().text()
            );
            int pagesCurrent = Integer.parseInt(
                    pg.select(".active span").text().replaceAll("\\D+", "")
            );
            int perPage = 50;
            if(pg.select("li>a:matches(^\\d+$)").last().attr("href").contains("&start=")) {
                perPage = Integer.parseInt(
                        pg.select("li>a:matches(^\\d+$)").last().attr("href").replaceAll(".*&start=","")
                )/(Integer.parseInt(pg.select("li>a:matches(^\\d+$)").last().text())-1);
            }
            String prev = postfix.replace("$prefixPage", pagesCurrent<=1?"0":
                            String.valueOf((pagesCurrent-2)*perPage));
            String next = postfix.replace("$prefixPage",
                    pagesCurrent>=pagesTotal?
                            String.valueOf((pagesCurrent-1)*perPage): String.valueOf(pagesCurrent*perPage));
            // JS-выражение, подставляющее смещение для введённой страницы
            postfix = postfix + "'.replace('$prefixPage', document.getElementById('input_page').value * "
                    + perPage + " - " + perPage + ")";
            list.add(new ForumNode(0,
                    "'"+ postfix,
                    String.valueOf(pagesCurrent),
                    String.valueOf(pagesTotal), String.valueOf(perPage), prev, next));

        } catch (Exception t) {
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
                String textQuote = "#" + (i + 1);
                String author = post.select(".author").text();
                author = author.replaceAll(".*»\\s*","");
                String userId = post.select(".postprofile dt").first().text();
                String userUrl = resolveUrl(selectElements(post,".postprofile dt a").first().attr("href"), "");
                String userPhoto = resolveUrl(selectElements(post, ".postprofile dt img").attr("src"), "");
                String userStatus = selectElements(post,".postprofile dd").text();
                Elements es = post.select(".content, .attachbox");
                Iterator<Element> iterator = es.select("[src], [href]").iterator();
                while (iterator.hasNext()) {
                    Element el = iterator.next();
                    if(el.hasAttr("src"))
                        el.attr("src", resolveUrl(el.attr("src"), ""));
                    else {
                        el.attr("href", resolveUrl(el.attr("href"), ""));
                    }
                }
                Iterator<Element> iter = posts.get(i).select(".bbvideo").iterator();
                while (iter.hasNext()) {
                    Element ttt = iter.next();
                    Matcher matcher = Pattern.compile("(/|=)\\w{4,}(?=&|$)").matcher(
                            ttt.attr("data-url"));
                    if (matcher.find()) {
                        String code = matcher.group().substring(1);
                        String div = "<br/>" +
                                "<div style=\"display: inline-block; width: 100%;\">" +
                                "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="+ code +"'\">\n" +
                                "<img width=\"100%\" src=\"http://img.youtube.com/vi/"+code+"/mqdefault.jpg\">" +
                                "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                                "</div></div>";
                        ttt.replaceWith(new DataNode(div, ""));
                    }
                }
                Iterator<Element> cacheCleaner = es.select("script").iterator();
                while (cacheCleaner.hasNext()) {
                    Element el = cacheCleaner.next();
                    el.remove();
                }

                String msg = es.outerHtml();
                list.add(new ForumNode(1,
                         anchor,
                         textQuote,
                         author,
                         userId,
                         userUrl,
                         userPhoto,
                         userStatus,
                         msg));
            } catch (NullPointerException | IndexOutOfBoundsException t) {
                onParseError();
            }
        }
        if (doc.location().contains("#p")) {
            Matcher urlMatcher = Pattern.compile("#p\\d+").matcher(doc.location());
            if (urlMatcher.find())
                list.add(new ForumNode(2, urlMatcher.group().substring(1)));
        }
        if (!CurrentForum.getCookie().isEmpty()){
            list.add(new ForumNode(3, doc.location()));
            String newMessageUrl = resolveUrl(doc.select(".reply-icon").select("a").attr("href"), "");
            list.add(new ForumNode(4, newMessageUrl));
        }

        parsePagination(doc, list);
        applyTitle(doc);
        return list;
    }
}
