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

        for (Element e : doc.i(".category_block")) {

            try {
                ForumNode forumNode = new ForumNode(1, e.i(".maintitle a:not([class])").l().J());
                List<ForumNode> children = parseForumRows(e);
                if (!children.isEmpty()) {
                    forumNode.addChildren(children);
                    elements.add(forumNode);
                }
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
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
        ArrayList<Element> tables = doc.i(".ipb_table:not(.topic_list) tr:not(.header)");

        for (int i = 0; i < tables.size(); i++) {
            Element e = tables.get(i);

            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").a("src"), "file:///android_asset/img/forum_ipb3.png");
                String title = e.i("td:nth-child(2) h4 a").l().J();
                String link = resolveUrl(e.i("td:nth-child(2) h4 a").l().b("href"), "");
                String desc = selectElements(e, "td:nth-child(4) ul a:not([class]):not([href*=getlastpost])").p();
                String link2 = resolveUrl(selectElements(e, "td:nth-child(4) ul a[href*=getlastpost]").a("href"), "");
                String desc2 = selectElements(e, "td:nth-child(4) ul a[href*=getlastpost]").p();
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";
                String date = selectElements(e, "td:nth-child(3) li:nth-child(1)").p();

                elements.add(new ForumNode(1, imgForum, title, link, desc, link2, desc2, imgPost, date));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
            }

        }

        return elements;
    }

    /**
     * Adds the pagination node built from the page jump script.
     */
    public void addPagination(Document doc, List<ForumNode> list) {

        try {
            Element pagination = doc.i(".pagination").l();
            String[] param = pagination.i(".pagejump script").l().B().split(",");
            String url = param[1].replace("&amp;", "&");
            url = url.substring(url.indexOf("\"") + 1, url.lastIndexOf("\""));
            String sep = url.endsWith("/") ? "page__st__" : "&st=";
            int curPage = Integer.parseInt(pagination.i(".active").p());
            int countPage = Integer.parseInt(param[4].replaceAll("\\D", ""));
            int step = Integer.parseInt(param[3].replaceAll("\\D", ""));
            String prevUrl = curPage <= 1 ? url + sep + 0 : url + sep + (curPage - 2) * step;
            String nextUrl = curPage >= countPage ? url + sep + (curPage - 1) * step : url + sep + curPage * step;
            String gotoUrl = "'" + url + sep + "' + ((document.getElementById('input_page').value - 1) * " + step + ")";
            list.add(new ForumNode(0, gotoUrl, String.valueOf(curPage), String.valueOf(countPage), String.valueOf(step), prevUrl, nextUrl));
        } catch (NullPointerException | IndexOutOfBoundsException ignored) {
            init();
        }
    }

    /**
     * Parsing topic page.
     */
    @Override
    public List<ForumNode> parseTopics(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> listPost = doc.i(".post_block");

        for (int i = 0; i < listPost.size(); i++) {
            Element e = listPost.get(i);
            try {
                String type = e.i("a[id^=entry]").l().C();
                String title = e.i(".post_id a").p();
                String date = e.i(".published").p();
                String userName = e.i(".author").p();
                if (userName.isEmpty()) {
                    userName = "Guest";
                }
                String userLink = resolveUrl(e.i("a[hovercard-ref=member]").a("href"), "");
                String userPhoto = resolveUrl(selectElements(e, ".avatar img").a("src"), "");
                String onlineStatus = selectElements(e, ".author_info").p();

                Elements post = e.i(".post");

                for (Element spoil : post.b("[src], [href]")) {
                    if (spoil.d("src"))
                        spoil.a_7("src", resolveUrl(spoil.b("src"), ""));
                    else
                        spoil.a_7("href", resolveUrl(spoil.b("href"), ""));
                }

                for (Node vid : post.b("iframe[src*=youtube]")) {

                    String id = encodeUrlPart(vid.b("src").replaceAll("^.*/embed/|\\?.*$", ""));
                    String res = "<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" " +
                            "onclick=\"window.location.href='" + "https://www.youtube.com/watch?v=" + id + "'\">\n" +
                            "<img width=\"100%\" src=\"http://img.youtube.com/vi/" + id + "/" + "mqdefault.jpg\">" +
                            "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\"></span>\n" +
                            "</div></div>";

                    vid.e(new org.jsoup.nodes.DataNode(res, ""));
                }

                ArrayList<Element> quote = post.b(".ipsBlockquote");

                for (int j = quote.size() - 1; j >= 0; j--) {
                    String author;
                    String time;

                    Node q = quote.get(j);
                    author = q.b("data-author");
                    time = q.b("data-date");

                    if (time.isEmpty()) {
                        String t = q.b("data-time");
                        if (!t.isEmpty()) {
                            DateFormat df = DateFormat.getDateTimeInstance();
                            time = df.format(new Date(Long.parseLong(t) * 1000));
                        }
                    }

                    String cit = "\n<p class=\"citation\">\n" + escapeHtml(author) + " (" + escapeHtml(time) + "):\n</p>\n" + q.o();

                    q.e(new org.jsoup.nodes.DataNode(cit, ""));
                }

                for (Element sc : post.b("script"))
                    sc.s();

                elements.add(new ForumNode(1, type, title, date, userName, userLink, userPhoto, onlineStatus, post.m()));

            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
            }
        }

        if (doc.N().contains("#entry")) {
            Pattern patternAnchor = Pattern.compile("#entry\\d+");
            Matcher matcher = patternAnchor.matcher(doc.N());

            if (matcher.find())
                elements.add(new ForumNode(2, matcher.group().substring(1)));
        }

        if (!CurrentForum.getCookie().isEmpty()) {
            elements.add(new ForumNode(3, doc.N()));
            elements.add(new ForumNode(4, doc.N()));
        }

        addPagination(doc, elements);
        applyTitle(doc);

        return elements;
    }

    private static String encodeUrlPart(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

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
        ArrayList<Element> tables = doc.i(".topic_list tr:not(.header)");

        for (int i = 0; i < tables.size(); i++) {
            Element e = tables.get(i);
            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").a("src"), "file:///android_asset/img/topic_ipb3.png");
                String link = resolveUrl(selectElements(e, "td:nth-child(1) a").a("href"), "");
                String title = e.i("td:nth-child(2) .topic_title").l().J();

                if (!link.isEmpty())
                    title = "<strong>" + title + "</strong>";

                String link1 = resolveUrl(e.i("td:nth-child(2) .topic_title").l().b("href"), "");
                String desc = selectElements(e, "td:nth-child(2) a[hovercard-ref=member]").p();
                String desc2 = selectElements(e, "td:nth-child(4) li:nth-child(1)").p();
                String desc3 = selectElements(e, "td:nth-child(5) a:not([hovercard-ref])").p() + " by "
                        + selectElements(e, "td:nth-child(5) a[hovercard-ref=member]").p();
                String link3 = resolveUrl(selectElements(e, "td:nth-child(5) a[href*=getlastpost]").a("href"), "");
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";

                elements.add(new ForumNode(2, imgForum, link, title, link1, desc, desc2, desc3, link3, imgPost));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
            }
        }
        return elements;
    }

    /**
     * Parsing search result.
     */
    @Override
    public List<ForumNode> parsePosts(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> post = doc.i(".post_block");

        for (int i = 0; i < post.size(); i++) {
            Element e = post.get(i);

            try {
                String hit1 = e.i(".published").p();
                String hit2 = e.i(".posted_info a[href*=forum]").p();
                String hit3 = e.i("h3>a").p();
                String link3 = resolveUrl(e.i(".post_id a").a("href"), "");
                String desc01 = e.i(".url").p();
                String postText = e.i(".post").p();
                String desc02 = postText.substring(0, Math.min(50, postText.length())) + "...";

                elements.add(new ForumNode(1, hit1, hit2, hit3, link3, desc01, desc02));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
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
    public List<ForumNode> parseMembers(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> tables = doc.i(".topic_list tr");

        for (int i = 0; i < tables.size(); i++) {
            Element e = tables.get(i);
            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").a("src"), "file:///android_asset/img/topic_ipb3.png");
                String link = resolveUrl(selectElements(e, "td:nth-child(1) a").a("href"), "");
                String title = e.i("td:nth-child(2) h4 a").l().J();

                if (!link.isEmpty())
                    title = "<strong>" + title + "</strong>";

                String link1 = resolveUrl(e.i("td:nth-child(2) h4 a").l().b("href"), "");
                String desc = selectElements(e, "td:nth-child(2) a[hovercard-ref=member]").l().J();
                String desc2 = selectElements(e, "td:nth-child(4) li:nth-child(1)").p();
                String desc3 = selectElements(e, "td:nth-child(5) li:nth-child(2)").p() + " by " + selectElements(e, "td:nth-child(5) li:nth-child(1)").p();
                String link3 = resolveUrl(selectElements(e, "td:nth-child(5) li:nth-child(2) a").a("href"), "");
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";

                elements.add(new ForumNode(2, imgForum, link, title, link1, desc, desc2, desc3, link3, imgPost));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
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
    public List<ForumNode> parseNewPosts(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        elements.addAll(parseForumRows(selectElements(doc, ".category_block").l()));
        elements.addAll(parseTopicRows(doc));
        addPagination(doc, elements);
        applyTitle(doc);
        return elements;
    }

    /**
     * Parsing topic list without pagination.
     */
    @Override
    public List<ForumNode> parseFiles(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> listPost = doc.i(".topic_list tr");

        for (int i = 0; i < listPost.size(); i++) {
            Element e = listPost.get(i);
            try {
                String imgForum = resolveUrl(selectElements(e, "td:nth-child(1) img").a("src"), "file:///android_asset/img/topic_ipb3.png");
                String link = resolveUrl(selectElements(e, "td:nth-child(1) a").a("href"), "");
                String title = e.i("td:nth-child(2) h4>a").l().J();

                if (!link.isEmpty())
                    title = "<strong>" + title + "</strong>";

                String link1 = resolveUrl(e.i("td:nth-child(2) h4>a").l().b("href"), "");
                String desc = selectElements(e, "td:nth-child(2) a[hovercard-ref=member]").p();
                String desc3 = selectElements(e, "td:nth-child(5) a:not([hovercard-ref])").p() + " by "
                        + selectElements(e, "td:nth-child(5) a[hovercard-ref=member]").p();
                String link3 = resolveUrl(selectElements(e, "td:nth-child(5) a[href*=getlastpost]").a("href"), "");
                String imgPost = "file:///android_asset/img/lastpost_ipb3.png";

                elements.add(new ForumNode(1, imgForum, link, title, link1, desc, desc3, link3, imgPost));

            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
            }
        }
        return elements;
    }

    /**
     * Parsing profile page.
     */
    @Override
    public List<ForumNode> parseProfiles(Document doc) {
        List<ForumNode> elements = new ArrayList<>();
        ArrayList<Element> profile = doc.i("#profile_background");

        for (int i = 0; i < profile.size(); i++) {
            Element e = profile.get(i);
            try {
                String userName = e.i(".nickname").p();
                String userPhoto = resolveUrl(e.i("#profile_photo").a("src"), "");
                String userId = doc.N().replaceAll("^.*user", "").replaceAll("\\D", "");
                String userPost = CurrentForum.getBaseUrl() + "index.php?app=core&module=search&do=user_activity&search_app=forums&mid=" + userId
                        + "&&search_app_filters[forums][searchInKey]=&userMode=content";
                String userTopic = CurrentForum.getBaseUrl() + "index.php?app=core&module=search&do=user_activity&search_app=forums&mid=" + userId
                        + "&&search_app_filters[forums][searchInKey]=&userMode=title";
                String description = selectElements(e, ".ipsList_data").o();

                elements.add(new ForumNode(1, userName, userPhoto, "User posts", userPost, "User topics", userTopic, description));
            } catch (NullPointerException | IndexOutOfBoundsException ignored) {
                init();
            }
        }

        applyTitle(doc);

        return elements;
    }
}
