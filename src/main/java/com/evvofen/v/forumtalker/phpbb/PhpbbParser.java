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
        config = CurrentForum.getStartUrl();
        postSelector = "#bodyarea:has(table.bordercolor:has(tr:has(span[id^=msg_])))";
        quickModSelector = "#quickModForm";
        subscriptionPrefix = "subscriptionPrefix";
        notSupportSelector = "#not_support";
        searchUrl = "index.php?action=search2";
        columnSelector = "td:nth-child(6)";
        attachParam = "attach=";
    }
}
