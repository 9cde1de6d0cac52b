/*
 * Supplies the selector and URL settings for one board engine and keeps the storage and parser
 * passed in unchanged.
 */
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
        // Read once at construction, so indexUrl keeps the start URL of whichever forum was
        // current when the profile was built.
        indexUrl = CurrentForum.getStartUrl();
        forumViewSelector = ".maintitle";
        topicPageSelector = ".postcolor";
        subscriptionsPath  = "index.php?act=UserCP&CODE=26&datecut=1000";
        // The comma makes an element with either the class or the id match.
        profilePageSelector = ".pp-name, #profilename";
        searchUrlPart = "act=Search";
        // Rows of topic search results have an eighth cell; post search results have none.
        topicResultsSelector = "td:nth-child(8)";
        attachUrlPart = "act=attach";
    }

}
