/*
 * Supplies the IPB forum's CSS selectors and URL fragments to the shared SiteProfile, which
 * receives the page storage and post parser unchanged from this constructor.
 */
package com.evvofen.v.forumtalker.parser2;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

/** SiteProfile for IPB forum
 */

public class IpbParserSelectors extends SiteProfile {

    public IpbParserSelectors(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        // The base URL is copied when this method runs, so later changes to CurrentForum do not
        // reach indexUrl until it runs again.
        indexUrl = CurrentForum.getBaseUrl();
        forumViewSelector = ".ipsDataItem_lastPoster";
        topicPageSelector = ".cPost";
        subscriptionsPath = "index.php?/followed/&type=forums_topic";
        profilePageSelector = ".cProfileHeader_name";
        searchUrlPart = "/search/";
        topicResultsSelector = "#elSearch";
        attachUrlPart = "attach_id=";
    }
}
