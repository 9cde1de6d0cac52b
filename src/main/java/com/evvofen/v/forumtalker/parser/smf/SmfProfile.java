package com.evvofen.v.forumtalker.parser.smf;

import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;
import com.evvofen.v.forumtalker.model.CurrentForum;

public class SmfProfile extends SiteProfile {
    public SmfProfile(PageStorage pageStorage, PostParser postParser) {
        super(pageStorage, postParser);
    }

    @Override
    protected void configureSelectors() {
        // The base URL is read from CurrentForum when selectors are configured, not fixed here.
        baseUrl = CurrentForum.getStartUrl();
        // The comma makes this a selector group, so elements with either class match.
        titleSelector = ".section-viewforum, .notouch";
        postColorSelector = ".postprofile";
        profileUrl = "ucp.php?i=main&mode=bookmarks";
        nameSelector = ".profile-details";
        searchQuery = "search.php?keywords";
        dateSelector = ".topics";
        attachQuery = "download/file.php";
    }
}
