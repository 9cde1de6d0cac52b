package com.evvofen.v.forumtalker.parser2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;

public class ForumParser extends PostParser {

    // Makes a link absolute against the current forum, falling back to defaultUrl when empty
    @Override
    protected String resolveUrl(String url, String defaultUrl) {
        if (url.isEmpty()) {
            url = defaultUrl;
        }
        else if (!url.matches("^(//|http|data:image).*")) {
            url = CurrentForum.getBaseUrl() + url;
        }
        else if (url.startsWith("//")) {
            url = "http:" + url;
        }

        return url.replaceAll("/forum/(index.php)?/forum/", "/forum/");
    }

    private static String encodeVideoId(String id) {
        try {
            return URLEncoder.encode(id, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override public List<ForumNode> parseIndex(Document html) {
        List<ForumNode> files = new ArrayList<ForumNode>();

        Elements subForums = html.select("div[id~=fo_\\d+]");
        for (Element sf : subForums) {
            files.add(new ForumNode(1, sf.select(".maintitle p:not(.expand) a").text()));

            List<ForumNode> topics = parseTopicRows(sf);
            files.get(files.size() - 1).addChildren(topics);
        }

        applyTitle(html);

        return files;
    }

    public List<ForumNode> parseTopicRows(Element sf) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        Elements topicRows = sf.select("tr:has(td:nth-child(5))");
        for (int i = 0; i < topicRows.size(); i++) {
            Element td = topicRows.get(i);

            try {
                String iconUrl = resolveUrl(selectElements(td, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String title = td.select("td:nth-child(2) a").first().text();
                String topicUrl = resolveUrl(td.select("td:nth-child(2) a").first().attr("href"), "");
                String childTitle = selectElements(td, "td:nth-child(5) a[href*=topic]").text();
                String childUrl = resolveUrl(selectElements(td, "td:nth-child(5) a:has(img)").attr("href"), "");
                String childDate = selectElements(td, "td:nth-child(5) span:not(class)").first().ownText();
                String childIconUrl = resolveUrl(selectElements(td, "td:nth-child(5) a>img").attr("src"), "file:///android_asset/img/lastpost_xf.png");
                String info = "Topics: " + selectElements(td, "td:nth-child(3)").text();

                topics.add(new ForumNode(1, iconUrl, title, topicUrl, childTitle, childUrl, childDate, childIconUrl, info));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        return topics;
    }

    public void addPagination(Document html, List<ForumNode> files) {
        try {
            Elements pagerLinks = html.select("[class^=page]");

            String baseLink = html.location().replaceAll("((\\?)?&st=|/\\+).*", "");
            int curPage = Integer.parseInt(pagerLinks.select(".pagecurrent").first().text());
            int lastPage = Integer.parseInt(pagerLinks.select(".pagelink").first().text().replaceAll("\\D", ""));

            // Number of items per page, derived from the "st" offset of a known page
            int step = 1;
            if (curPage == lastPage) {
                Matcher matcher = Pattern.compile("(&st=|/\\+)\\d+").matcher(html.location());
                if (matcher.find()) {
                    step = Integer.parseInt(matcher.group().replaceAll("\\D", "")) / (curPage - 1);
                }
            }
            else {
                Element a = pagerLinks.select(".pagelink>a:matchesOwn(\\d+)").last();
                String href = a.attr("href");

                step = Integer.parseInt(href.replaceAll(".*(&st=|/\\+)", "")) / (Integer.parseInt(a.text()) - 1);
            }

            String prevUrl =  (curPage <= 1 ? baseLink + "?&st=" + 0                            : baseLink + "?&st=" + (curPage - 2) * step);
            String nextUrl =  (curPage >= lastPage ? baseLink + "?&st=" + (curPage - 1) * step  : baseLink + "?&st=" + curPage * step);
            // JavaScript expression evaluated in the page to jump to the entered page number
            String loadUrl = "'" + baseLink + "?&st=' + ((document.getElementById('input_page').value - 1) * " + step + ")";

            files.add(new ForumNode(0, loadUrl, String.valueOf(curPage), String.valueOf(lastPage), String.valueOf(step), prevUrl, nextUrl));
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError();
        }
    }

    @Override public List<ForumNode> parseTopicPosts(Document html) {
        List<ForumNode> posts = new ArrayList<ForumNode>();

        Elements postRows = html.select("table:has(.postdetails)");
        for (int i = 0; i < postRows.size(); i++) {
            try {
                Element ap = postRows.get(i);

                String headerId = ap.select("tr:nth-child(1) td:nth-child(1) a[name]").attr("name").substring(5);
                String headerNo = ap.select("tr:nth-child(1) td:nth-child(2) a[onclick^=link_to_post]").text();
                String headerDate = ap.select("tr:nth-child(1) td:nth-child(2) .postdetails").first().text();

                String userName = ap.select("tr:nth-child(1) td:nth-child(1) .normalname").text();
                String userUrl = resolveUrl(ap.select("tr:nth-child(1) td:nth-child(1) .normalname a").attr("href"), "");

                if (userName.isEmpty()) {
                    userName = ap.select("tr:nth-child(1) td:nth-child(1) b").text();
                    userUrl = resolveUrl(ap.select(".popupmenu-item a[href*=showuser=]").attr("href"), "");
                }

                String userAvatarUrl = resolveUrl(selectElements(ap, "tr:nth-child(2) td:nth-child(1) .postdetails a[href*=showuser=] img").attr("src"), "");
                if (userAvatarUrl.isEmpty()) {
                    userAvatarUrl = resolveUrl(selectElements(ap, "tr:nth-child(2) td:nth-child(1) .postdetails img[src~=(uploads|avatars)/av-]").attr("src"), "");
                }

                String userInfoUrl = ap.select("tr:nth-child(2) td:nth-child(1) .postdetails").text();

                Elements postData = ap.select(".postcolor");
                for (Element url : postData.select("[src], [href]")) {
                    if (url.hasAttr("src")) {
                        url.attr("src", resolveUrl(url.attr("src"), ""));
                    }
                    else {
                        url.attr("href", resolveUrl(url.attr("href"), ""));
                    }
                }

                // Replace embedded YouTube players with a clickable preview image
                Elements videos = postData.select("iframe[src*=youtube]");
                for (Element video : videos) {
                    String videoId = encodeVideoId(video.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    org.jsoup.nodes.DataNode videoHtml = new org.jsoup.nodes.DataNode("<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>", "");
                    video.replaceWith(videoHtml);
                }

                Elements scripts = postData.select("script");
                for (Element val : scripts) {
                    val.remove();
                }

                String postDataString = postData.outerHtml();
                posts.add(new ForumNode(1, headerId, headerNo, headerDate, userName, userUrl, userAvatarUrl, userInfoUrl, postDataString));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        if (html.location().contains("#entry")) {
            Matcher m = Pattern.compile("#entry\\d+").matcher(html.location());
            if (m.find()) {
                String needPost = m.group().substring(6);
                posts.add(new ForumNode(2, needPost));
            }
        }

        if (!CurrentForum.getCookie().isEmpty()) {
            posts.add(new ForumNode(3, html.location()));
            posts.add(new ForumNode(4, html.location()));
        }

        addPagination(html, posts);
        applyTitle(html);

        return posts;
    }

    public List<ForumNode> parseTopicList(Element html) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        Elements topicList = html.select(".borderwrap tr:has(td:nth-child(7))");
        for (int i = 0; i < topicList.size(); i++) {
            Element td = topicList.get(i);

            try {
                String iconUrl = resolveUrl(selectElements(td, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String topicIconUrl = resolveUrl(selectElements(td, "td:nth-child(3) a:not([title]):has(img)").attr("href"), "");
                String title = td.select("td:nth-child(3) a:not(:has(img))").first().text();
                if (!topicIconUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolveUrl(td.select("td:nth-child(3) a:not(:has(img))").first().attr("href"), "");
                String answers = selectElements(td, "td:nth-child(5)").text();
                String views = selectElements(td, "td:nth-child(4)").text();

                String childDate = td.select("td:nth-child(7) span").first().ownText();
                if (childDate.isEmpty()) {
                    childDate = td.select("td:nth-child(7) div[id^=lhint]").first().ownText();
                }

                String childInfo = td.select("td:nth-child(7) b>a").text();
                String childUrl = resolveUrl(selectElements(td, "td:nth-child(7) a").first().attr("href"), "");
                String childIconUrl = resolveUrl(selectElements(td, "td:nth-child(7) a>img").first().attr("src"), "file:///android_asset/img/lastpost_xf.png");

                topics.add(new ForumNode(2, iconUrl, topicIconUrl, title, topicUrl, answers, views, childDate + " by " + childInfo, childUrl, childIconUrl));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        return topics;
    }

    @Override public List<ForumNode> parsePostSearchResults(Document html) {
        List<ForumNode> posts = new ArrayList<ForumNode>();

        Elements subForums = html.select(".borderwrap:has(.maintitle)");
        for (int i = 0; i < subForums.size(); i++) {
            Element sf = subForums.get(i);

            try {
                String date = sf.select("tr:nth-child(1) td:nth-child(2) .postdetails").text();
                String name = sf.select("tr:nth-child(3) td:nth-child(2) a:nth-child(1)").text();
                String title = sf.select(".maintitle").text();
                String url = resolveUrl(sf.select("tr:nth-child(3) td:nth-child(2) a:nth-child(2)").attr("href"), "");
                String path = sf.select("tr:nth-child(1) td:nth-child(1) .normalname").text();
                String postText = sf.select(".postcolor").text();
                String text = postText.substring(0, Math.min(50, postText.length())) + "...";

                posts.add(new ForumNode(1, date, name, title, url, path, text));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        addPagination(html, posts);
        applyTitle(html);

        return posts;
    }

    @Override public List<ForumNode> parseTopicSearchResults(Document html) {
        List<ForumNode> members = new ArrayList<ForumNode>();

        Elements memberRows = html.select(".borderwrap tr:has(td:nth-child(7))");
        for (int i = 0; i < memberRows.size(); i++) {
            Element td = memberRows.get(i);

            try {
                String iconUrl = resolveUrl(selectElements(td, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String title = td.select("td:nth-child(3) a:not(:has(img))").first().text();
                String topicIconUrl = resolveUrl(selectElements(td, "td:nth-child(3) a:not([title]):has(img)").attr("href"), "");
                if (!topicIconUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolveUrl(td.select("td:nth-child(3) a:not(:has(img))").first().attr("href"), "");
                String answers = selectElements(td, "td:nth-child(5)").text();
                String views = selectElements(td, "td:nth-child(6)").text();

                String childDate = td.select("td:nth-child(8) span").first().ownText();
                if (childDate.isEmpty()) {
                    childDate = td.select("td:nth-child(8) div[id^=lhint]").first().ownText();
                }

                String childInfo = td.select("td:nth-child(8) b>a").text();
                String childUrl = resolveUrl(selectElements(td, "td:nth-child(8) a").first().attr("href"), "");
                String childIconUrl = resolveUrl(selectElements(td, "td:nth-child(8) a>img").first().attr("src"), "file:///android_asset/img/lastpost_xf.png");

                members.add(new ForumNode(2, iconUrl, topicIconUrl, title, topicUrl, answers, views, childDate + " by " + childInfo, childUrl, childIconUrl));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        addPagination(html, members);
        applyTitle(html);

        return members;
    }

    @Override public List<ForumNode> parseForumView(Document html) {
        List<ForumNode> newPosts = new ArrayList<ForumNode>();

        newPosts.addAll(parseTopicRows(selectElements(html, "div[id~=fo_\\d+]").first()));
        newPosts.addAll(parseTopicList((Element) html));
        addPagination(html, newPosts);
        applyTitle(html);

        return newPosts;
    }

    @Override public List<ForumNode> parseSubscriptions(Document html) {
        List<ForumNode> files = new ArrayList<ForumNode>();

        Elements postRows = html.select("#ucpcontent tr:has(td:nth-child(6))");
        for (int i = 0; i < postRows.size(); i++) {
            Element ap = postRows.get(i);
            try {
                String iconUrl = resolveUrl(selectElements(ap, "td:nth-child(1) img").attr("src"), "file:///android_asset/img/forum_xf.png");
                String topicIconUrl = resolveUrl(selectElements(ap, "td:nth-child(2) a:has(img[title])").first().attr("href"), "");
                String title = ap.select("td:nth-child(2) a:not(:has(img))").first().text();
                if (!topicIconUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolveUrl(ap.select("td:nth-child(2) a:not(:has(img))").first().attr("href"), "");
                String topicCountInfo = selectElements(ap, "td:nth-child(5)").first().ownText() + " by " + selectElements(ap, "td:nth-child(5) >a").text();
                files.add(new ForumNode(1, iconUrl, topicIconUrl, title, topicUrl, "", topicCountInfo, "", "file:///android_asset/img/lastpost_xf.png"));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        return files;
    }

    @Override public List<ForumNode> parseProfile(Document html) {
        List<ForumNode> profiles = new ArrayList<ForumNode>();

        Elements tbodyList = html.select("tbody:has(.pp-name)");
        for (int i = 0; i < tbodyList.size(); i++) {
            Element tbody = tbodyList.get(i);
            try {
                String ppName = tbody.select(".pp-name h3").text();
                String ppUrl = resolveUrl(selectElements(tbody, ".pp-name img").first().attr("src"), "");

                String ppPosts;
                String postsUrl;
                String ppTopics;
                String topicsUrl;

                if(!tbodyList.select("#pp-content-tab-posts").isEmpty()) {
                    // Tabbed profile layout: build search links from the member id in the page URL
                    String userId = html.location().substring(html.location().lastIndexOf("=") + 1);

                    ppPosts = tbody.select("#pp-content-tab-posts").text();
                    postsUrl = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=getalluser&mid=" + userId;

                    ppTopics = tbody.select("#pp-content-tab-topics").text();
                    topicsUrl = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=gettopicsuser&mid=" + userId;
                }
                else {
                    ppPosts = tbody.select(".pp-tabwrap a[href*=CODE=getalluser]").text();
                    postsUrl = tbody.select(".pp-tabwrap a[href*=CODE=getalluser]").attr("href");

                    ppTopics = tbody.select(".pp-tabwrap a[href*=CODE=gettopicsuser]").text();
                    topicsUrl = tbody.select(".pp-tabwrap a[href*=CODE=gettopicsuser]").attr("href");
                }

                Element ppContentElement = tbody.select(">tr>td>.borderwrap").first();
                Elements ppContentLinks = ppContentElement.select("[src], [href]");
                for (Element url :ppContentLinks) {
                    if (url.hasAttr("src")) {
                        url.attr("src", resolveUrl(url.attr("src"), ""));
                    }
                    else {
                        url.attr("href", resolveUrl(url.attr("href"), ""));
                    }
                }
                String ppContent = ppContentElement.outerHtml();

                profiles.add(new ForumNode(1, ppName, ppUrl, ppPosts, postsUrl, ppTopics, topicsUrl, ppContent));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError();
            }
        }

        applyTitle(html);

        return profiles;
    }

}
