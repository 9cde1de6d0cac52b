/*
 * Supplies the forum-specific values SiteProfile uses: CSS selectors for forum, topic, profile and
 * topic-result pages, plus URL fragments for bookmarks, search and attachments.
 */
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
        // The index URL is read from CurrentForum when selectors are configured, not fixed here.
        indexUrl = CurrentForum.getStartUrl();
        // The comma makes this a selector group, so elements with either class match.
        forumViewSelector = ".section-viewforum, .notouch";
        topicPageSelector = ".postprofile";
        // Unlike the selectors, this value and the two URL parts below are plain URL fragments.
        subscriptionsPath = "ucp.php?i=main&mode=bookmarks";
        profilePageSelector = ".profile-details";
        searchUrlPart = "search.php?keywords";
        topicResultsSelector = ".topics";
        attachUrlPart = "download/file.php";
    }
}
