package com.evvofen.v.forumtalker.parser.xenforo;

import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PostParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.DataNode;
import org.jsoup.select.Elements;

/**
 * Парсер для форумотрона XenForo
 */


public class XenForoParser extends PostParser {
    private static String encodeVideoId(String videoId) {
        try {
            return URLEncoder.encode(videoId, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    @Override
    public List<ForumNode> parseIndex(Document parsedDoc) {
        List<ForumNode> forumMasters = new ArrayList<>();
        String title;
        for (Element block : parsedDoc.select(".category.level_1")) {
            title = block.select(".categoryText .nodeTitle").text();
            forumMasters.add(new ForumNode(1, title));
            List<ForumNode> subForums = parseSubForums(block);
            forumMasters.get(forumMasters.size() - 1).addChildren(subForums);
        }
        applyTitle(parsedDoc);
        return forumMasters;
    }

    public List<ForumNode> parseSubForums(Element doc) {
        List<ForumNode> parsedSubForums = new ArrayList<>();
        ArrayList<Element> foruns = doc.select(".level_2");
        String title, link, subForum, lastdis, fdate, fstatement;
        for (int i = 0; i < foruns.size(); i++) {
            Element savedSection = foruns.get(i);
            try {
                title = savedSection.select(".nodeTitle a").first().text();
                link = resolveUrl(savedSection.select(".nodeTitle a").first().attr("href"), "");
                subForum = selectElements(savedSection, ".lastThreadTitle a").text();
                lastdis = resolveUrl(selectElements(savedSection, ".lastThreadTitle a").attr("href"), "");
                fdate = selectElements(savedSection, ".lastThreadDate").text();
                fstatement = selectElements(savedSection, ".pairsInline dl").first().text();
                parsedSubForums.add(new ForumNode(1, "file:///android_asset/img/forum_xf.png", title, link, subForum, lastdis, fdate, "file:///android_asset/img/lastpost_xf.png", fstatement));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        return parsedSubForums;
    }

    public void addPagination(Document parsedDoc, List<ForumNode> forumNodes) {
        try {
            Node nav = parsedDoc.select(".PageNav").first();
            String page, last;
            String baseUrl = resolveUrl(nav.attr("data-baseurl").replaceAll("page(-|=)\\{\\{sentinel\\}\\}", ""), "");
            String symbol;
            int pStart = Integer.parseInt(nav.attr("data-page"));
            int pEnd = Integer.parseInt(nav.attr("data-last"));
            if (parsedDoc.location().contains("/search/")) {
                symbol = "?&page=";
            } else
                symbol = "page-";
            if (pStart <= 1) {
                page = baseUrl + symbol + 1;
            } else {
                page = baseUrl + symbol + (pStart - 1);
            }
            if (pStart >= pEnd) {
                last = baseUrl + symbol + pStart;
            } else {
                last = baseUrl + symbol + (pStart + 1);
            }
            // JS-выражение для перехода на страницу из поля ввода
            String input = "'" + baseUrl + symbol + "' + (document.getElementById('input_page').value)";
            forumNodes.add(new ForumNode(0, input, String.valueOf(pStart), String.valueOf(pEnd), String.valueOf(1), page, last));
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
    }

    @Override
    public List<ForumNode> parseTopicPosts(Document parsedDoc) {
        List<ForumNode> parsed = new ArrayList<>();
        ArrayList<Element> mainDelegate = parsedDoc.select(".message[id^=post]");
        String postId, postNumber, recentDate, recentPost, userLink, avatarLink, role;
        for (int i = 0; i < mainDelegate.size(); i++) {
            String quot;
            String code;
            try {
                Elements cinematica;
                Element post = mainDelegate.get(i);
                postId = post.id();
                postNumber = post.select(".postNumber").first().text();
                recentDate = post.select(".DateTime").first().text();
                recentPost = post.select(".username").first().text();
                userLink = resolveUrl(post.select(".username").attr("href"), "");
                avatarLink = resolveUrl(post.select(".avatar img").attr("src"), "");
                role = selectElements(post, ".extraUserInfo").text();
                cinematica = post.select(".messageContent");
                for (Element em : cinematica.select("[src], [href]")) {
                    if (em.hasAttr("src")) {
                        em.attr("src", resolveUrl(em.attr("src"), ""));
                    } else {
                        em.attr("href", resolveUrl(em.attr("href"), ""));
                    }
                }
                // Встроенные плееры YouTube дополняются превью со ссылкой на видео
                for (Node em : cinematica.select("iframe[src*=youtube]")) {
                    String videoId = encodeVideoId(em.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    code = "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div>";
                    quot = "<br/><div style=\"display: inline-block; width: 100%;\">" + code + "</div>";
                    em.replaceWith(new DataNode(quot, ""));
                }
                Elements unQ = cinematica.select("script");
                Iterator<Element> jj = unQ.iterator();
                while (jj.hasNext()) {
                    jj.next().remove();
                }

                String content = cinematica.outerHtml();
                parsed.add(new ForumNode(1, postId, postNumber, recentDate, recentPost, userLink, avatarLink, role, content));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        if (parsedDoc.location().contains("#post")) {
            String fh = parsedDoc.location().replaceAll("^.*#", "");
            parsed.add(new ForumNode(2, fh));
        }
        if (!CurrentForum.getCookie().isEmpty()) {
            parsed.add(new ForumNode(3, parsedDoc.location()));
            parsed.add(new ForumNode(4, parsedDoc.location()));
        }
        addPagination(parsedDoc, parsed);
        applyTitle(parsedDoc);
        return parsed;
    }

    public List<ForumNode> parseThreadItems(Element doc) {
        List<ForumNode> parsedThreadItems = new ArrayList<>();
        ArrayList<Element> docsn = doc.select(".discussionListItem");
        String topicIcon, isThread, userName, tag, threadStats, lastDate, quoteAdd, aDate;
        for (int i = 0; i < docsn.size(); i++) {
            Element elm = docsn.get(i);
            try {
                topicIcon = resolveUrl(selectElements(elm, ".avatarContainer img").attr("src"), "file:///android_asset/img/topic_xf.png");
                quoteAdd = resolveUrl(selectElements(elm, ".unreadLink").attr("href"), "");
                userName = elm.select(".PreviewTooltip").first().text();
                if (!quoteAdd.isEmpty()) userName = "<strong>" + userName + "</strong>";
                isThread = resolveUrl(elm.select(".PreviewTooltip").first().attr("href"), "");
                tag = selectElements(elm, ".posterDate .username").text();
                threadStats = selectElements(elm, ".pairsJustified dl").first().text();
                lastDate = selectElements(elm, ".lastPostInfo").text();
                aDate = resolveUrl(selectElements(elm, "a.dateTime").attr("href"), "");
                parsedThreadItems.add(new ForumNode(2, topicIcon, quoteAdd, userName, isThread, tag, threadStats, lastDate, aDate, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        return parsedThreadItems;
    }

    @Override
    public List<ForumNode> parsePostSearchResults(Document parsedDoc) {
        List<ForumNode> parsedPosts = new ArrayList<>();
        ArrayList<Element> headers = parsedDoc.select(".post");
        String time, author, title, cinemur, boshat, awesome;
        for (int i = 0; i < headers.size(); i++) {
            Element meta = headers.get(i);
            try {
                time = meta.select(".DateTime").text();
                author = selectElements(meta, ".meta a").last().text();
                title = meta.select(".title").text();
                cinemur = resolveUrl(meta.select(".title a").attr("href"), "");
                boshat = selectElements(meta, ".meta a").first().text();
                awesome = meta.select(".snippet").text();
                parsedPosts.add(new ForumNode(1, time, author, title, cinemur, boshat, awesome));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        addPagination(parsedDoc, parsedPosts);
        applyTitle(parsedDoc);
        return parsedPosts;
    }

    @Override
    public List<ForumNode> parseTopicSearchResults(Document parsedDoc) {
        List<ForumNode> parsedMembers = new ArrayList<>();
        ArrayList<Element> fuschik = parsedDoc.select(".thread");
        for (int i = 0; i < fuschik.size(); i++) {
            String avatarLink, userName, userLink, user, replies, lastDis, lastPost;
            Element membersThread = fuschik.get(i);
            try {
                avatarLink = resolveUrl(selectElements(membersThread, ".avatar img").attr("src"), "file:///android_asset/img/topic_xf.png");
                userName = membersThread.select(".title a").first().text();
                userLink = resolveUrl(membersThread.select(".title a").first().attr("href"), "");
                user = selectElements(membersThread, ".username").text();
                replies = selectElements(membersThread, ".meta").first().ownText().replaceAll("\\D", "");
                lastPost = selectElements(membersThread, ".meta a:not([class])").text();
                lastDis = resolveUrl(selectElements(membersThread, ".meta a:not([class])").attr("href"), "");
                parsedMembers.add(new ForumNode(2, avatarLink, "", userName, userLink, user, replies, lastPost, lastDis, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        addPagination(parsedDoc, parsedMembers);
        applyTitle(parsedDoc);
        return parsedMembers;
    }

    @Override
    public List<ForumNode> parseForumView(Document parsedDoc) {
        List<ForumNode> parsedNewPosts = new ArrayList<>();
        parsedNewPosts.addAll(parseSubForums((Element) parsedDoc));
        parsedNewPosts.addAll(parseThreadItems((Element) parsedDoc));
        addPagination(parsedDoc, parsedNewPosts);
        applyTitle(parsedDoc);
        return parsedNewPosts;
    }

    @Override
    public List<ForumNode> parseSubscriptions(Document parsedDoc) {
        List<ForumNode> parsedFiles = new ArrayList<>();
        ArrayList<Element> aantal = parsedDoc.select(".discussionListItem");
        String cinemax, nextOne, userName, gumanity, culturalForum, lastDate, aLensfield;
        for (int i = 0; i < aantal.size(); i++) {
            Element files = aantal.get(i);
            try {
                cinemax = resolveUrl(selectElements(files, ".avatarContainer img").attr("src"), "file:///android_asset/img/topic_xf.png");
                gumanity = resolveUrl(selectElements(files, ".unreadLink").attr("href"), "");
                userName = files.select(".PreviewTooltip").first().text();
                if (!gumanity.isEmpty()) userName = "<strong>" + userName + "</strong>";
                nextOne = resolveUrl(files.select(".PreviewTooltip").first().attr("href"), "");
                culturalForum = selectElements(files, ".posterDate .username").text();
                lastDate = selectElements(files, ".lastPostInfo").text();
                aLensfield = resolveUrl(selectElements(files, "a.dateTime").attr("href"), "");
                parsedFiles.add(new ForumNode(1, cinemax, gumanity, userName, nextOne, culturalForum, lastDate, aLensfield, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        return parsedFiles;
    }

    @Override
    public List<ForumNode> parseProfile(Document parsedDoc) {
        List<ForumNode> arse = new ArrayList<>();
        ArrayList<Element> analDell = parsedDoc.select(".profilePage");
        String profileName, avatarUrl, contactTitle, contactUrl, threadsTitle, threadsUrl, ass;
        for (int i = 0; i < analDell.size(); i++) {
            Element seventh = analDell.get(i);
            try {
                profileName = seventh.select(".username").text();
                avatarUrl = resolveUrl(seventh.select(".avatarScaler img").attr("src"), "");
                contactTitle = selectElements(seventh, ".contactInfo a").first().text();
                contactUrl = resolveUrl(selectElements(seventh, ".contactInfo a").first().attr("href"), "");
                threadsTitle = selectElements(seventh, ".contactInfo a[href*=content=thread]").text();
                threadsUrl = resolveUrl(selectElements(seventh, ".contactInfo a[href*=content=thread]").attr("href"), "");
                ass = selectElements(seventh, ".aboutPairs").outerHtml();
                arse.add(new ForumNode(1, profileName, avatarUrl, contactTitle, contactUrl, threadsTitle, threadsUrl, ass));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                onParseError();
            }
        }
        applyTitle(parsedDoc);
        return arse;
    }
}
