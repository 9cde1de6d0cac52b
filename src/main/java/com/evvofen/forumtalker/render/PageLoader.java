/*
 * Turns a forum URL into a finished HTML page by fetching the document, parsing it into a list of
 * ForumNode items and passing that list to a renderer method chosen for the page kind. Two paths
 * exist, selected by CurrentForum.isTypeEleven(): the type-eleven path picks a parser/renderer
 * pair by matching the URL against fixed patterns, while the other path uses a SiteProfile's URLs
 * and CSS selectors to decide from both the URL and the fetched DOM. The constructor and
 * getPageHtml read the same flag, and each path uses only the fields the constructor filled for
 * it.
 */
package com.evvofen.forumtalker.render;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;
import com.evvofen.forumtalker.parser.ForumClient;
import com.evvofen.forumtalker.parser.ForumPageParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;

public class PageLoader {
    /**
     * Set only when the type-eleven flag is true at construction; these two fields stay null
     * otherwise.
     */
    private ForumPageParser typeElevenParser;
    private TemplateRenderer typeElevenRenderer;

    /**
     * Set only on the non-type-eleven path; siteConfig supplies every URL part and selector that
     * getPageHtml uses to dispatch.
     */
    private SiteProfile siteConfig;
    private PostParser parser;
    private HtmlTemplateRenderer renderer;

    /**
     * Fills one of the two field groups depending on the flag, so the flag must keep the same
     * value between construction and later getPageHtml calls, or the chosen path will find its
     * fields null.
     */
    public PageLoader(SiteProfile profile) {
        if (CurrentForum.isTypeEleven()) {
            typeElevenParser = new ForumPageParser();
            typeElevenRenderer = new TemplateRenderer();
        } else {
            this.siteConfig = profile;
            this.parser = profile.getParser();
            this.renderer = new HtmlTemplateRenderer();
        }
    }

