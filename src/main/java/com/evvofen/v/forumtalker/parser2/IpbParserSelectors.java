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
        baseUrl = CurrentForum.getBaseUrl();
        titleSelector = ".ipsDataItem_lastPoster";
        postColorSelector = ".cPost";
        profileUrl = "index.php?/followed/&type=forums_topic";
        nameSelector = ".cProfileHeader_name";
        searchQuery = "/search/";
        dateSelector = "#elSearch";
        attachQuery = "attach_id=";
    }
}
