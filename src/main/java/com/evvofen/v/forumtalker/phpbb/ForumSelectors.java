/*
 * Supplies one forum's page selectors and URL fragments to the shared SiteProfile logic by filling
 * in fields it inherits.
 */
package com.evvofen.v.forumtalker.phpbb;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

/**
 *  Each site define their own selectors/queries.
 */

public class ForumSelectors extends SiteProfile {
    public ForumSelectors(PageStorage store, PostParser postpr) {
        // Storage and parser go straight to SiteProfile; this class keeps no state of its own.
        super(store,postpr);
    }
    
    @Override
    protected void configureSelectors() {
        // The start URL is read from CurrentForum each time this runs, not fixed here.
        indexUrl = CurrentForum.getStartUrl();
        // Values starting with # are CSS id selectors; the one starting with a dot matches a
        // class.
        forumViewSelector = "#topic_icons";
        topicPageSelector = "#forumposts";
        subscriptionsPath = "subscriptionPrefix";
        profilePageSelector = "#basicinfo";
        searchUrlPart = "index.php?action=search2";
        topicResultsSelector = ".double_height";
        attachUrlPart = "attach=";
    }
}
