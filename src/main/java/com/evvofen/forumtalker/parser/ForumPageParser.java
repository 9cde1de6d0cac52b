/*
 * Turns forum HTML pages already parsed by jsoup into flat lists of ForumNode entries: topic
 * lists, category sections, news feeds, post pages, private mail, search results, subscriptions,
 * forum topic tables, profiles and topic blocks. Each public method selects rows with CSS
 * selectors, reads cells by position and builds one node per row. A row whose markup lacks an
 * expected child throws NullPointerException or IndexOutOfBoundsException, which is caught, so
 * only that row is lost. Most methods then append the node from parsePagination, and every href
 * passes through toAbsoluteUrl. The news and post parsers rewrite embeds and remove scripts in the
 * passed Document itself, so later reads of that Document see the changed markup.
 */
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

/**
 * Holds no fields, so one instance can serve every page type; the only outside state it touches is
 * the title passed to AppGlobals.setTitle by the post and forum page parsers.
 */
public class ForumPageParser {

    /**
     * Normalizes an href: an empty value returns defaultUrl, and since every caller passes "" a
     * missing link stays empty. A protocol-relative "//host/x" gains an "http:" scheme, anything
     * starting with "http" is kept, and any other value is taken as a site-relative path and
     * prefixed with the fixed https origin. A value with no leading slash is glued straight onto
     * that origin.
     */
    private String toAbsoluteUrl(String url, String defaultUrl) {
        if (url.isEmpty()) {
            url = defaultUrl;
        } else if (url.matches("^(//|http).*")) {
            if (url.startsWith("//")) {
                url = "http:" + url;
            }
        } else {
            url = "https://www.yaplakal.com" + url;
        }
        return url;
    }

    private void onParseError(Exception e) {

    }

