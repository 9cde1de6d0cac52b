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
        for (Element block : parsedDoc.i(".category.level_1")) {
            title = block.i(".categoryText .nodeTitle").p();
            forumMasters.add(new ForumNode(1, title));
            List<ForumNode> subForums = parseSubForums(block);
            forumMasters.get(forumMasters.size() - 1).addChildren(subForums);
        }
        applyTitle(parsedDoc);
        return forumMasters;
    }

    public List<ForumNode> parseSubForums(Element doc) {
        List<ForumNode> parsedSubForums = new ArrayList<>();
        ArrayList<Element> foruns = doc.i(".level_2");
        String title, link, subForum, lastdis, fdate, fstatement;
        for (int i = 0; i < foruns.size(); i++) {
            Element savedSection = foruns.get(i);
            try {
                title = savedSection.i(".nodeTitle a").l().J();
                link = resolveUrl(savedSection.i(".nodeTitle a").l().b("href"), "");
                subForum = selectElements(savedSection, ".lastThreadTitle a").p();
                lastdis = resolveUrl(selectElements(savedSection, ".lastThreadTitle a").a("href"), "");
                fdate = selectElements(savedSection, ".lastThreadDate").p();
                fstatement = selectElements(savedSection, ".pairsInline dl").l().J();
                parsedSubForums.add(new ForumNode(1, "file:///android_asset/img/forum_xf.png", title, link, subForum, lastdis, fdate, "file:///android_asset/img/lastpost_xf.png", fstatement));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        return parsedSubForums;
    }

    public void addPagination(Document parsedDoc, List<ForumNode> forumNodes) {
        try {
            Node nav = parsedDoc.i(".PageNav").l();
            String page, last;
            String baseUrl = resolveUrl(nav.b("data-baseurl").replaceAll("page(-|=)\\{\\{sentinel\\}\\}", ""), "");
            String symbol;
            int pStart = Integer.parseInt(nav.b("data-page"));
            int pEnd = Integer.parseInt(nav.b("data-last"));
            if (parsedDoc.N().contains("/search/")) {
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
            init();
        }
    }

    @Override
    public List<ForumNode> parseTopics(Document parsedDoc) {
        List<ForumNode> parsed = new ArrayList<>();
        ArrayList<Element> mainDelegate = parsedDoc.i(".message[id^=post]");
        String postId, postNumber, recentDate, recentPost, userLink, avatarLink, role;
        for (int i = 0; i < mainDelegate.size(); i++) {
            String quot;
            String code;
            try {
                Elements cinematica;
                Element post = mainDelegate.get(i);
                postId = post.C();
                postNumber = post.i(".postNumber").l().J();
                recentDate = post.i(".DateTime").l().J();
                recentPost = post.i(".username").l().J();
                userLink = resolveUrl(post.i(".username").a("href"), "");
                avatarLink = resolveUrl(post.i(".avatar img").a("src"), "");
                role = selectElements(post, ".extraUserInfo").p();
                cinematica = post.i(".messageContent");
                for (Element em : cinematica.b("[src], [href]")) {
                    if (em.d("src")) {
                        em.a_7("src", resolveUrl(em.b("src"), ""));
                    } else {
                        em.a_7("href", resolveUrl(em.b("href"), ""));
                    }
                }
                // Встроенные плееры YouTube дополняются превью со ссылкой на видео
                for (Node em : cinematica.b("iframe[src*=youtube]")) {
                    String videoId = encodeVideoId(em.b("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    code = "<div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div>";
                    quot = "<br/><div style=\"display: inline-block; width: 100%;\">" + code + "</div>";
                    em.e(new DataNode(quot, ""));
                }
                Elements unQ = cinematica.b("script");
                Iterator<Element> jj = unQ.iterator();
                while (jj.hasNext()) {
                    jj.next().s();
                }

                String content = cinematica.o();
                parsed.add(new ForumNode(1, postId, postNumber, recentDate, recentPost, userLink, avatarLink, role, content));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        if (parsedDoc.N().contains("#post")) {
            String fh = parsedDoc.N().replaceAll("^.*#", "");
            parsed.add(new ForumNode(2, fh));
        }
        if (!CurrentForum.getCookie().isEmpty()) {
            parsed.add(new ForumNode(3, parsedDoc.N()));
            parsed.add(new ForumNode(4, parsedDoc.N()));
        }
        addPagination(parsedDoc, parsed);
        applyTitle(parsedDoc);
        return parsed;
    }

    public List<ForumNode> parseThreadItems(Element doc) {
        List<ForumNode> parsedThreadItems = new ArrayList<>();
        ArrayList<Element> docsn = doc.i(".discussionListItem");
        String topicIcon, isThread, userName, tag, threadStats, lastDate, quoteAdd, aDate;
        for (int i = 0; i < docsn.size(); i++) {
            Element elm = docsn.get(i);
            try {
                topicIcon = resolveUrl(selectElements(elm, ".avatarContainer img").a("src"), "file:///android_asset/img/topic_xf.png");
                quoteAdd = resolveUrl(selectElements(elm, ".unreadLink").a("href"), "");
                userName = elm.i(".PreviewTooltip").l().J();
                if (!quoteAdd.isEmpty()) userName = "<strong>" + userName + "</strong>";
                isThread = resolveUrl(elm.i(".PreviewTooltip").l().b("href"), "");
                tag = selectElements(elm, ".posterDate .username").p();
                threadStats = selectElements(elm, ".pairsJustified dl").l().J();
                lastDate = selectElements(elm, ".lastPostInfo").p();
                aDate = resolveUrl(selectElements(elm, "a.dateTime").a("href"), "");
                parsedThreadItems.add(new ForumNode(2, topicIcon, quoteAdd, userName, isThread, tag, threadStats, lastDate, aDate, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        return parsedThreadItems;
    }

    @Override
    public List<ForumNode> parsePosts(Document parsedDoc) {
        List<ForumNode> parsedPosts = new ArrayList<>();
        ArrayList<Element> headers = parsedDoc.i(".post");
        String time, author, title, cinemur, boshat, awesome;
        for (int i = 0; i < headers.size(); i++) {
            Element meta = headers.get(i);
            try {
                time = meta.i(".DateTime").p();
                author = selectElements(meta, ".meta a").n().J();
                title = meta.i(".title").p();
                cinemur = resolveUrl(meta.i(".title a").a("href"), "");
                boshat = selectElements(meta, ".meta a").l().J();
                awesome = meta.i(".snippet").p();
                parsedPosts.add(new ForumNode(1, time, author, title, cinemur, boshat, awesome));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        addPagination(parsedDoc, parsedPosts);
        applyTitle(parsedDoc);
        return parsedPosts;
    }

    @Override
    public List<ForumNode> parseMembers(Document parsedDoc) {
        List<ForumNode> parsedMembers = new ArrayList<>();
        ArrayList<Element> fuschik = parsedDoc.i(".thread");
        for (int i = 0; i < fuschik.size(); i++) {
            String avatarLink, userName, userLink, user, replies, lastDis, lastPost;
            Element membersThread = fuschik.get(i);
            try {
                avatarLink = resolveUrl(selectElements(membersThread, ".avatar img").a("src"), "file:///android_asset/img/topic_xf.png");
                userName = membersThread.i(".title a").l().J();
                userLink = resolveUrl(membersThread.i(".title a").l().b("href"), "");
                user = selectElements(membersThread, ".username").p();
                replies = selectElements(membersThread, ".meta").l().E().replaceAll("\\D", "");
                lastPost = selectElements(membersThread, ".meta a:not([class])").p();
                lastDis = resolveUrl(selectElements(membersThread, ".meta a:not([class])").a("href"), "");
                parsedMembers.add(new ForumNode(2, avatarLink, "", userName, userLink, user, replies, lastPost, lastDis, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        addPagination(parsedDoc, parsedMembers);
        applyTitle(parsedDoc);
        return parsedMembers;
    }

    @Override
    public List<ForumNode> parseNewPosts(Document parsedDoc) {
        List<ForumNode> parsedNewPosts = new ArrayList<>();
        parsedNewPosts.addAll(parseSubForums((Element) parsedDoc));
        parsedNewPosts.addAll(parseThreadItems((Element) parsedDoc));
        addPagination(parsedDoc, parsedNewPosts);
        applyTitle(parsedDoc);
        return parsedNewPosts;
    }

    @Override
    public List<ForumNode> parseFiles(Document parsedDoc) {
        List<ForumNode> parsedFiles = new ArrayList<>();
        ArrayList<Element> aantal = parsedDoc.i(".discussionListItem");
        String cinemax, nextOne, userName, gumanity, culturalForum, lastDate, aLensfield;
        for (int i = 0; i < aantal.size(); i++) {
            Element files = aantal.get(i);
            try {
                cinemax = resolveUrl(selectElements(files, ".avatarContainer img").a("src"), "file:///android_asset/img/topic_xf.png");
                gumanity = resolveUrl(selectElements(files, ".unreadLink").a("href"), "");
                userName = files.i(".PreviewTooltip").l().J();
                if (!gumanity.isEmpty()) userName = "<strong>" + userName + "</strong>";
                nextOne = resolveUrl(files.i(".PreviewTooltip").l().b("href"), "");
                culturalForum = selectElements(files, ".posterDate .username").p();
                lastDate = selectElements(files, ".lastPostInfo").p();
                aLensfield = resolveUrl(selectElements(files, "a.dateTime").a("href"), "");
                parsedFiles.add(new ForumNode(1, cinemax, gumanity, userName, nextOne, culturalForum, lastDate, aLensfield, "file:///android_asset/img/lastpost_xf.png"));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        return parsedFiles;
    }

    @Override
    public List<ForumNode> parseProfiles(Document parsedDoc) {
        List<ForumNode> arse = new ArrayList<>();
        ArrayList<Element> analDell = parsedDoc.i(".profilePage");
        String profileName, avatarUrl, contactTitle, contactUrl, threadsTitle, threadsUrl, ass;
        for (int i = 0; i < analDell.size(); i++) {
            Element seventh = analDell.get(i);
            try {
                profileName = seventh.i(".username").p();
                avatarUrl = resolveUrl(seventh.i(".avatarScaler img").a("src"), "");
                contactTitle = selectElements(seventh, ".contactInfo a").l().J();
                contactUrl = resolveUrl(selectElements(seventh, ".contactInfo a").l().b("href"), "");
                threadsTitle = selectElements(seventh, ".contactInfo a[href*=content=thread]").p();
                threadsUrl = resolveUrl(selectElements(seventh, ".contactInfo a[href*=content=thread]").a("href"), "");
                ass = selectElements(seventh, ".aboutPairs").o();
                arse.add(new ForumNode(1, profileName, avatarUrl, contactTitle, contactUrl, threadsTitle, threadsUrl, ass));
            } catch (NullPointerException | IndexOutOfBoundsException array) {
                init();
            }
        }
        applyTitle(parsedDoc);
        return arse;
    }
}
