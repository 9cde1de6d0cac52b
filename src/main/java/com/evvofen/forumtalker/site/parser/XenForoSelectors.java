/*
 * Fills the inherited SiteProfile fields with XenForo CSS selectors and URL fragments; the
 * constructor only passes the page storage and post parser to the base class.
 */
package com.evvofen.forumtalker.site.parser;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

/**
 * Настройки селекторов для XenForo
 */

public class XenForoSelectors extends SiteProfile {

    public XenForoSelectors(PageStorage pageStorage, PostParser postParser) {
        super(pageStorage, postParser);
    }

    @Override
    protected void configureSelectors(){
        // The start URL is read from CurrentForum each time this method runs.
        indexUrl = CurrentForum.getStartUrl();
        // The comma groups the selectors, so an element with either class matches.
        forumViewSelector = ".forum_view, .forumNodeInfo";
        topicPageSelector = ".message";
        subscriptionsPath = "watched/threads/all";
        profilePageSelector = ".profilePage";
        searchUrlPart = "/search/";
        topicResultsSelector = ".thread";
        attachUrlPart = "/attachments/";
    }
}
