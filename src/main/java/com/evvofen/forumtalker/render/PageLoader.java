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
    private ForumPageParser fetcher;
    private TemplateRenderer pageBuilder;

    private SiteProfile siteConfig;
    private PostParser parser;
    private HtmlTemplateRenderer renderer;

    public PageLoader(SiteProfile profile) {
        if (CurrentForum.isTypeEleven()) {
            fetcher = new ForumPageParser();
            pageBuilder = new TemplateRenderer();
            new ForumClient();
        } else {
            this.siteConfig = profile;
            this.parser = profile.getParser();
            this.renderer = new HtmlTemplateRenderer();
        }
    }

    private String renderMobilePage(String url) throws IOException {
        String html = "";
        List<ForumNode> forumNodes = new ArrayList<>();
        if (url.matches("http(s)?://(www|inkubator)\\.yaplakal\\.com/(st/\\d+)?")) {
            forumNodes.addAll(fetcher.parseNewsPage(fetchDocument(url)));
            html = pageBuilder.renderMainNews(forumNodes);
        } else if (url.matches("http(s)?://www.yaplakal.com/forum/")) {
            forumNodes.addAll(fetcher.parseSections(fetchDocument(url)));
            html = pageBuilder.renderCategories(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/(lastpost/|newpost/|findpost/\\d+/)?forum[0-9]+/(st/[0-9]+/)?topic[0-9]+\\.html.*")) {
            forumNodes.addAll(fetcher.parsePostPage(fetchDocument(url)));
            html = pageBuilder.renderMessages(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/(act/Search/CODE/getactive/|\\?act=Search(&nav=(tu)?)?&CODE=(getactive.*|.*search_in=titles.*|.*getalltopics.*))")) {
            forumNodes.addAll(fetcher.parseTopicList(fetchDocument(url)));
            html = pageBuilder.renderActiveTopics(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/index\\.php\\?")) {
            forumNodes.addAll(fetcher.parseMenuItems(fetchDocument(url)));
            html = pageBuilder.renderSubscriptions(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/members/member[0-9]+\\.html")) {
            forumNodes.addAll(fetcher.parseProfile(fetchDocument(url)));
            html = pageBuilder.renderUserProfile(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/\\?act=Search&(CODE=getallposts&mid=[0-9]+|nav=au&CODE=show&searchid=.*)")) {
            forumNodes.addAll(fetcher.parseTopicBlocks(fetchDocument(url)));
            html = pageBuilder.renderUserMessages(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/\\?&?act=Search&CODE=show&searchid=.*&search_in=posts&highlite=.*")) {
            forumNodes.addAll(fetcher.parseGoogleResults(fetchDocument(url)));
            html = pageBuilder.renderSearchResults(forumNodes);
        } else if (url.matches("http(s)?://www\\.yaplakal\\.com/forum[0-9]+/(st/[0-9]+/[0-9]+/Z-A/last_post)?")) {
            forumNodes.addAll(fetcher.parseForumTopics(fetchDocument(url)));
            html = pageBuilder.renderTopics(forumNodes);
        } else if (url.matches("http(s)?://alpha.yaplakal.com/mail/(inbox|sent)/")) {
            forumNodes.addAll(fetcher.parseMessages(ForumClient.fetchWithLogin(url)));
            html = pageBuilder.renderPrivateTopics(forumNodes);
        } else if (url.matches("http(s)?://alpha.yaplakal.com/mail/(inbox|sent)/\\d+/")) {
            forumNodes.addAll(fetcher.parseMembers(ForumClient.fetchWithLogin(url)));
            html = pageBuilder.renderPrivateMessages(forumNodes);
        }
        return html;
    }

    private Document fetchDocument(String url) throws IOException {
        Document doc;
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

    public String getPageHtml(String url) throws IOException {
        if (CurrentForum.isTypeEleven()) {
            return renderMobilePage(url);
        }
        int slashesDouble;
        String doubleSlashes = "//";

        slashesDouble = url.indexOf(doubleSlashes, 7);

        if (slashesDouble != -1) {
            String beforeDoubleSlash = url.substring(0, slashesDouble);
            String afterDoubleSlash = url.substring(slashesDouble + 1);
            url = beforeDoubleSlash + afterDoubleSlash;
        }
        List<ForumNode> forumNodes = new ArrayList<>();
        org.jsoup.nodes.Document document = DocumentFetcher.fetchDocument(url);
        String html = "";
        if (url.equals(siteConfig.getBaseUrl())) {
            forumNodes.addAll(parser.parseIndex(document));
            html = renderer.renderCategories(forumNodes);
        } else if (url.contains(siteConfig.getProfileUrl())) {
            forumNodes.addAll(parser.parseFiles(document));
            html = renderer.renderBookmarks(forumNodes);
        } else if (url.contains(siteConfig.getSearchQuery())) {
            if (document.select(siteConfig.getDateSelector()).isEmpty()) {
                forumNodes.addAll(parser.parsePosts(document));
                html = renderer.renderSearchResults(forumNodes);
            } else {
                forumNodes.addAll(parser.parseMembers(document));
                html = renderer.renderTopicList(forumNodes);
            }
        } else if (!document.select(siteConfig.getPostColorSelector()).isEmpty()) {
            forumNodes.addAll(parser.parseTopics(document));
            html = renderer.renderPosts(forumNodes);
        } else if (!document.select(siteConfig.getNameSelector()).isEmpty()) {
            forumNodes.addAll(parser.parseProfiles(document));
            html = renderer.renderUserProfile(forumNodes);
        } else if (!document.select(siteConfig.getTitleSelector()).isEmpty()) {
            forumNodes.addAll(parser.parseNewPosts(document));
            html = renderer.renderTopicList(forumNodes);
        }
        return html;
    }
}
