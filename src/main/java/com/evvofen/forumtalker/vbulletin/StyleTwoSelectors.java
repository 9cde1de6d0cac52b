/*
 * Fills the fields SiteProfile declares for a second page style. It shares the start URL, "#posts"
 * and the search and subscription paths with StyleOneSelectors, but uses "#below_threadlist",
 * "#userinfoblock", ".threadbit" and the "/attachments/" path segment.
 */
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
        indexUrl = CurrentForum.getStartUrl();
        forumViewSelector = "#below_threadlist";
        topicPageSelector = "#posts";
        subscriptionsPath = "subscription.php?";
        profilePageSelector = "#userinfoblock";
        searchUrlPart = "search.php?";
        topicResultsSelector = ".threadbit";
        attachUrlPart = "/attachments/";
    }
}
