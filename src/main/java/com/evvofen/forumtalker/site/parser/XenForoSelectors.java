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
        baseUrl = CurrentForum.getStartUrl();
        titleSelector = ".forum_view, .forumNodeInfo";
        postColorSelector = ".message";
        profileUrl = "watched/threads/all";
        nameSelector = ".profilePage";
        searchQuery = "/search/";
        dateSelector = ".thread";
        attachQuery = "/attachments/";
    }
}
