package com.evvofen.forumtalker.vbulletin;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class StyleOneSelectors extends SiteProfile {
    public StyleOneSelectors(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        baseUrl = CurrentForum.getStartUrl();
        titleSelector = ".thead";
        postColorSelector = "#posts";
        profileUrl = "subscription.php?";
        nameSelector = "#main_userinfo";
        searchQuery = "search.php?";
        dateSelector = "[id^=thread_title_]";
        attachQuery = "attachment.php";
    }
}