    //Topic list
    public List<ForumNode> parseTopicList(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Every table row is a candidate; header rows with fewer than eight cells fail at child(7)
        // and are dropped by the catch.
        Elements topics = doc.select(".tablebasic tr");
        for (int i = 0; i < topics.size(); i++) {
            Element topic = topics.get(i);
            try {
                String rating = topic.child(7).select(".rating-short-value").outerHtml();
                if (rating.isEmpty()) {
                    // A topic without a rating gets an empty placeholder div that carries the same
                    // rating class.
                    rating = "<div class=\"rating-short-value rating-blank-short-bg\" style=\"margin: 5px;\"></div>";
                }
                // first() returns null when the title cell lacks .subtitle, and the resulting
                // NullPointerException skips the row.
                String topicName = topic.child(2).select(".subtitle").first().text();
                String topicLinkTmp = toAbsoluteUrl(topic.child(2).select(".subtitle").first().attr("href"), "");
                // Drops the last four characters of the link; an empty href stays "", substring(0,
                // -4) throws, and that row is skipped.
                String topicLink = topicLinkTmp.substring(0, topicLinkTmp.length() - 4);
                String topicLastPost = toAbsoluteUrl(topic.child(8).select("a[href*=lastpost]").attr("href"), "");
                String topicAuthor = topic.child(3).select(".title").first().text();
                // The last-post cell's text has its author label swapped for a shorter word.
                String topicLastAuthor = topic.child(8).text().replace("Автор:", "от");
                // The leading 1 marks a content row, while the pagination node uses 0, so the two
                // kinds can be told apart in the returned list.
                ForumNode forumNode = new ForumNode(1,
                        rating, topicName, topicLink, topicLastPost, topicAuthor, topicLastAuthor);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        // Pagination, when found, is always the last entry, after all topic rows.
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

    //Categories
    public List<ForumNode> parseCategories(Elements categories) {
        // Receives the rows chosen by parseSections; cells are read by position: 0 for the icon, 1
        // for the title link, 4 for the last-post details.
        List<ForumNode> forumNodes = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            Element category = categories.get(i);
            try {
                // Maps the icon to a bundled asset: the greedy ^.* removes everything through the
                // last "icons/", so ".../icons/f_new.gif" becomes the category folder path plus
                // "f_new.gif".
                String categoryImg = "file:///android_asset/ipsic/image/category/" +
                        category.child(0).select("img").attr("src").replaceAll("^.*icons/", "");
                String categoryName = category.child(1).select(".title").first().text();
                String categoryLink = toAbsoluteUrl(category.child(1).select(".title").first().attr("href"), "");
                // Keeps the description markup but removes a <br> together with the rest of the
                // string when no newline lies between them, since . does not cross a newline.
                String categoryDescription = category.child(4).select(".desc").html().replaceAll("<br>.*$", "");
                String categoryLastTopic = category.child(4).select(".subtitle").text();
                String categoryLastTopicLink = toAbsoluteUrl(category.child(4).select(".subtitle").attr("href"), "");
                // ~= is a regex find, so any anchor whose href contains "member" counts.
                String categoryLastAuthor = category.child(4).select("a[href~=member]").text();
                ForumNode forumNode = new ForumNode(1,
                        categoryImg, categoryName, categoryLink, categoryDescription,
                        categoryLastTopic, categoryLastTopicLink, categoryLastAuthor);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        return forumNodes;
    }

    //Sections
    public List<ForumNode> parseSections(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // :has(th) keeps only bordered blocks that hold a header cell, leaving out other bordered
        // divs.
        Elements sections = doc.select("div.tableborder:has(th)");
        for (int i = 0; i < sections.size(); i++) {
            try {
                // The first child's text is taken as the section heading.
                String sectionHeader = sections.get(i).child(0).text();
                ForumNode forumNode = new ForumNode(1, sectionHeader);
                // Only rows having a fifth cell count as category rows, so header rows are
                // excluded before parseCategories reads cell 4.
                Elements categories = sections.get(i).select("tr:has(td:nth-child(5))");
                // Categories become children of the section node rather than list entries; a bad
                // category row is dropped inside parseCategories without losing its section.
                forumNode.getChildren().addAll(parseCategories(categories));
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        return forumNodes;
    }

    //News page
    public List<ForumNode> parseNewsPage(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // jsoup returns the three kinds in document order, and the loop relies on them repeating
        // as head, content, bottom triples, moving i by hand within each pass.
        Elements news = doc.select(".newshead, .news-content, .newsbottom");
        // The cap of 150 elements limits a page to at most 50 full triples; it is only checked at
        // the top of a pass, so the index moved by hand can pass 150 while finishing an item.
        for (int i = 0; i < 150 && i < news.size(); i++) {
            try {
                //newshead
                String topic = news.get(i).select(".subtitle").text();
                String topicLink = toAbsoluteUrl(news.get(i).select(".subtitle").attr("href"), "");
                String rating = news.get(i).select(".rating-short-value").outerHtml();

                //No rating: skip this head and the two blocks after it
                if (rating.isEmpty()) {
                    // The loop's own i++ supplies the third step: a head without rating at index 6
                    // sends the next pass to index 9.
                    i = i + 2;
                    continue;
                }
                // This is the last read of the head; the content block is read next with no bounds
                // check, so a head at the very end throws and is dropped.
                String newsDate = news.get(i).getElementsByTag("span").text();

                //news-content
                i = i + 1;

                //Replace youtube-player body with image of youtube video
                Elements videos = news.get(i).select("iframe.youtube-player");
                for (Element video : videos) {
                    // Strips everything through "/embed/" and everything from "?" on, so an src
                    // ending "/embed/abc123?rel=0" yields "abc123", which fills both the watch
                    // link and the thumbnail URL.
                    String videoId = video.attr("src").replaceAll("^.*/embed/|\\?.*$", "");
                    String videoHref = "https://www.youtube.com/watch?v=" + videoId;
                    String youtubeImgHref = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
                    String youtubeHtml = "<br/><div style=\"display: inline-block; width: 100%;\">" +
                                         "<div class=\"youtube_video\" onclick=\"window.location.href='" + videoHref + "'\">\n" +
                                         "<img width=\"100%\" src=\"" + youtubeImgHref + "\">" +
                                         "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\">" +
                                         "</span>\n</div></div>";
                    // A DataNode is written out verbatim, so the built markup appears as HTML in
                    // html() instead of as escaped text.
                    video.replaceWith(new DataNode(youtubeHtml, ""));
                }

                //Replace div[rel=yapfiles] body with tag iframe
                Elements gifVideos = news.get(i).select("div[rel=yapfiles]");
                for (Element gifVideo : gifVideos) {
                    // Removes each word-hyphen-digits-hyphen run from the id, so "yf-5-xyz" leaves
                    // "xyz", the value put into the player URL.
                    String yapId = gifVideo.attr("id").replaceAll("\\w*-\\d*-", "");
                    String yapHtml = "<iframe src=\"//www.yapfiles.ru/get_player/?v=" + yapId + "\" width=\"640\" height=\"360\" " +
                                     "frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>";
                    gifVideo.replaceWith(new DataNode(yapHtml, ""));
                }

                //Delete tag <script> from news body
                Elements scripts = news.get(i).select("script");
                // Scripts are dropped before html() is read for the body, where every "/go/?" is
                // then removed and %3A and %2F are decoded to ":" and "/" throughout the markup.
                for (Element script : scripts) {
                    script.remove();
                }

                //news body
                String newsBody = news.get(i).html().
                        replace("/go/?", "").
                        replace("%3A", ":").
                        replace("%2F", "/");

                //newsbottom
                i = i + 1;
                // The item is built only when its bottom block exists; otherwise the head and
                // content read so far are discarded.
                if (i < news.size()) {
                    String newsForumName = news.get(i).getElementsByClass("icon-forum").text();
                    String newsDateComments = news.get(i).getElementsByClass("icon-date").text();
                    String newsCommentsCount = news.get(i).getElementsByClass("icon-comments").text();
                    ForumNode forumNode = new ForumNode(1,
                            topic, topicLink, rating, newsDate, newsBody,
                            newsForumName, newsDateComments, newsCommentsCount);
                    forumNodes.add(forumNode);
                }
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        // Pagination follows the news items, as in parseTopicList.
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

    //Pages
    public List<ForumNode> parsePagination(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Only the first matching link's onclick is used, because Elements.attr returns the value
        // of the first element that has the attribute.
        Elements pages = doc.select("a[onclick*=multi_page_jump]");
        try {
            // Split on commas, [0] holds the base link after "('", [1] the start offset, [2] the
            // item total, [3] items per page, [4] a quoted anchor and [5] a URL-style flag. With
            // no matching link the string is empty, input has a single element, and the substring
            // below throws StringIndexOutOfBoundsException, giving an empty list.
            String[] input = pages.attr("onclick").split(",");
            // Keeps what lies between "('" and the final character, which is the closing quote.
            String link = input[0].substring(
                    input[0].indexOf("('") + 2, input[0].length() - 1);
            link = toAbsoluteUrl(link, "");
            // A field with spaces or non-digits throws NumberFormatException, which is not among
            // the caught types and reaches the caller.
            int perPage = Integer.parseInt(input[3]);
            // Pages count from 1: start 40 at 20 per page gives 40/20+1 = 3.
            int currentPage = (Integer.parseInt(input[1]) / perPage) + 1;
            // Rounds up: 95 items at 20 per page gives 94/20+1 = 5, exactly 100 also gives 99/20+1
            // = 5, and 0 items gives -1/20+1 = 1.
            int pagesTotal = ((Integer.parseInt(input[2]) - 1) / perPage) + 1;
            String pageDelim;
            // A flag starting with "1" selects path-style offsets such as /st/40; anything else
            // appends them as an &st= query parameter.
            if (input[5].substring(0, 1).equals("1")) {
                pageDelim = "/st/";
            } else {
                pageDelim = "&st=";
            }
            String pageAnchor = input[4].replace("'", "");
            // Links carry item offsets, not page numbers: on page 3 at 20 per page, previous is
            // (3-2)*20 = 20 and next is 3*20 = 60. On page 1 previous points to offset 0, and on
            // the last page next points back to the current page.
            String pagePrevLink = (currentPage <= 1) ? (link + pageDelim + 0 + pageAnchor) :
                                  (link + pageDelim + (currentPage - 2) * perPage + pageAnchor);
            String pageNextLink = (currentPage >= pagesTotal) ? (link + pageDelim + (currentPage - 1) * perPage + pageAnchor) :
                                  (link + pageDelim + currentPage * perPage + pageAnchor);
            // Builds JavaScript source rather than a URL: a string expression that reads the
            // number typed into the input_page element and turns it into an offset when evaluated.
            String pageLink = "'" + link + pageDelim +"'+ ((document.getElementById('input_page').value - 1) * " + perPage + ") + '" + pageAnchor + "'";
            // The 0 node holds the jump expression, current page, page count, page size and the
            // two neighbor links.
            ForumNode forumNode = new ForumNode(0,
                    pageLink, String.valueOf(currentPage), String.valueOf(pagesTotal),
                    String.valueOf(perPage), pagePrevLink, pageNextLink);
            forumNodes.add(forumNode);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError(e);
        }
        return forumNodes;
    }

    //Topic page
    public List<ForumNode> parsePostPage(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Each post is a table whose id starts with p_row_; that id is stored so the entry id
        // built after the loop can match it.
        Elements posts = doc.select("table[id^=p_row_]");
        for (int i = 0; i < posts.size(); i++) {
            try {
                String postId = posts.get(i).id();
                String anchor = posts.get(i).select(".anchor").text();
                String rank = posts.get(i).select("div[id^=p_rank_]").outerHtml();
                String username = posts.get(i).select(".normalname").first().text();
                String profile = toAbsoluteUrl(posts.get(i).select(".postdetails a").attr("href"), "");
                String avatarTmp = posts.get(i).select(".postdetails img").attr("src");
                String avatar;
                // A .gif avatar gets its URL in data-src with name avGif and no src attribute, so
                // the tag does not load it on its own; other avatars use src directly.
                if (avatarTmp.endsWith(".gif")) {
                    avatar = "<img data-src=\"" + avatarTmp + "\" border=\"0\" width=\"auto\" height=\"60\" name=\"avGif\">";
                } else {
                    avatar = "<img src=\"" + avatarTmp + "\" border=\"0\" width=\"auto\" height=\"60\" >";
                }
                // html() keeps the date cell's inner markup instead of reducing it to text.
                String date = posts.get(i).select(".postdetails div[align=left]").html();
                // A post that lacks one of these tool links gets an empty string for it.
                String reportLink = toAbsoluteUrl(posts.get(i).select(".post-tools a[href*=act=report]").attr("href"), "");
                String modifyLink = toAbsoluteUrl(posts.get(i).select(".post-tools a[href*=/CODE/06/]").attr("href"), "");
                String deleteLink = toAbsoluteUrl(posts.get(i).select(".post-tools a[href*=/CODE/08/]").attr("href"), "");

                //If post contains attach, get link to attach (e.g. img file) or image link (if there is no file,
                // but there is image)
                String attachLink = toAbsoluteUrl(posts.get(i).select(".attach").select("a").attr("href"), "");
                // Falls back to the inline image's src only when no attachment anchor exists.
                if (attachLink.isEmpty()) {
                    attachLink = toAbsoluteUrl(posts.get(i).select(".attach").select("img").attr("src"), "");
                }
                // Only the full-width cell is treated as the post body; the rewrites below work on
                // it, except script removal, which covers the whole post table.
                Elements content = posts.get(i).select("td[width=100%]");

                //Replace youtube-player body with image of youtube video
                Elements videos = content.select("iframe.youtube-player");
                for (Element video : videos) {
                    String videoId = video.attr("src").replaceAll("^.*/embed/|\\?.*$", "");
                    String videoHref = "https://www.youtube.com/watch?v=" + videoId;
                    String youtubeImgHref = "http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg";
                    String youtubeHtml = "<br/><div style=\"display: inline-block; width: 100%;\">" +
                                         "<div class=\"youtube_video\" onclick=\"window.location.href='" + videoHref + "'\">\n" +
                                         "<img width=\"100%\" src=\"" + youtubeImgHref + "\">" +
                                         "<span style=\"padding: 10%; background: url('file:///android_asset/img/youtube_video.png') no-repeat; background-size:100%;\">" +
                                         "</span>\n</div></div>";
                    video.replaceWith(new DataNode(youtubeHtml, ""));
                }

                //Delete tag <script> from post body
                Elements scripts = posts.get(i).select("script");
                for (Element script : scripts) {
                    script.remove();
                }

                //Replace div.gif-player body with tag <img>
                Elements gifPlayers = content.select(".gif-player");
                // Gif players are rewritten before the general gif selector runs, so their inner
                // anchors are already gone when it does.
                for (Element gifPlayer : gifPlayers) {
                    String imgHref = gifPlayer.select("a").attr("href");
                    String imgHtml = "<img data-src=\"" + imgHref + "\" border=\"0\" class=\"attach\" name=\"yaGif\">";
                    gifPlayer.replaceWith(new DataNode(imgHtml, ""));
                }

                //Replace a or img with tag <img> when image is animated gif (and its url contains .gif)
                Elements gifImages = content.select("a[href*=.gif], img[src~=.*/files/.*\\.gif]");
                // select("img") includes the element itself, so a matched img yields its own src,
                // while a matched anchor yields the src of an img inside it; an anchor with no img
                // gets an empty data-src.
                for (Element gifImage : gifImages) {
                    String imgHref = gifImage.select("img").attr("src");
                    String imgHtml = "<img data-src=\"" + imgHref + "\" border=\"0\" class=\"attach\" name=\"yaGif\">";
                    gifImage.replaceWith(new DataNode(imgHtml, ""));
                }

                //Replace div[rel=yapfiles] with tag iframe
                Elements gifVideos = content.select("div[rel=yapfiles]");
                for (Element gifVideo : gifVideos) {
                    // Same id stripping as in parseNewsPage: "yf-5-xyz" leaves "xyz".
                    String yapId = gifVideo.attr("id").replaceAll("\\w*-\\d*-", "");
                    String yapHtml = "<iframe src=\"//www.yapfiles.ru/get_player/?v=" + yapId + "\" width=\"640\" height=\"360\" " +
                                     "frameborder=\"0\" webkitallowfullscreen=\"\" mozallowfullscreen=\"\" allowfullscreen=\"\"></iframe>";
                    gifVideo.replaceWith(new DataNode(yapHtml, ""));
                }
                // Removes every "/go/?" and decodes %3A and %2F across the whole body markup, not
                // only inside hrefs.
                String body = content.html().
                        replace("/go/?", "").
                        replace("%3A", ":").
                        replace("%2F", "/");

                ForumNode forumNode = new ForumNode(1,
                        postId, anchor, rank, username, profile, avatar,
                        date, reportLink, modifyLink, deleteLink, attachLink, body);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }

        // After the posts come three fixed entries in order: 2 for the target post id, 3 for the
        // reply link, 4 for the page URL; pagination, if found, comes last.
        String entryId = "";
        if (doc.location().contains("#entry")) {
            String url = doc.location();
            // Takes the text after the six characters of "#entry", so a location ending
            // "#entry123" gives "p_row_123", the id of that post's table; without that fragment
            // the node still goes in with an empty id.
            entryId = "p_row_" + url.substring(url.indexOf("#entry") + 6);
        }
        ForumNode forumNode2 = new ForumNode(2, entryId);
        forumNodes.add(forumNode2);

        // Empty when the bottom menu has no reply link.
        String sendMessage = toAbsoluteUrl(doc.select(".bottommenu a[href*=/act/Post/CODE/02/]").attr("href"), "");
        ForumNode forumNode3 = new ForumNode(3, sendMessage);
        forumNodes.add(forumNode3);

        ForumNode forumNode4 = new ForumNode(4, doc.location());
        forumNodes.add(forumNode4);

        forumNodes.addAll(parsePagination(doc));
        // The page title goes to AppGlobals as a side effect outside the returned list.
        AppGlobals.setTitle(doc.title());
        return forumNodes;
    }

    //Messages of one mail
    public List<ForumNode> parseMailMessages(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Each .padding block inside a content cell is one message; its fifth child holds the
        // avatar and its sixth the sender, time, recipient and text.
        Elements messages = doc.select(".content-cell .padding");
        for (int i = 0; i < messages.size(); i++) {
            try {
                String avatar = messages.get(i).child(4).select("img").attr("src");
                String username = messages.get(i).child(5).select(".user-link").first().text();
                String profile = toAbsoluteUrl(messages.get(i).child(5).select(".user-link").attr("href"), "");
                String time = messages.get(i).child(5).select(".sub-text").text();
                // ownText takes only text directly inside the block, leaving out the link and
                // sub-text children read above.
                String recipient = messages.get(i).child(5).ownText();
                String text = messages.get(i).child(5).select(".block-text-middle").outerHtml();
                ForumNode forumNode = new ForumNode(1,
                        avatar, username, profile, time, recipient, text);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        // The page location is appended as a 2 node after all messages, even when none parsed.
        ForumNode forumNode = new ForumNode(2, doc.location());
        forumNodes.add(forumNode);
        return forumNodes;
    }

    //Mail list (inbox or sent)
    public List<ForumNode> parseMailList(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();

        //Parse messages list
        Elements messageList = doc.select(".mail-list tr[id]");
        for (int i = 0; i < messageList.size(); i++) {
            try {
                // The first link's class attribute names the status icon, so class "unread" maps
                // to ".../buttons/unread.gif"; a link with several classes gives a name with
                // spaces in it.
                String messageType = "file:///android_asset/ipsic/image/buttons/" +
                                     messageList.get(i).child(2).select("a").first().className() + ".gif";
                String messageTitle = messageList.get(i).child(2).select("a").text();
                // The same class string decides bolding, so any class containing "unread" bolds
                // the title.
                if (messageType.contains("unread")) {
                    messageTitle = "<b>" + messageTitle + "</b>";
                }
                String messageBody = messageList.get(i).child(2).select(".sub-text").text();
                String messageHref = toAbsoluteUrl(messageList.get(i).child(2).select("a").attr("href"), "");
                String messageFrom = messageList.get(i).child(3).select(".user-link").text();
                String messageDate = messageList.get(i).child(5).select(".time-info").text();
                ForumNode forumNode = new ForumNode(1,
                        messageType, messageTitle, messageBody, messageHref, messageFrom, messageDate);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        ForumNode forumNode2 = new ForumNode(2, doc.location());
        forumNodes.add(forumNode2);

        //Parse menu items
        String receivedHref = toAbsoluteUrl(doc.select("#inbox").attr("href"), "");
        String sentHref = toAbsoluteUrl(doc.select("#sent").attr("href"), "");
        String receivedTitle = doc.select("#inbox").text();
        String sentTitle = doc.select("#sent").text();
        ForumNode forumNode3;
        // Puts the current folder first: on a location containing "inbox" the inbox link and title
        // lead, otherwise the sent ones do.
        if (doc.location().contains("inbox")) {
            forumNode3 = new ForumNode(3,
                    receivedHref, sentHref, receivedTitle, sentTitle);
        } else {
            forumNode3 = new ForumNode(3,
                    sentHref, receivedHref, sentTitle, receivedTitle);
        }
        forumNodes.add(forumNode3);
        return forumNodes;
    }

    //Post search results
    public List<ForumNode> parsePostSearchResults(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Elements is a list of Element, so it can be held as an ArrayList.
        ArrayList<Element> searchResults = doc.select(".googleroot");
        for (int i = 0; i < searchResults.size(); i++) {
            try {
                String searchTitle = searchResults.get(i).select(".googlish a").first().text();
                String searchHref = toAbsoluteUrl(searchResults.get(i).select(".googlish a").first().attr("href"), "");
                String searchBreadcrumbs = searchResults.get(i).select(".googlesmall").first().text();
                // select on an element includes the element itself, so this reads the result's own
                // inner HTML, joined with that of any nested match.
                String searchRootDescription = searchResults.get(i).select(".googleroot").html();
                // Cuts from the description div up to, but not including, the googlesmall span; a
                // missing marker makes indexOf return -1 and substring throw, and so does a span
                // placed before the div, dropping that result.
                String searchDescription = searchRootDescription.substring(searchRootDescription.indexOf("<div class=\"desc\""),
                        searchRootDescription.indexOf("<span class=\"googlesmall"));
                String searchPostData = searchResults.get(i).select(".googlebottom").text();
                ForumNode forumNode = new ForumNode(1,
                        searchTitle, searchHref, searchBreadcrumbs, searchDescription, searchPostData);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

    // Subscriptions
    public List<ForumNode> parseSubscriptions(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Every list item in the document is taken as a subscription; items without the expected
        // anchors fail below and are skipped.
        Elements subscriptions = doc.select("li");
        for (int i = 0; i < subscriptions.size(); i++) {
            try {
                // text() on several anchors joins their texts with spaces.
                String title = subscriptions.get(i).select("a").text();
                // last() returns null when the item has no anchor, and the resulting
                // NullPointerException skips it.
                String topicUrl = toAbsoluteUrl(subscriptions.get(i).select("a").last().attr("href"), "");
                // Builds the last-post link by inserting "lastpost/" after "com/" and removing
                // every "st/<digits>/" page offset.
                String lastPostUrl = topicUrl.replace("com/forum", "com/lastpost/forum").replaceAll("st/[0-9]*/", "");
                String onClick = subscriptions.get(i).select("a").attr("onClick");
                // Takes the text between the first "(" and the first ")", so "f(42)" gives "42";
                // with no handler substring(0, -1) throws and the item is dropped.
                String subscriptionId = onClick.substring(onClick.indexOf("(") + 1, onClick.indexOf(")"));
                ForumNode forumNode = new ForumNode(11,
                        title, topicUrl, lastPostUrl, subscriptionId);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        return forumNodes;
    }

    //Forum page
    public List<ForumNode> parseForumTopics(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Rows with at least seven cells are topics; a rating column makes it eight.
        Elements topics = doc.select(".tableborder tr:has(td:nth-child(7))");
        for (int i = 0; i < topics.size(); i++) {
            try {
                // The icon src is joined to the asset folder path with no separator added.
                String topicImage = "file:///android_asset/ipsic/image" + topics.get(i).child(0).select("img").attr("src");
                String topicName = topics.get(i).child(2).select(".subtitle").text();
                // An image in the second cell marks the topic, whose name is then bolded behind a
                // red label.
                if (!topics.get(i).child(1).select("img").isEmpty()) {
                    topicName = "<b><font color=\"red\">Важно: </font>" + topicName + "</b>";
                }
                String topicLink = toAbsoluteUrl(topics.get(i).child(2).select(".subtitle").attr("href"), "");
                String answers = topics.get(i).child(3).text();
                String views = topics.get(i).child(4).text();
                String rating;
                String description;
                String lastPoster;
                String lastPostSearch;
                // With eight cells the rating is in cell 6 and the description and last poster in
                // cell 7; with seven there is no rating and both come from cell 6.
                if (topics.get(i).children().size() == 8) {
                    // Row with a rating column
                    rating = topics.get(i).child(6).select(".rating-short-value").outerHtml();
                    // first() is null when no .desc exists, and the NullPointerException drops the
                    // row.
                    description = topics.get(i).child(7).select(".desc").first().ownText();
                    lastPoster = topics.get(i).child(7).select("a[href*=member]").text();
                } else {
                    rating = "";
                    description = topics.get(i).child(6).select(".desc").first().ownText();
                    lastPoster = topics.get(i).child(6).select("a[href*=member]").text();
                }
                // An image in the answers cell switches the jump link from lastpost to newpost;
                // replace rewrites every "com/" in the link.
                if (topics.get(i).child(3).select("img").isEmpty()) {
                    lastPostSearch = topicLink.replace("com/", "com/lastpost/");
                } else {
                    lastPostSearch = topicLink.replace("com/", "com/newpost/");
                }
                ForumNode forumNode = new ForumNode(1,
                        topicImage, topicName, topicLink, answers, rating, description, lastPoster, lastPostSearch, views);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        forumNodes.addAll(parsePagination(doc));
        // As in parsePostPage, the title goes to AppGlobals after pagination is appended.
        AppGlobals.setTitle(doc.title());
        return forumNodes;
    }

    //Profile
    public List<ForumNode> parseProfile(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        try {
            String username = doc.select("#profilename").text();
            String userId = "";
            // The user id is the first run of digits in the page location; with none it stays
            // empty.
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(doc.location());
            if (matcher.find()) {
                userId = matcher.group();
            }
            // Fields are read from the bordered tables by index (0, 2 and 3) and by row position;
            // fewer than four such tables throws IndexOutOfBoundsException and leaves the list
            // empty.
            Elements tables = doc.select(".plainborder");
            String avatar = tables.get(3).select("tr:nth-child(4) img").attr("src");
            String group = tables.get(0).select("tr:nth-child(2) td:nth-child(2) b").text();
            String posts = tables.get(3).select("tr:nth-child(5) a").outerHtml();
            // Removing "amp;" turns each escaped "&amp;" in the link markup into a bare "&".
            posts = posts.replace("amp;", "");
            String joined = tables.get(2).select("tr:nth-child(2) td:nth-child(2)").text();
            String lastVisit = tables.get(2).select("tr:nth-child(5) td:nth-child(2)").text();
            String email = tables.get(2).select("tr:nth-child(6) td:nth-child(2)").text();
            String webpage = tables.get(2).select("tr:nth-child(8) td:nth-child(2)").text();
            ForumNode forumNode = new ForumNode(1,
                    username, userId, avatar, group, posts, joined, lastVisit, email, webpage);
            forumNodes.add(forumNode);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            onParseError(e);
        }
        return forumNodes;
    }

    //Parse topic replies and topic news
    public List<ForumNode> parseTopicBlocks(Document doc) {
        List<ForumNode> forumNodes = new ArrayList<>();
        // Each bordered block is one topic; its title row and the second cell of the second row of
        // its inner table supply the fields.
        Elements topics = doc.select(".tableborder");
        for (int i = 0; i < topics.size(); i++) {
            try {
                String topicImage = "file:///android_asset/ipsic/image" + topics.get(i).select(".titlemedium img").attr("src");
                // first() returns null for a block with no title link, and that block is dropped.
                String topicName = topics.get(i).select(".titlemedium .subtitle").first().text();
                String topicLink = toAbsoluteUrl(topics.get(i).select(".titlemedium .subtitle").first().attr("href"), "");
                String date = topics.get(i).select(".anchor").text();
                String rating = topics.get(i).select(".post-rank").outerHtml();
                // Keeps markup, since this cell holds either a description or post content.
                String descriptionOrContent = topics.get(i).select(".tablebasic tr:nth-child(2) td:nth-child(2)").html();
                String nickname = topics.get(i).select(".title").text();
                String forumName = topics.get(i).select(".tablebasic .subtitle").text();
                String forumLink = toAbsoluteUrl(topics.get(i).select(".tablebasic .subtitle").attr("href"), "");
                ForumNode forumNode = new ForumNode(1,
                        topicImage, topicName, topicLink, date, rating, descriptionOrContent, nickname, forumName, forumLink);
                forumNodes.add(forumNode);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                onParseError(e);
            }
        }
        // Pagination again comes last, after all topic blocks.
        forumNodes.addAll(parsePagination(doc));
        return forumNodes;
    }

}
