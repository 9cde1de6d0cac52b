package com.evvofen.forumtalker.vbulletin;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class StyleTwoSelectors extends SiteProfile {
    public StyleTwoSelectors(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        baseUrl = CurrentForum.getStartUrl();
        titleSelector = "#below_threadlist";
        postColorSelector = "#posts";
        profileUrl = "subscription.php?";
        nameSelector = "#userinfoblock";
        searchQuery = "search.php?";
        dateSelector = ".threadbit";
        attachQuery = "/attachments/";
    }
}
