package com.evvofen.forumtalker.parser;

import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

/**
 * Only the profile and attachment paths are set; other selectors stay as SiteProfile leaves them.
 */
public class AttachUrls extends SiteProfile {
    public AttachUrls(PageStorage pageStorage, PostParser postParser) {
        super(pageStorage, postParser);
    }

    @Override
    protected void configureSelectors() {
        profileUrl = "index.php?";
        attachQuery = "act=attach";
    }
}
