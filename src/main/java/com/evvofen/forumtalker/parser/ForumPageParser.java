package com.evvofen.forumtalker.parser;

import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.d.AppGlobals;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ForumPageParser {

    private String toAbsoluteUrl(String s, String defaultUrl) {
        if (s.isEmpty()) {
            s = defaultUrl;
        } else if (s.matches("^(//|http).*")) {
            if (s.startsWith("//")) {
                s = "http:" + s;
            }
        } else {
            s = "https://www.yaplakal.com" + s;
        }
        return s;
    }

    private void logError(Exception e) {

    }

    //Topic list
    public List<ForumNode> parseTopicList(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements topics = doc.i(".tablebasic tr");
        for (int i = 0; i < topics.size(); i++) {
            Element topic = topics.get(i);
            try {
                String rating = topic.c(7).i(".rating-short-value").o();
                if (rating.isEmpty()) {
                    rating = "<div class=\"rating-short-value rating-blank-short-bg\" style=\"margin: 5px;\"></div>";
                }
                String topicName = topic.c(2).i(".subtitle").l().J();
                String topicLinkTmp = toAbsoluteUrl(topic.c(2).i(".subtitle").l().b("href"), "");
                String topicLink = topicLinkTmp.substring(0, topicLinkTmp.length() - 4);
                String topicLastPost = toAbsoluteUrl(topic.c(8).i("a[href*=lastpost]").a("href"), "");
                String topicAuthor = topic.c(3).i(".title").l().J();
                String topicLastAuthor = topic.c(8).J().replace("Автор:", "от");
                ForumNode forumNode = new ForumNode(1,
                        rating, topicName, topicLink, topicLastPost, topicAuthor, topicLastAuthor);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

    //Categories
    public List<ForumNode> parseCategories(Elements categories) {
        List<ForumNode> forumNodes = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            Element category = categories.get(i);
            try {
                String categoryImg = "file:///android_asset/ipsic/image/category/" +
                        category.c(0).i("img").a("src").replaceAll("^.*icons/", "");
                String categoryName = category.c(1).i(".title").l().J();
                String categoryLink = toAbsoluteUrl(category.c(1).i(".title").l().b("href"), "");
                String categoryDescription = category.c(4).i(".desc").m().replaceAll("<br>.*$", "");
                String categoryLastTopic = category.c(4).i(".subtitle").p();
                String categoryLastTopicLink = toAbsoluteUrl(category.c(4).i(".subtitle").a("href"), "");
                String categoryLastAuthor = category.c(4).i("a[href~=member]").p();
                ForumNode forumNode = new ForumNode(1,
                        categoryImg, categoryName, categoryLink, categoryDescription,
                        categoryLastTopic, categoryLastTopicLink, categoryLastAuthor);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        return forumNodes;
    }

    //Sections
    public List<ForumNode> parseSections(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements sections = doc.i("div.tableborder:has(th)");
        for (int i = 0; i < sections.size(); i++) {
            try {
                String sectionHeader = sections.get(i).c(0).J();
                ForumNode forumNode = new ForumNode(1, sectionHeader);
                Elements categories = sections.get(i).i("tr:has(td:nth-child(5))");
                forumNode.getChildren().addAll(parseCategories(categories));
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        return forumNodes;
    }

    //News page
    public List<ForumNode> parseNewsPage(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements news = doc.i(".newshead, .news-content, .newsbottom");
        for (int i = 0; i < 150 && i < news.size(); i++) {
            try {
                //newshead
                String topic = news.get(i).i(".subtitle").p();
                String topicLink = toAbsoluteUrl(news.get(i).i(".subtitle").a("href"), "");
                String rating = news.get(i).i(".rating-short-value").o();

                //No rating: skip this head and the two blocks after it
                if (rating.isEmpty()) {
                    i = i + 2;
                    continue;
                }
                String newsDate = news.get(i).g("span").p();

                //news-content
                i = i + 1;

                //Replace youtube-player body with image of youtube video
                Elements videos = news.get(i).i("iframe.youtube-player");
                for (Element video : videos) {
                    String videoId = video.b("src").replaceAll("^.*/embed/|\\?.*$", "");
                    String videoHref = "https://www.youtube.com/watch?v=" + videoId;
                    String youtubeImgHref = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
                    String youtubeHtml = "<br/><div style=\"display: inline-block; width: 100%;\">" +
                                         "<div class=\"youtube_video\" onclick=\"window.location.href='" + videoHref + "'\">\n" +
                                         "<img width=\"100%\" src=\"" + youtubeImgHref + "\">" +
                                         "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\">" +
                                         "</span>\n</div></div>";
                    video.e(new DataNode(youtubeHtml, ""));
                }

                //Replace div[rel=yapfiles] body with tag iframe
                Elements gifVideos = news.get(i).i("div[rel=yapfiles]");
                for (Element gifVideo : gifVideos) {
                    String yapId = gifVideo.b("id").replaceAll("\\w*-\\d*-", "");
                    String yapHtml = "<iframe src=\"//www.yapfiles.ru/get_player/?v=" + yapId + "\" width=\"640\" height=\"360\" " +
                                     "frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>";
                    gifVideo.e(new DataNode(yapHtml, ""));
                }

                //Delete tag <script> from news body
                Elements scripts = news.get(i).i("script");
                for (Element script : scripts) {
                    script.s();
                }

                //news body
                String newsBody = news.get(i).B().
                        replace("/go/?", "").
                        replace("%3A", ":").
                        replace("%2F", "/");

                //newsbottom
                i = i + 1;
                if (i < news.size()) {
                    String newsForumName = news.get(i).f("icon-forum").p();
                    String newsDateComments = news.get(i).f("icon-date").p();
                    String newsCommentsCount = news.get(i).f("icon-comments").p();
                    ForumNode forumNode = new ForumNode(1,
                            topic, topicLink, rating, newsDate, newsBody,
                            newsForumName, newsDateComments, newsCommentsCount);
                    forumNodes.add(forumNode);
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

    //Pages
    public List<ForumNode> parsePagination(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements pages = doc.i("a[onclick*=multi_page_jump]");
        try {
            String[] input = pages.a("onclick").split(",");
            String link = input[0].substring(
                    input[0].indexOf("('") + 2, input[0].length() - 1);
            link = toAbsoluteUrl(link, "");
            int perPage = Integer.parseInt(input[3]);
            int currentPage = (Integer.parseInt(input[1]) / perPage) + 1;
            int pagesTotal = ((Integer.parseInt(input[2]) - 1) / perPage) + 1;
            String pageDelim;
            if (input[5].substring(0, 1).equals("1")) {
                pageDelim = "/st/";
            } else {
                pageDelim = "&st=";
            }
            String pageAnchor = input[4].replace("'", "");
            String pagePrevLink = (currentPage <= 1) ? (link + pageDelim + 0 + pageAnchor) :
                                  (link + pageDelim + (currentPage - 2) * perPage + pageAnchor);
            String pageNextLink = (currentPage >= pagesTotal) ? (link + pageDelim + (currentPage - 1) * perPage + pageAnchor) :
                                  (link + pageDelim + currentPage * perPage + pageAnchor);
            String pageLink = "'" + link + pageDelim +"'+ ((document.getElementById('input_page').value - 1) * " + perPage + ") + '" + pageAnchor + "'";
            ForumNode forumNode = new ForumNode(0,
                    pageLink, String.valueOf(currentPage), String.valueOf(pagesTotal),
                    String.valueOf(perPage), pagePrevLink, pageNextLink);
            forumNodes.add(forumNode);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logError(e);
        }
        return forumNodes;
    }

    //Topic page
    public List<ForumNode> parsePostPage(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements posts = doc.i("table[id^=p_row_]");
        for (int i = 0; i < posts.size(); i++) {
            try {
                String postId = posts.get(i).C();
                String anchor = posts.get(i).i(".anchor").p();
                String rank = posts.get(i).i("div[id^=p_rank_]").o();
                String username = posts.get(i).i(".normalname").l().J();
                String profile = toAbsoluteUrl(posts.get(i).i(".postdetails a").a("href"), "");
                String avatarTmp = posts.get(i).i(".postdetails img").a("src");
                String avatar;
                if (avatarTmp.endsWith(".gif")) {
                    avatar = "<img data-src=\"" + avatarTmp + "\" border=\"0\" width=\"auto\" height=\"60\" name=\"avGif\">";
                } else {
                    avatar = "<img src=\"" + avatarTmp + "\" border=\"0\" width=\"auto\" height=\"60\" >";
                }
                String date = posts.get(i).i(".postdetails div[align=left]").m();
                String reportLink = toAbsoluteUrl(posts.get(i).i(".post-tools a[href*=act=report]").a("href"), "");
                String modifyLink = toAbsoluteUrl(posts.get(i).i(".post-tools a[href*=/CODE/06/]").a("href"), "");
                String deleteLink = toAbsoluteUrl(posts.get(i).i(".post-tools a[href*=/CODE/08/]").a("href"), "");

                //If post contains attach, get link to attach (e.g. img file) or image link (if there is no file,
                // but there is image)
                String attachLink = toAbsoluteUrl(posts.get(i).i(".attach").b("a").a("href"), "");
                if (attachLink.isEmpty()) {
                    attachLink = toAbsoluteUrl(posts.get(i).i(".attach").b("img").a("src"), "");
                }
                Elements content = posts.get(i).i("td[width=100%]");

                //Replace youtube-player body with image of youtube video
                Elements videos = content.b("iframe.youtube-player");
                for (Element video : videos) {
                    String videoId = video.b("src").replaceAll("^.*/embed/|\\?.*$", "");
                    String videoHref = "https://www.youtube.com/watch?v=" + videoId;
                    String youtubeImgHref = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
                    String youtubeHtml = "<br/><div style=\"display: inline-block; width: 100%;\">" +
                                         "<div class=\"youtube_video\" onclick=\"window.location.href='" + videoHref + "'\">\n" +
                                         "<img width=\"100%\" src=\"" + youtubeImgHref + "\">" +
                                         "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\">" +
                                         "</span>\n</div></div>";
                    video.e(new DataNode(youtubeHtml, ""));
                }

                //Delete tag <script> from post body
                Elements scripts = posts.get(i).i("script");
                for (Element script : scripts) {
                    script.s();
                }

                //Replace div.gif-player body with tag <img>
                Elements gifPlayers = content.b(".gif-player");
                for (Element gifPlayer : gifPlayers) {
                    String imgHref = gifPlayer.i("a").a("href");
                    String imgHtml = "<img data-src=\"" + imgHref + "\" border=\"0\" class=\"attach\" name=\"yaGif\">";
                    gifPlayer.e(new DataNode(imgHtml, ""));
                }

                //Replace a or img with tag <img> when image is animated gif (and its url contains .gif)
                Elements gifImages = content.b("a[href*=.gif], img[src~=.*/files/.*\\.gif]");
                for (Element gifImage : gifImages) {
                    String imgHref = gifImage.i("img").a("src");
                    String imgHtml = "<img data-src=\"" + imgHref + "\" border=\"0\" class=\"attach\" name=\"yaGif\">";
                    gifImage.e(new DataNode(imgHtml, ""));
                }

                //Replace div[rel=yapfiles] with tag iframe
                Elements gifVideos = content.b("div[rel=yapfiles]");
                for (Element gifVideo : gifVideos) {
                    String yapId = gifVideo.b("id").replaceAll("\\w*-\\d*-", "");
                    String yapHtml = "<iframe src=\"//www.yapfiles.ru/get_player/?v=" + yapId + "\" width=\"640\" height=\"360\" " +
                                     "frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>";
                    gifVideo.e(new DataNode(yapHtml, ""));
                }
                String body = content.m().
                        replace("/go/?", "").
                        replace("%3A", ":").
                        replace("%2F", "/");

                ForumNode forumNode = new ForumNode(1,
                        postId, anchor, rank, username, profile, avatar,
                        date, reportLink, modifyLink, deleteLink, attachLink, body);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }

        String entryId = "";
        if (doc.N().contains("#entry")) {
            String url = doc.N();
            entryId = "p_row_" + url.substring(url.indexOf("#entry") + 6);
        }
        ForumNode forumNode2 = new ForumNode(2, entryId);
        forumNodes.add(forumNode2);

        String sendMessage = toAbsoluteUrl(doc.i(".bottommenu a[href*=/act/Post/CODE/02/]").a("href"), "");
        ForumNode forumNode3 = new ForumNode(3, sendMessage);
        forumNodes.add(forumNode3);

        ForumNode forumNode4 = new ForumNode(4, doc.N());
        forumNodes.add(forumNode4);

        forumNodes.addAll(parsePagination(doc));
        AppGlobals.setCookie(doc.Q());
        return forumNodes;
    }

    //List of members
    public List<ForumNode> parseMembers(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements topics = doc.i(".content-cell .padding");
        for (int i = 0; i < topics.size(); i++) {
            try {
                String avatar = topics.get(i).c(4).i("img").a("src");
                String username = topics.get(i).c(5).i(".user-link").l().J();
                String profile = toAbsoluteUrl(topics.get(i).c(5).i(".user-link").a("href"), "");
                String joined = topics.get(i).c(5).i(".sub-text").p();
                String group = topics.get(i).c(5).E();
                String posts = topics.get(i).c(5).i(".block-text-middle").o();
                ForumNode forumNode = new ForumNode(1,
                        avatar, username, profile, joined, group, posts);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        ForumNode forumNode = new ForumNode(2, doc.N());
        forumNodes.add(forumNode);
        return forumNodes;
    }

    //Messages
    public List<ForumNode> parseMessages(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();

        //Parse messages list
        Elements messageList = doc.i(".mail-list tr[id]");
        for (int i = 0; i < messageList.size(); i++) {
            try {
                String messageType = "file:///android_asset/ipsic/image/buttons/" +
                                     messageList.get(i).c(2).i("a").l().x() + ".gif";
                String messageTitle = messageList.get(i).c(2).i("a").p();
                if (messageType.contains("unread")) {
                    messageTitle = "<b>" + messageTitle + "</b>";
                }
                String messageBody = messageList.get(i).c(2).i(".sub-text").p();
                String messageHref = toAbsoluteUrl(messageList.get(i).c(2).i("a").a("href"), "");
                String messageFrom = messageList.get(i).c(3).i(".user-link").p();
                String messageDate = messageList.get(i).c(5).i(".time-info").p();
                ForumNode forumNode = new ForumNode(1,
                        messageType, messageTitle, messageBody, messageHref, messageFrom, messageDate);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        ForumNode forumNode2 = new ForumNode(2, doc.N());
        forumNodes.add(forumNode2);

        //Parse menu items
        String receivedHref = toAbsoluteUrl(doc.i("#inbox").a("href"), "");
        String sentHref = toAbsoluteUrl(doc.i("#sent").a("href"), "");
        String receivedTitle = doc.i("#inbox").p();
        String sentTitle = doc.i("#sent").p();
        ForumNode forumNode3;
        if (doc.N().contains("inbox")) {
            forumNode3 = new ForumNode(3,
                    receivedHref, sentHref, receivedTitle, sentTitle);
        } else {
            forumNode3 = new ForumNode(3,
                    sentHref, receivedHref, sentTitle, receivedTitle);
        }
        forumNodes.add(forumNode3);
        return forumNodes;
    }

    //Google search results
    public List<ForumNode> parseGoogleResults(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        ArrayList<Element> searchResults = doc.i(".googleroot");
        for (int i = 0; i < searchResults.size(); i++) {
            try {
                String searchTitle = searchResults.get(i).i(".googlish a").l().J();
                String searchHref = toAbsoluteUrl(searchResults.get(i).i(".googlish a").l().b("href"), "");
                String searchBreadcrumbs = searchResults.get(i).i(".googlesmall").l().J();
                String searchRootDescription = searchResults.get(i).i(".googleroot").m();
                String searchDescription = searchRootDescription.substring(searchRootDescription.indexOf("<div class=\"desc\""),
                        searchRootDescription.indexOf("<span class=\"googlesmall"));
                String searchPostData = searchResults.get(i).i(".googlebottom").p();
                ForumNode forumNode = new ForumNode(1,
                        searchTitle, searchHref, searchBreadcrumbs, searchDescription, searchPostData);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

    // Menu items
    public List<ForumNode> parseMenuItems(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements menuItems = doc.i("li");
        for (int i = 0; i < menuItems.size(); i++) {
            try {
                String text = menuItems.get(i).i("a").p();
                String queryAddress = toAbsoluteUrl(menuItems.get(i).i("a").n().b("href"), "");
                String latestPostsAddress = queryAddress.replace("com/forum", "com/lastpost/forum").replaceAll("st/[0-9]*/", "");
                String onClick = menuItems.get(i).i("a").a("onClick");
                String forumId = onClick.substring(onClick.indexOf("(") + 1, onClick.indexOf(")"));
                ForumNode forumNode = new ForumNode(11,
                        text, queryAddress, latestPostsAddress, forumId);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        return forumNodes;
    }

    //Forum page
    public List<ForumNode> parseForumTopics(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements topics = doc.i(".tableborder tr:has(td:nth-child(7))");
        for (int i = 0; i < topics.size(); i++) {
            try {
                String topicImage = "file:///android_asset/ipsic/image" + topics.get(i).c(0).i("img").a("src");
                String topicName = topics.get(i).c(2).i(".subtitle").p();
                if (!topics.get(i).c(1).i("img").isEmpty()) {
                    topicName = "<b><font color=\"red\">Важно: </font>" + topicName + "</b>";
                }
                String topicLink = toAbsoluteUrl(topics.get(i).c(2).i(".subtitle").a("href"), "");
                String answers = topics.get(i).c(3).J();
                String views = topics.get(i).c(4).J();
                String rating;
                String description;
                String lastPoster;
                String lastPostSearch;
                if (topics.get(i).w().size() == 8) {
                    // Row with a rating column
                    rating = topics.get(i).c(6).i(".rating-short-value").o();
                    description = topics.get(i).c(7).i(".desc").l().E();
                    lastPoster = topics.get(i).c(7).i("a[href*=member]").p();
                } else {
                    rating = "";
                    description = topics.get(i).c(6).i(".desc").l().E();
                    lastPoster = topics.get(i).c(6).i("a[href*=member]").p();
                }
                if (topics.get(i).c(3).i("img").isEmpty()) {
                    lastPostSearch = topicLink.replace("com/", "com/lastpost/");
                } else {
                    lastPostSearch = topicLink.replace("com/", "com/newpost/");
                }
                ForumNode forumNode = new ForumNode(1,
                        topicImage, topicName, topicLink, answers, rating, description, lastPoster, lastPostSearch, views);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        AppGlobals.setCookie(doc.Q());
        return forumNodes;
    }

    //Profile
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        try {
            String username = doc.i("#profilename").p();
            String userId = "";
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(doc.N());
            if (matcher.find()) {
                userId = matcher.group();
            }
            Elements tables = doc.i(".plainborder");
            String avatar = tables.get(3).i("tr:nth-child(4) img").a("src");
            String group = tables.get(0).i("tr:nth-child(2) td:nth-child(2) b").p();
            String posts = tables.get(3).i("tr:nth-child(5) a").o();
            posts = posts.replace("amp;", "");
            String joined = tables.get(2).i("tr:nth-child(2) td:nth-child(2)").p();
            String lastVisit = tables.get(2).i("tr:nth-child(5) td:nth-child(2)").p();
            String email = tables.get(2).i("tr:nth-child(6) td:nth-child(2)").p();
            String webpage = tables.get(2).i("tr:nth-child(8) td:nth-child(2)").p();
            ForumNode forumNode = new ForumNode(1,
                    username, userId, avatar, group, posts, joined, lastVisit, email, webpage);
            forumNodes.add(forumNode);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            logError(e);
        }
        return forumNodes;
    }

    //Parse topic replies and topic news
    public List<ForumNode> parseTopicBlocks(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        Elements topics = doc.i(".tableborder");
        for (int i = 0; i < topics.size(); i++) {
            try {
                String topicImage = "file:///android_asset/ipsic/image" + topics.get(i).i(".titlemedium img").a("src");
                String topicName = topics.get(i).i(".titlemedium .subtitle").l().J();
                String topicLink = toAbsoluteUrl(topics.get(i).i(".titlemedium .subtitle").l().b("href"), "");
                String date = topics.get(i).i(".anchor").p();
                String rating = topics.get(i).i(".post-rank").o();
                String descriptionOrContent = topics.get(i).i(".tablebasic tr:nth-child(2) td:nth-child(2)").m();
                String nickname = topics.get(i).i(".title").p();
                String forumName = topics.get(i).i(".tablebasic .subtitle").p();
                String forumLink = toAbsoluteUrl(topics.get(i).i(".tablebasic .subtitle").a("href"), "");
                ForumNode forumNode = new ForumNode(1,
                        topicImage, topicName, topicLink, date, rating, descriptionOrContent, nickname, forumName, forumLink);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                logError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

}
