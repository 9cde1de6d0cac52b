/*
 * Configures a SiteProfile for this forum. The constructor passes storage and parser upward, and
 * configureSelectors assigns the start URL, page selectors and URL fragments.
 */
package com.evvofen.v.forumtalker.phpbb;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class PhpbbParser extends SiteProfile {

    public PhpbbParser(PageStorage storage, PostParser parser) {
        super(storage, parser);
    }

    @Override
    protected void configureSelectors() {
        indexUrl = CurrentForum.getStartUrl();
        // Matches the topic table that BaseForumParser.parseTopicRows reads. The topic selector is
        // the quick-moderation form its parseTopicPosts reads, and the results selector is the
        // sixth-cell test its topic search uses.
        forumViewSelector = "#bodyarea:has(table.bordercolor:has(tr:has(span[id^=msg_])))";
        topicPageSelector = "#quickModForm";
        subscriptionsPath = "subscriptionPrefix";
        profilePageSelector = "#not_support";
        searchUrlPart = "index.php?action=search2";
        topicResultsSelector = "td:nth-child(6)";
        attachUrlPart = "attach=";
    }
}
