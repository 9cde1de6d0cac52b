/*
 * Fills the fields SiteProfile declares with this style's values: the start URL from CurrentForum,
 * ".thead" as forumViewSelector, "#posts" for topic pages, "#main_userinfo" for profiles,
 * thread-title links for topic results and "attachment.php" as the attachment URL part.
 */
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
        indexUrl = CurrentForum.getStartUrl();
        forumViewSelector = ".thead";
        topicPageSelector = "#posts";
        subscriptionsPath = "subscription.php?";
        profilePageSelector = "#main_userinfo";
        searchUrlPart = "search.php?";
        topicResultsSelector = "[id^=thread_title_]";
        attachUrlPart = "attachment.php";
    }
}
