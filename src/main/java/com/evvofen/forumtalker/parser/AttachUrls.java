package com.evvofen.forumtalker.parser;

import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

/**
 * Only the subscriptions path and the attachment URL part are set; the other fields stay null.
 */
public class AttachUrls extends SiteProfile {
    public AttachUrls(PageStorage pageStorage, PostParser postParser) {
        super(pageStorage, postParser);
    }

    @Override
    protected void configureSelectors() {
        subscriptionsPath = "index.php?";
        attachUrlPart = "act=attach";
    }
}
