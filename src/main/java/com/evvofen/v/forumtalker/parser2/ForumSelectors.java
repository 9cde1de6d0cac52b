/*
 * Fills the inherited profile fields with this forum's CSS selectors and URL fragments, used by
 * the storage and parser passed through to the base class.
 */
package com.evvofen.v.forumtalker.parser2;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class ForumSelectors extends SiteProfile {
    public ForumSelectors(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        // The start URL is read from CurrentForum each time this method runs.
        indexUrl = CurrentForum.getStartUrl();
        // The comma makes this a CSS selector list, so elements with either class match.
        forumViewSelector = ".maintitle, .title";
        topicPageSelector = ".post_body";
        subscriptionsPath = "index.php?app=core&module=search&do=followed";
        profilePageSelector = ".photo_holder";
        searchUrlPart = "module=search&do=";
        topicResultsSelector = ".topic_list";
        attachUrlPart = "attach_id=";
    }
}
