package com.evvofen.v.forumtalker.phpbb;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class PhpbbParser extends SiteProfile {

    public PhpbbParser(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        baseUrl = CurrentForum.getStartUrl();
        titleSelector = "#bodyarea:has(table.bordercolor:has(tr:has(span[id^=msg_])))";
        postColorSelector = "#quickModForm";
        profileUrl = "subscriptionPrefix";
        nameSelector = "#not_support";
        searchQuery = "index.php?action=search2";
        dateSelector = "td:nth-child(6)";
        attachQuery = "attach=";
    }
}
