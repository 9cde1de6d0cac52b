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

        Elements forumsRows = doc.i(".cForumRow[data-categoryid]");
        for (Element row : forumsRows) {
            try {
                String title = row.i(".cForumTitle a").p();
                ForumNode category = new ForumNode(1, title);
                List<ForumNode> forums = parseForumRows(row);

                if(!forums.isEmpty()){
                    category.addChildren(forums);
                    forumNodes.add(category);
                }

            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }
        }

        applyTitle(doc);

        return forumNodes;
    }

    public List<ForumNode> parseForumRows(Element row) {

        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> forumsRows = row.i(".ipsDataItem");

        for (int i = 0; i < forumsRows.size(); i++) {
            Element forum_row = forumsRows.get(i);

            try {
                String imgUrl = resolveUrl(selectElements(forum_row, ".ipsItemStatus").a("src"), "file:///android_asset/img/forum_ipb4.png");
                String forumTitle = forum_row.i(".ipsDataItem_title a").l().J();
                String forumUrl = resolveUrl(forum_row.i(".ipsDataItem_title a").l().b("href"), "");

                String lastPostTitle = selectElements(forum_row, ".ipsDataItem_lastPoster li:nth-child(2) a").p();
                String lastPostLink = resolveUrl(selectElements(forum_row, ".ipsDataItem_lastPoster li:nth-child(4) a").a("href"), "");
                String lastPostDate = selectElements(forum_row, ".ipsDataItem_lastPoster li:nth-child(4)").p();

                String topics = selectElements(forum_row, ".ipsDataItem_stats dt").p();
                if (!topics.isEmpty()) {
                    topics = "Posts: " + topics;
                }

                nodes.add(new ForumNode(1, imgUrl, forumTitle, forumUrl, lastPostTitle, lastPostLink, lastPostDate, "file:///android_asset/img/lastpost_ipb4.png", topics));

            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }

        }

        return nodes;

    }

    public void addPagination(Document doc, List<ForumNode> nodes){
        try {
            Element body = doc.i(".ipsPagination").l();
            String URL = body.i("form").a("action").replaceAll("\\?$","");
            int currentPage = Integer.parseInt(body.i(".ipsPagination_active").p());
            int maxPages = Integer.parseInt(body.b("data-pages"));

            String prevLink = currentPage <= 1 ? URL + "?&page=" + 1 : URL + "?&page=" + (currentPage-1);
            String nextLink = currentPage >= maxPages ? URL + "?&page=" + currentPage : URL + "?&page=" + (currentPage+1);

            // JavaScript expression that builds the page link from the page number input
            String pageInputURI = "'"+ URL + "?&page=" + "' + (document.getElementById('input_page').value)";
            nodes.add(new ForumNode(0, pageInputURI, String.valueOf(currentPage), String.valueOf(maxPages), String.valueOf(1), prevLink, nextLink));

        }catch (Exception e){
            init();
        }

    }

    @Override
    public List<ForumNode> parseTopics(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> posts = doc.i(".cTopic .cPost");

        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);

                String postId = post.C().substring(10);

                String position = String.valueOf(i+1);

                String time = post.i("time").p();
                String userName = post.i(".cAuthorPane_author strong").p();
                if (userName.isEmpty()){
                    userName = "Guest";
                }
                String userUrl = resolveUrl(post.i(".cAuthorPane_photo a").a("href"), "");
                String avaUrl = resolveUrl(selectElements(post, ".cAuthorPane_photo img").a("src"), "");
                String rankLocation = selectElements(post, ".cAuthorPane_info .ipsType_light").p();

                Elements body = post.i(".cPost_contentWrap div[data-role=commentContent]");

                for (Element media : body.b("[src], [href]")) {
                    String url = media.d("src") ? resolveUrl(media.b("src"), "") : resolveUrl(media.b("href"), "");
                    if (media.d("src")) media.a_7("src", url);
                    else {
                        media.a_7("href", url);
                    }
                }

                for (Element videoFrame : body.b("iframe[src*=youtube]")) {
                    String src = videoFrame.b("src");
                    String videoId = encodeUrlComponent(src.replaceAll("^.*/embed/|\\?.*$", ""));
                    String iframe = "<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v="
                            + videoId + "'\">\n<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId
                            + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n</div></div>";
                    videoFrame.e(new DataNode(iframe, ""));
                }

                // Quotes are replaced one at a time, selecting the remaining ones again after each replacement
                Elements quotes = body.b(".ipsQuote[data-cite]");
                while (!quotes.isEmpty()) {
                    Element quote = quotes.n();
                    String cite = escapeHtml(quote.b("data-cite"));


                    StringBuilder quoteBuilder = new StringBuilder();
                    quoteBuilder.append("\n<blockquote class=\"ips4Quote\">\n");
                    quoteBuilder.append("<div class=\"ips4Quote_citation\"><a href=\"#\" data-action=\"toggleQuote\">&nbsp;</a>" + cite + "</div>");
                    quoteBuilder.append(quote.B());
                    quoteBuilder.append("\n</blockquote>");

                    quote.e(new DataNode(quoteBuilder.toString(), ""));
                    quotes = body.b(".ipsQuote");
                }


                for (Element script : body.b("script")) {
                    script.s();
                }

                String bodyContent = body.m();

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
                init();
            }
        }


        Matcher matcher = Pattern.compile("#comment-\\d+").matcher(doc.N());
        if (matcher.find()) {
            nodes.add(new ForumNode(2, matcher.group().substring(9)));

        }

        if(!CurrentForum.getCookie().isEmpty()){
            nodes.add(new ForumNode(3, doc.N()));
            nodes.add(new ForumNode(4, doc.N()));
        }

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }

    public List<ForumNode> parseTopicRows(Element row) {

        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> topicRows = row.i(".cTopicList .ipsDataItem");

        for (int i = 0; i < topicRows.size(); i++) {
            Element topic_row = topicRows.get(i);
            try {
                String newPostURL = resolveUrl(selectElements(topic_row, ".ipsDataItem_icon a").a("href"), "");

                String topicTitle = topic_row.i(".ipsDataItem_title a").l().J();
                String imgUrl = newPostURL.isEmpty() ? "file:///android_asset/img/topic_read_ipb4.png" : "file:///android_asset/img/topic_unread_ipb4.png";
                if (!newPostURL.isEmpty()) {
                    topicTitle = "<strong>" + topicTitle + "</strong>";
                }
                String topicUrl = resolveUrl(topic_row.i(".ipsDataItem_title a").l().b("href"), "");

                String topicDescription = selectElements(topic_row, ".ipsDataItem_meta .ipsType_break").p();

                String replies = selectElements(topic_row, ".ipsDataItem_stats li:nth-child(1)").p();

                String lastPostRoot = selectElements(topic_row, ".ipsDataItem_lastPoster li:nth-child(3)").p();
                String lastPoster = selectElements(topic_row, ".ipsDataItem_lastPoster li:nth-child(2)").p();

                lastPostRoot += " by " + lastPoster;
                String lastPostUrl = resolveUrl(selectElements(topic_row, ".ipsDataItem_lastPoster li:nth-child(3) a").a("href"), "");

                nodes.add(new ForumNode(2, imgUrl, newPostURL, topicTitle, topicUrl, topicDescription, replies, lastPostRoot, lastPostUrl, "file:///android_asset/img/lastpost_ipb4.png"));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }
        }

        return nodes;
    }

    @Override
    public List<ForumNode> parsePosts(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> posts = doc.i("#elSearch_main .ipsStreamItem");

        for (int i = 0; i < posts.size(); i++) {
            try {
                Element post = posts.get(i);

                String timeStamp = post.i("time").p();

                String forum = post.i(".ipsStreamItem_status a").p();

                String title = post.i(".ipsStreamItem_title .ipsContained a").p();
                String postLink = resolveUrl(post.i(".ipsStreamItem_title .ipsContained a").l().b("href"), "");

                String userAvatar = selectElements(post, ".ipsStreamItem_status").l().E();

                String excerpt = post.i(".ipsType_richText").p();
                excerpt = excerpt.substring(0, Math.min(50, excerpt.length())) + "...";

                nodes.add(new ForumNode(1, timeStamp, forum, title, postLink, userAvatar, excerpt));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }
        }

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }

    @Override
    public List<ForumNode> parseMembers(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> members = doc.i("#elSearch_main .ipsStreamItem");

        for (int i = 0; i < members.size(); i++) {
            try {
                Element member = members.get(i);


                String userPhoto = selectElements(member, ".ipsUserPhoto img").a("src");
                String newPostURL = resolveUrl(selectElements(member, ".ipsStreamItem_unread span a").a("href"), "");
                userPhoto = resolveUrl(userPhoto, "file:///android_asset/img/topic_unread_ipb4.png");

                String userName = member.i(".ipsStreamItem_title .ipsContained a").l().J();
                if (!newPostURL.isEmpty()) {
                    userName = "<strong>" + userName + "</strong>";
                }

                String userPageURL = resolveUrl(member.i(".ipsStreamItem_title .ipsContained a").l().b("href"), "");

                String userInfo = selectElements(member, ".ipsStreamItem_status").l().E();

                String stats = selectElements(member, ".ipsStreamItem_meta li:has(.fa-comment)").p();

                String lastTimeStamp = selectElements(member, "time").p();

                String lastPostURL = userPageURL.contains("do=findComment") ? userPageURL.substring(0, userPageURL.indexOf("do=findComment")) + "do=getLastComment"
                        : userPageURL + "?do=getLastComment";

                nodes.add(new ForumNode(2, userPhoto, newPostURL, userName, userPageURL, userInfo, stats, lastTimeStamp, lastPostURL, "file:///android_asset/img/lastpost_ipb4.png"));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }
        }

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }

    @Override
    public List<ForumNode> parseNewPosts(Document doc) {

        List<ForumNode> nodes = new ArrayList<>();

        nodes.addAll(parseForumRows(selectElements(doc, ".cForumList").l()));

        nodes.addAll(parseTopicRows((Element) doc));

        addPagination(doc, nodes);
        applyTitle(doc);

        return nodes;
    }


    @Override
    public List<ForumNode> parseFiles(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> files = doc.i(".cFollowedContent .ipsDataItem");

        for (int i = 0; i < files.size(); i++) {
            Element file = files.get(i);

            try {
                String fileTitle = file.i(".ipsDataItem_title .ipsType_break a").l().J();

                String fileLink = resolveUrl(file.i(".ipsDataItem_title .ipsType_break a").l().b("href"), "");

                String URLNewPost = fileLink + "?do=getNewComment";

                String updates = selectElements(file, ".ipsDataItem_meta .ipsType_break").p();

                String URLLastPost = fileLink + "?do=getLastComment";
                nodes.add(new ForumNode(1, "file:///android_asset/img/topic_unread_ipb4.png", URLNewPost, fileTitle, fileLink, updates, "", URLLastPost, "file:///android_asset/img/lastpost_ipb4.png"));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }
        }

        return nodes;
    }

    @Override
    public List<ForumNode> parseProfiles(Document doc) {
        List<ForumNode> nodes = new ArrayList<>();

        ArrayList<Element> members = doc.i("#ipsLayout_mainArea");

        for (int i = 0; i < members.size(); i++) {
            Element member = members.get(i);

            try {
                String userName = member.i(".cProfileHeader_name h1").p();

                String userPhoto = resolveUrl(member.i("#elProfilePhoto img").a("src"), "");

                String userStats =  selectElements(member, "#elProfileStats .ipsList_inline").o();

                nodes.add(new ForumNode(1, userName, userPhoto, "", "", "", "", userStats));
            } catch (NullPointerException | IndexOutOfBoundsException ex) {
                init();
            }
        }

        applyTitle(doc);

        return nodes;
    }

    private static String encodeUrlComponent(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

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
