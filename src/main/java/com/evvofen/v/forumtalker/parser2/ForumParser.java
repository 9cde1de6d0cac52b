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

    // Makes a link absolute against the current forum, falling back to def when empty
    protected String resolve(String url, String def) {
        if (url.isEmpty()) {
            url = def;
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

        Elements subForums = html.i("div[id~=fo_\\d+]");
        for (Element sf : subForums) {
            files.add(new ForumNode(1, sf.i(".maintitle p:not(.expand) a").p()));

            List<ForumNode> topics = parseTopicRows(sf);
            files.get(files.size() - 1).addChildren(topics);
        }

        applyTitle(html);

        return files;
    }

    public List<ForumNode> parseTopicRows(Element sf) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        Elements topicRows = sf.i("tr:has(td:nth-child(5))");
        for (int i = 0; i < topicRows.size(); i++) {
            Element td = topicRows.get(i);

            try {
                String iconUrl = resolve(selectElements(td, "td:nth-child(1) img").a("src"), "file:///android_asset/img/forum_xf.png");
                String title = td.i("td:nth-child(2) a").l().J();
                String topicUrl = resolve(td.i("td:nth-child(2) a").l().b("href"), "");
                String childTitle = selectElements(td, "td:nth-child(5) a[href*=topic]").p();
                String childUrl = resolve(selectElements(td, "td:nth-child(5) a:has(img)").a("href"), "");
                String childDate = selectElements(td, "td:nth-child(5) span:not(class)").l().E();
                String childIconUrl = resolve(selectElements(td, "td:nth-child(5) a>img").a("src"), "file:///android_asset/img/lastpost_xf.png");
                String info = "Topics: " + selectElements(td, "td:nth-child(3)").p();

                topics.add(new ForumNode(1, iconUrl, title, topicUrl, childTitle, childUrl, childDate, childIconUrl, info));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        return topics;
    }

    public void addPagination(Document html, List<ForumNode> files) {
        try {
            Elements pagerLinks = html.i("[class^=page]");

            String baseLink = html.N().replaceAll("((\\?)?&st=|/\\+).*", "");
            int curPage = Integer.parseInt(pagerLinks.b(".pagecurrent").l().J());
            int lastPage = Integer.parseInt(pagerLinks.b(".pagelink").l().J().replaceAll("\\D", ""));

            // Number of items per page, derived from the "st" offset of a known page
            int step = 1;
            if (curPage == lastPage) {
                Matcher matcher = Pattern.compile("(&st=|/\\+)\\d+").matcher(html.N());
                if (matcher.find()) {
                    step = Integer.parseInt(matcher.group().replaceAll("\\D", "")) / (curPage - 1);
                }
            }
            else {
                Element a = pagerLinks.b(".pagelink>a:matchesOwn(\\d+)").n();
                String href = a.b("href");

                step = Integer.parseInt(href.replaceAll(".*(&st=|/\\+)", "")) / (Integer.parseInt(a.J()) - 1);
            }

            String prevUrl =  (curPage <= 1 ? baseLink + "?&st=" + 0                            : baseLink + "?&st=" + (curPage - 2) * step);
            String nextUrl =  (curPage >= lastPage ? baseLink + "?&st=" + (curPage - 1) * step  : baseLink + "?&st=" + curPage * step);
            // JavaScript expression evaluated in the page to jump to the entered page number
            String loadUrl = "'" + baseLink + "?&st=' + ((document.getElementById('input_page').value - 1) * " + step + ")";

            files.add(new ForumNode(0, loadUrl, String.valueOf(curPage), String.valueOf(lastPage), String.valueOf(step), prevUrl, nextUrl));
        }
        catch (NullPointerException | IndexOutOfBoundsException e) {
            init();
        }
    }

    @Override public List<ForumNode> parseTopics(Document html) {
        List<ForumNode> posts = new ArrayList<ForumNode>();

        Elements postRows = html.i("table:has(.postdetails)");
        for (int i = 0; i < postRows.size(); i++) {
            try {
                Element ap = postRows.get(i);

                String headerId = ap.i("tr:nth-child(1) td:nth-child(1) a[name]").a("name").substring(5);
                String headerNo = ap.i("tr:nth-child(1) td:nth-child(2) a[onclick^=link_to_post]").p();
                String headerDate = ap.i("tr:nth-child(1) td:nth-child(2) .postdetails").l().J();

                String userName = ap.i("tr:nth-child(1) td:nth-child(1) .normalname").p();
                String userUrl = resolve(ap.i("tr:nth-child(1) td:nth-child(1) .normalname a").a("href"), "");

                if (userName.isEmpty()) {
                    userName = ap.i("tr:nth-child(1) td:nth-child(1) b").p();
                    userUrl = resolve(ap.i(".popupmenu-item a[href*=showuser=]").a("href"), "");
                }

                String userAvatarUrl = resolve(selectElements(ap, "tr:nth-child(2) td:nth-child(1) .postdetails a[href*=showuser=] img").a("src"), "");
                if (userAvatarUrl.isEmpty()) {
                    userAvatarUrl = resolve(selectElements(ap, "tr:nth-child(2) td:nth-child(1) .postdetails img[src~=(uploads|avatars)/av-]").a("src"), "");
                }

                String userInfoUrl = ap.i("tr:nth-child(2) td:nth-child(1) .postdetails").p();

                Elements postData = ap.i(".postcolor");
                for (Element url : postData.b("[src], [href]")) {
                    if (url.d("src")) {
                        url.a_7("src", resolve(url.b("src"), ""));
                    }
                    else {
                        url.a_7("href", resolve(url.b("href"), ""));
                    }
                }

                // Replace embedded YouTube players with a clickable preview image
                Elements videos = postData.b("iframe[src*=youtube]");
                for (Element video : videos) {
                    String videoId = encodeVideoId(video.b("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    org.jsoup.nodes.DataNode videoHtml = new org.jsoup.nodes.DataNode("<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\"><span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>", "");
                    video.e(videoHtml);
                }

                Elements scripts = postData.b("script");
                for (Element val : scripts) {
                    val.s();
                }

                String postDataString = postData.o();
                posts.add(new ForumNode(1, headerId, headerNo, headerDate, userName, userUrl, userAvatarUrl, userInfoUrl, postDataString));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        if (html.N().contains("#entry")) {
            Matcher m = Pattern.compile("#entry\\d+").matcher(html.N());
            if (m.find()) {
                String needPost = m.group().substring(6);
                posts.add(new ForumNode(2, needPost));
            }
        }

        if (!CurrentForum.getCookie().isEmpty()) {
            posts.add(new ForumNode(3, html.N()));
            posts.add(new ForumNode(4, html.N()));
        }

        addPagination(html, posts);
        applyTitle(html);

        return posts;
    }

    public List<ForumNode> parseTopicList(Element html) {
        List<ForumNode> topics = new ArrayList<ForumNode>();

        Elements topicList = html.i(".borderwrap tr:has(td:nth-child(7))");
        for (int i = 0; i < topicList.size(); i++) {
            Element td = topicList.get(i);

            try {
                String iconUrl = resolve(selectElements(td, "td:nth-child(1) img").a("src"), "file:///android_asset/img/forum_xf.png");
                String topicIconUrl = resolve(selectElements(td, "td:nth-child(3) a:not([title]):has(img)").a("href"), "");
                String title = td.i("td:nth-child(3) a:not(:has(img))").l().J();
                if (!topicIconUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolve(td.i("td:nth-child(3) a:not(:has(img))").l().b("href"), "");
                String answers = selectElements(td, "td:nth-child(5)").p();
                String views = selectElements(td, "td:nth-child(4)").p();

                String childDate = td.i("td:nth-child(7) span").l().E();
                if (childDate.isEmpty()) {
                    childDate = td.i("td:nth-child(7) div[id^=lhint]").l().E();
                }

                String childInfo = td.i("td:nth-child(7) b>a").p();
                String childUrl = resolve(selectElements(td, "td:nth-child(7) a").l().b("href"), "");
                String childIconUrl = resolve(selectElements(td, "td:nth-child(7) a>img").l().b("src"), "file:///android_asset/img/lastpost_xf.png");

                topics.add(new ForumNode(2, iconUrl, topicIconUrl, title, topicUrl, answers, views, childDate + " by " + childInfo, childUrl, childIconUrl));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        return topics;
    }

    @Override public List<ForumNode> parsePosts(Document html) {
        List<ForumNode> posts = new ArrayList<ForumNode>();

        Elements subForums = html.i(".borderwrap:has(.maintitle)");
        for (int i = 0; i < subForums.size(); i++) {
            Element sf = subForums.get(i);

            try {
                String date = sf.i("tr:nth-child(1) td:nth-child(2) .postdetails").p();
                String name = sf.i("tr:nth-child(3) td:nth-child(2) a:nth-child(1)").p();
                String title = sf.i(".maintitle").p();
                String url = resolve(sf.i("tr:nth-child(3) td:nth-child(2) a:nth-child(2)").a("href"), "");
                String path = sf.i("tr:nth-child(1) td:nth-child(1) .normalname").p();
                String postText = sf.i(".postcolor").p();
                String text = postText.substring(0, Math.min(50, postText.length())) + "...";

                posts.add(new ForumNode(1, date, name, title, url, path, text));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        addPagination(html, posts);
        applyTitle(html);

        return posts;
    }

    @Override public List<ForumNode> parseMembers(Document html) {
        List<ForumNode> members = new ArrayList<ForumNode>();

        Elements memberRows = html.i(".borderwrap tr:has(td:nth-child(7))");
        for (int i = 0; i < memberRows.size(); i++) {
            Element td = memberRows.get(i);

            try {
                String iconUrl = resolve(selectElements(td, "td:nth-child(1) img").a("src"), "file:///android_asset/img/forum_xf.png");
                String title = td.i("td:nth-child(3) a:not(:has(img))").l().J();
                String topicIconUrl = resolve(selectElements(td, "td:nth-child(3) a:not([title]):has(img)").a("href"), "");
                if (!topicIconUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolve(td.i("td:nth-child(3) a:not(:has(img))").l().b("href"), "");
                String answers = selectElements(td, "td:nth-child(5)").p();
                String views = selectElements(td, "td:nth-child(6)").p();

                String childDate = td.i("td:nth-child(8) span").l().E();
                if (childDate.isEmpty()) {
                    childDate = td.i("td:nth-child(8) div[id^=lhint]").l().E();
                }

                String childInfo = td.i("td:nth-child(8) b>a").p();
                String childUrl = resolve(selectElements(td, "td:nth-child(8) a").l().b("href"), "");
                String childIconUrl = resolve(selectElements(td, "td:nth-child(8) a>img").l().b("src"), "file:///android_asset/img/lastpost_xf.png");

                members.add(new ForumNode(2, iconUrl, topicIconUrl, title, topicUrl, answers, views, childDate + " by " + childInfo, childUrl, childIconUrl));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        addPagination(html, members);
        applyTitle(html);

        return members;
    }

    @Override public List<ForumNode> parseNewPosts(Document html) {
        List<ForumNode> newPosts = new ArrayList<ForumNode>();

        newPosts.addAll(parseTopicRows(selectElements(html, "div[id~=fo_\\d+]").l()));
        newPosts.addAll(parseTopicList((Element) html));
        addPagination(html, newPosts);
        applyTitle(html);

        return newPosts;
    }

    @Override public List<ForumNode> parseFiles(Document html) {
        List<ForumNode> files = new ArrayList<ForumNode>();

        Elements postRows = html.i("#ucpcontent tr:has(td:nth-child(6))");
        for (int i = 0; i < postRows.size(); i++) {
            Element ap = postRows.get(i);
            try {
                String iconUrl = resolve(selectElements(ap, "td:nth-child(1) img").a("src"), "file:///android_asset/img/forum_xf.png");
                String topicIconUrl = resolve(selectElements(ap, "td:nth-child(2) a:has(img[title])").l().b("href"), "");
                String title = ap.i("td:nth-child(2) a:not(:has(img))").l().J();
                if (!topicIconUrl.isEmpty()) {
                    title = "<strong>" + title + "</strong>";
                }
                String topicUrl = resolve(ap.i("td:nth-child(2) a:not(:has(img))").l().b("href"), "");
                String topicCountInfo = selectElements(ap, "td:nth-child(5)").l().E() + " by " + selectElements(ap, "td:nth-child(5) >a").p();
                files.add(new ForumNode(1, iconUrl, topicIconUrl, title, topicUrl, "", topicCountInfo, "", "file:///android_asset/img/lastpost_xf.png"));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        return files;
    }

    @Override public List<ForumNode> parseProfiles(Document html) {
        List<ForumNode> profiles = new ArrayList<ForumNode>();

        Elements tbodyList = html.i("tbody:has(.pp-name)");
        for (int i = 0; i < tbodyList.size(); i++) {
            Element tbody = tbodyList.get(i);
            try {
                String ppName = tbody.i(".pp-name h3").p();
                String ppUrl = resolve(selectElements(tbody, ".pp-name img").l().b("src"), "");

                String ppPosts;
                String postsUrl;
                String ppTopics;
                String topicsUrl;

                if(!tbodyList.b("#pp-content-tab-posts").isEmpty()) {
                    // Tabbed profile layout: build search links from the member id in the page URL
                    String userId = html.N().substring(html.N().lastIndexOf("=") + 1);

                    ppPosts = tbody.i("#pp-content-tab-posts").p();
                    postsUrl = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=getalluser&mid=" + userId;

                    ppTopics = tbody.i("#pp-content-tab-topics").p();
                    topicsUrl = CurrentForum.getBaseUrl() + "index.php?act=Search&CODE=gettopicsuser&mid=" + userId;
                }
                else {
                    ppPosts = tbody.i(".pp-tabwrap a[href*=CODE=getalluser]").p();
                    postsUrl = tbody.i(".pp-tabwrap a[href*=CODE=getalluser]").a("href");

                    ppTopics = tbody.i(".pp-tabwrap a[href*=CODE=gettopicsuser]").p();
                    topicsUrl = tbody.i(".pp-tabwrap a[href*=CODE=gettopicsuser]").a("href");
                }

                Element ppContentElement = tbody.i(">tr>td>.borderwrap").l();
                Elements ppContentLinks = ppContentElement.i("[src], [href]");
                for (Element url :ppContentLinks) {
                    if (url.d("src")) {
                        url.a_7("src", resolve(url.b("src"), ""));
                    }
                    else {
                        url.a_7("href", resolve(url.b("href"), ""));
                    }
                }
                String ppContent = ppContentElement.o();

                profiles.add(new ForumNode(1, ppName, ppUrl, ppPosts, postsUrl, ppTopics, topicsUrl, ppContent));
            }
            catch (NullPointerException | IndexOutOfBoundsException e) {
                init();
            }
        }

        applyTitle(html);

        return profiles;
    }

}
