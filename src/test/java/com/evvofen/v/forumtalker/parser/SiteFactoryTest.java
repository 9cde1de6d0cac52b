/*
 * Checks SiteFactory.createSite against a table of expected classes for forum types 0 to 11. For
 * each type it compares the classes of the built profile, its storage and its parser, and for
 * types 0 to 10 it also checks the index URL. One ForumItem with a fixed address is made current
 * once; after that, only its type changes between passes. Type 3 here is the XenForo row, the same
 * number XenForoJobsTest runs as "xf".
 */
package com.evvofen.v.forumtalker.parser;

import static org.junit.Assert.assertEquals;

import com.evvofen.forumtalker.parser.AttachUrls;
import com.evvofen.forumtalker.parser.ForumClient;
import com.evvofen.forumtalker.site.parser.XenForoSelectors;
import com.evvofen.forumtalker.vbulletin.StyleOneParser;
import com.evvofen.forumtalker.vbulletin.StyleOneSelectors;
import com.evvofen.forumtalker.vbulletin.StyleTwoSelectors;
import com.evvofen.forumtalker.vbulletin.VBulletinParser;
import com.evvofen.forumtalker.vbulletin.VBulletinSite;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.parser.ipboard.BoardClient;
import com.evvofen.v.forumtalker.parser.ipboard.BoardParser;
import com.evvofen.v.forumtalker.parser.ipboard.IpBoardClient;
import com.evvofen.v.forumtalker.parser.phpbb.PhpbbBasicParser;
import com.evvofen.v.forumtalker.parser.phpbb.PhpbbClient;
import com.evvofen.v.forumtalker.parser.smf.SmfClient;
import com.evvofen.v.forumtalker.parser.smf.SmfProfile;
import com.evvofen.v.forumtalker.parser.vbulletin.StyleHttpClient;
import com.evvofen.v.forumtalker.parser.vbulletin.VBulletinHttpClient;
import com.evvofen.v.forumtalker.parser.vbulletin.VBulletinPageParser;
import com.evvofen.v.forumtalker.parser.xenforo.XenForoClient;
import com.evvofen.v.forumtalker.parser.xenforo.XenForoParser;
import com.evvofen.v.forumtalker.parser2.ForumHttpClient;
import com.evvofen.v.forumtalker.parser2.ForumParser;
import com.evvofen.v.forumtalker.parser2.IpBoardProfile;
import com.evvofen.v.forumtalker.parser2.IpbParserSelectors;
import com.evvofen.v.forumtalker.parser3.PhpBbParser;
import com.evvofen.v.forumtalker.parser3.SmfPageParser;
import com.evvofen.v.forumtalker.phpbb.BaseForumParser;
import com.evvofen.v.forumtalker.phpbb.PhpbbParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteFactoryTest {

    @Test
    public void buildsEachTypeWithItsClientAndParser() {
        // The row index is the type number, so row 0 is type 0 and row 11 is type 11. The columns
        // are profile, storage and parser class. Types 7 and 8 both expect SmfProfile and
        // SmfClient and differ only in parser. The null in the last row means type 11 builds no
        // parser.
        Class<?>[][] expected = {
                {StyleOneSelectors.class, StyleHttpClient.class, StyleOneParser.class},
                {StyleTwoSelectors.class, StyleHttpClient.class, VBulletinParser.class},
                {VBulletinSite.class, VBulletinHttpClient.class, VBulletinPageParser.class},
                {XenForoSelectors.class, XenForoClient.class, XenForoParser.class},
                {IpBoardProfile.class, IpBoardClient.class, ForumParser.class},
                {com.evvofen.v.forumtalker.parser2.ForumSelectors.class, BoardClient.class, BoardParser.class},
                {IpbParserSelectors.class, ForumHttpClient.class, com.evvofen.v.forumtalker.parser2.ForumPageParser.class},
                {SmfProfile.class, SmfClient.class, SmfPageParser.class},
                {SmfProfile.class, SmfClient.class, PhpBbParser.class},
                {PhpbbParser.class, PhpbbClient.class, BaseForumParser.class},
                {com.evvofen.v.forumtalker.phpbb.ForumSelectors.class, PhpbbClient.class, PhpbbBasicParser.class},
                {AttachUrls.class, ForumClient.class, null},
        };
        // Start and base URL get the same address, the one the index URL check below expects.
        ForumItem item = new ForumItem();
        item.setStartUrl("http://host/forum/");
        item.setBaseUrl("http://host/forum/");
        // Done once, before the first createSite call; each later pass only changes the item's
        // type.
        CurrentForum.setItem(item);
        for (int type = 0; type < expected.length; type++) {
            item.setType(type);
            SiteProfile profile = SiteFactory.createSite(item);
            // Prefix for every assertion message, so a failure names its type, such as "type 4".
            String at = "type " + type;
            assertEquals(at, expected[type][0], profile.getClass());
            assertEquals(at, expected[type][1], profile.getStorage().getClass());
            // A null parser is compared as null, so row 11 passes without calling getClass on
            // null.
            assertEquals(at, expected[type][2], profile.getParser() == null ? null : profile.getParser().getClass());
            // Type 11, the row with no parser, is left out of the index URL check.
            if (type < 11) {
                assertEquals(at, "http://host/forum/", profile.getIndexUrl());
            }
        }
    }
}