    /**
     * Tests the URL against each pattern in turn, and the first full match picks both the parse
     * method and the render method. For example, a URL ending in "/forum12/" misses the topic
     * pattern, which needs "topicN.html", and reaches the forum-topics branch near the end.
     */
    private String renderTypeElevenPage(String url) throws IOException {
        String html = "";
        List<ForumNode> forumNodes = new ArrayList<>();
        // String.matches must match the whole URL, so any extra query or fragment text makes this
        // branch fail unless the pattern ends with ".*".
        if (url.matches("http(s)?://(www|inkubator)\\.yaplakal\\.com/(st/\\d+)?")) {
            forumNodes.addAll(typeElevenParser.parseNewsPage(fetchDocument(url)));
            html = typeElevenRenderer.renderMainNews(forumNodes);
        } else if (url.matches("http(s)?://www.yaplakal.com/forum/")) {
            forumNodes.addAll(typeElevenParser.parseSections(fetchDocument(url)));
            html = typeElevenRenderer.renderCategories(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/(lastpost/|newpost/|findpost/\\d+/)?forum[0-9]+/(st/[0-9]+/)?topic[0-9]+\\.html.*")) {
            forumNodes.addAll(typeElevenParser.parsePostPage(fetchDocument(url)));
            html = typeElevenRenderer.renderMessages(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/(act/Search/CODE/getactive/|\\?act=Search(&nav=(tu)?)?&CODE=(getactive.*|.*search_in=titles.*|.*getalltopics.*))")) {
            forumNodes.addAll(typeElevenParser.parseTopicList(fetchDocument(url)));
            html = typeElevenRenderer.renderActiveTopics(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/index\\.php\\?")) {
            forumNodes.addAll(typeElevenParser.parseSubscriptions(fetchDocument(url)));
            html = typeElevenRenderer.renderSubscriptions(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/members/member[0-9]+\\.html")) {
            forumNodes.addAll(typeElevenParser.parseProfile(fetchDocument(url)));
            html = typeElevenRenderer.renderUserProfile(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/\\?act=Search&(CODE=getallposts&mid=[0-9]+|nav=au&CODE=show&searchid=.*)")) {
            forumNodes.addAll(typeElevenParser.parseTopicBlocks(fetchDocument(url)));
            html = typeElevenRenderer.renderUserMessages(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/\\?&?act=Search&CODE=show&searchid=.*&search_in=posts&highlite=.*")) {
            forumNodes.addAll(typeElevenParser.parsePostSearchResults(fetchDocument(url)));
            html = typeElevenRenderer.renderSearchResults(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/forum[0-9]+/(st/[0-9]+/[0-9]+/Z-A/last_post)?")) {
            forumNodes.addAll(typeElevenParser.parseForumTopics(fetchDocument(url)));
            html = typeElevenRenderer.renderTopics(forumNodes);
        } else if (url.matches("http(s)?://alpha.yaplakal.com/mail/(inbox|sent)/")) {
            forumNodes.addAll(typeElevenParser.parseMailList(ForumClient.fetchWithLogin(url)));
            html = typeElevenRenderer.renderPrivateTopics(forumNodes);
        } else if (url.matches("http(s)?://alpha.yaplakal.com/mail/(inbox|sent)/\\d+/")) {
            forumNodes.addAll(typeElevenParser.parseMailMessages(ForumClient.fetchWithLogin(url)));
            html = typeElevenRenderer.renderPrivateMessages(forumNodes);
        }
        // If no pattern matches, nothing is fetched and the caller receives an empty string.
        return html;
    }

    /**
     * Loads the type-eleven page through ForumClient, with a special case for the subscriptions
     * page.
     */
    private Document fetchDocument(String url) throws IOException {
        Document doc;
        // Only the https form of this URL reaches the cookie check; an http URL falls through to
        // fetchPage. Without a cookie, the parser gets an empty Document instead of a network
        // result.
        if (url.contains("https://www.yaplakal.com/index.php?")) {
            // Страница подписок загружается только при наличии cookies
            doc = !CurrentForum.getCookie().isEmpty()
                    ? ForumClient.fetchUserCp(url)
                    : new Document("");
        } else {
            doc = ForumClient.fetchPage(url);
        }
        return doc;
    }

    /**
     * On the non-type-eleven path it first normalises the URL, then fetches it through
     * DocumentFetcher and dispatches. The order is fixed: exact index URL, subscriptions path,
     * search part, then DOM selectors. An unmatched page yields an empty string.
     */
    public String getPageHtml(String url) throws IOException {
        if (CurrentForum.isTypeEleven()) {
            return renderTypeElevenPage(url);
        }
        int doubleSlash = url.indexOf("//", 7);

        if (doubleSlash != -1) {
            String beforeDoubleSlash = url.substring(0, doubleSlash);
            String afterDoubleSlash = url.substring(doubleSlash + 1);
            url = beforeDoubleSlash + afterDoubleSlash;
        }
        List<ForumNode> forumNodes = new ArrayList<>();
        Document document = DocumentFetcher.fetchDocument(url);
        String html = "";
        // The index check uses equals while the next two use contains, so the index URL must match
        // exactly, after the slash collapse above.
        if (url.equals(siteConfig.getIndexUrl())) {
            forumNodes.addAll(parser.parseIndex(document));
            html = renderer.renderCategories(forumNodes);
        } else if (url.contains(siteConfig.getSubscriptionsPath())) {
            forumNodes.addAll(parser.parseSubscriptions(document));
            html = renderer.renderBookmarks(forumNodes);
        } else if (url.contains(siteConfig.getSearchUrlPart())) {
            // When the topic-results selector finds nothing, the page is treated as post results;
            // otherwise it is rendered as a topic list.
            if (document.select(siteConfig.getTopicResultsSelector()).isEmpty()) {
                forumNodes.addAll(parser.parsePostSearchResults(document));
                html = renderer.renderSearchResults(forumNodes);
            } else {
                forumNodes.addAll(parser.parseTopicSearchResults(document));
                html = renderer.renderTopicList(forumNodes);
            }
        } else if (!document.select(siteConfig.getTopicPageSelector()).isEmpty()) {
            forumNodes.addAll(parser.parseTopicPosts(document));
            html = renderer.renderPosts(forumNodes);
        } else if (!document.select(siteConfig.getProfilePageSelector()).isEmpty()) {
            forumNodes.addAll(parser.parseProfile(document));
            html = renderer.renderUserProfile(forumNodes);
        } else if (!document.select(siteConfig.getForumViewSelector()).isEmpty()) {
            forumNodes.addAll(parser.parseForumView(document));
            html = renderer.renderTopicList(forumNodes);
        }
        return html;
    }
}
