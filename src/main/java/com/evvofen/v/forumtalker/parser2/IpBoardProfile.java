package com.evvofen.v.forumtalker.parser2;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class IpBoardProfile extends SiteProfile {


    public IpBoardProfile(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        // Runs during the base constructor, so the start URL is read once at construction. Later
        // changes to the current forum do not update this profile.
        baseUrl = CurrentForum.getStartUrl();
        titleSelector = ".maintitle";
        postColorSelector = ".postcolor";
        profileUrl  = "index.php?act=UserCP&CODE=26&datecut=1000";
        nameSelector = ".pp-name, #profilename";
        searchQuery = "act=Search";
        // Takes the date from the eighth cell of a row.
        dateSelector = "td:nth-child(8)";
        attachQuery = "act=attach";
    }

}
