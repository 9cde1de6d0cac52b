package com.evvofen.v.forumtalker.parser;

import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;

public abstract class PostParser {

    public abstract List<ForumNode> parseIndex(Document doc);

    public abstract List<ForumNode> parseTopicPosts(Document doc);

    public abstract List<ForumNode> parsePostSearchResults(Document doc);

    public abstract List<ForumNode> parseTopicSearchResults(Document doc);

    public abstract List<ForumNode> parseForumView(Document doc);

    public abstract List<ForumNode> parseSubscriptions(Document doc);

    public abstract List<ForumNode> parseProfile(Document doc);

    protected void onParseError(){};

    // Never returns an empty list: adds a blank div when nothing matches
    protected Elements selectElements(Element selectedElement, String selector) {
        Elements elements = selectedElement.select(selector);
        if (elements.isEmpty())
            elements.add(new Element(Tag.valueOf("div"), ""));

        return elements;
    }

    /**
     * selectElements never returns an empty list, so the call below always has at least one
     * element, a blank div when the page has no title.
     */
    protected void applyTitle(Document doc) {
        Elements titleElements = selectElements(doc, "title");
        AppGlobals.setTitle(titleElements.text());
    }

    /**
     * A null url throws at isEmpty(). The defaultUrl argument is used only for an empty url;
     * relative paths take the current forum's base instead.
     */
    protected String resolveUrl(String url, String defaultUrl) {
        if (url.isEmpty()) {
            url = defaultUrl;
        } else if (!url.matches("^(//|http|data:image).*")){
            url = CurrentForum.getBaseUrl() + url;
        } else if (url.startsWith("//")){
            url = "http:" + url;
        }

        return url;
    }

}
