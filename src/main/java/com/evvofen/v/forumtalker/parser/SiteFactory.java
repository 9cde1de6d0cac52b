/*
 * Builds the per-engine SiteProfile for a forum entry and supplies a table of CSS selectors keyed
 * by the same engine type codes. createSite switches on the entry's numeric type and pairs one
 * PageStorage implementation with one PostParser implementation in a single profile.
 * getEngineSelectors returns one selector string for each of the codes 0 to 11 that createSite
 * accepts. The two methods share no state and agree only through those integer keys, so a new code
 * needs an entry in both to keep them aligned.
 */
package com.evvofen.v.forumtalker.parser;

import android.util.SparseArray;

import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.forumtalker.parser.AttachUrls;
import com.evvofen.forumtalker.parser.ForumClient;
import com.evvofen.v.forumtalker.parser.ipboard.BoardClient;
import com.evvofen.v.forumtalker.parser.ipboard.BoardParser;
import com.evvofen.v.forumtalker.parser2.ForumSelectors;
import com.evvofen.v.forumtalker.parser2.ForumHttpClient;
import com.evvofen.v.forumtalker.parser2.ForumPageParser;
import com.evvofen.v.forumtalker.parser2.ForumParser;
import com.evvofen.v.forumtalker.parser2.IpbParserSelectors;
import com.evvofen.v.forumtalker.parser.ipboard.IpBoardClient;
import com.evvofen.v.forumtalker.parser2.IpBoardProfile;
import com.evvofen.v.forumtalker.phpbb.BaseForumParser;
import com.evvofen.v.forumtalker.parser.phpbb.PhpbbBasicParser;
import com.evvofen.v.forumtalker.parser.phpbb.PhpbbClient;
import com.evvofen.v.forumtalker.phpbb.PhpbbParser;
import com.evvofen.v.forumtalker.parser3.PhpBbParser;
import com.evvofen.v.forumtalker.parser.smf.SmfClient;
import com.evvofen.v.forumtalker.parser3.SmfPageParser;
import com.evvofen.v.forumtalker.parser.smf.SmfProfile;
import com.evvofen.v.forumtalker.parser.vbulletin.StyleHttpClient;
import com.evvofen.forumtalker.vbulletin.StyleOneParser;
import com.evvofen.forumtalker.vbulletin.StyleOneSelectors;
import com.evvofen.forumtalker.vbulletin.StyleTwoSelectors;
import com.evvofen.v.forumtalker.parser.vbulletin.VBulletinHttpClient;
import com.evvofen.v.forumtalker.parser.vbulletin.VBulletinPageParser;
import com.evvofen.forumtalker.vbulletin.VBulletinParser;
import com.evvofen.forumtalker.vbulletin.VBulletinSite;
import com.evvofen.v.forumtalker.parser.xenforo.XenForoClient;
import com.evvofen.v.forumtalker.parser.xenforo.XenForoParser;
import com.evvofen.forumtalker.site.parser.XenForoSelectors;

public class SiteFactory {

    /**
     * Returns null for any type outside 0 to 11, since no default branch assigns profile; each
     * call creates fresh client and parser objects, so no two profiles share an instance.
     */
    public static SiteProfile createSite(ForumItem fi) {

        SiteProfile profile = null;

        switch (fi.getType()) {
            case 0:
                profile = new StyleOneSelectors(new StyleHttpClient(), new StyleOneParser());
                break;
            case 1:
                profile = new StyleTwoSelectors(new StyleHttpClient(), new VBulletinParser());
                break;
            case 2:
                profile = new VBulletinSite(new VBulletinHttpClient(), new VBulletinPageParser());
                break;
            case 3:
                profile = new XenForoSelectors(new XenForoClient(), new XenForoParser());
                break;
            case 4:
                profile = new IpBoardProfile(new IpBoardClient(), new ForumParser());
                break;
            case 5:
                profile =  new ForumSelectors(new BoardClient(), new BoardParser());
                break;
            case 6:
                profile = new IpbParserSelectors(new ForumHttpClient(), new ForumPageParser());
                break;
            case 7:
                profile = new SmfProfile(new SmfClient(), new SmfPageParser());
                break;
            case 8:
                // Types 7 and 8 build the same profile and client classes and differ only in the
                // parser they are given.
                profile = new SmfProfile(new SmfClient(), new PhpBbParser());
                break;
            case 9:
                profile = new PhpbbParser(new PhpbbClient(), new BaseForumParser());
                break;
            case 10:
                // Fully qualified because the simple name ForumSelectors already refers to the
                // class imported from parser2.
                profile = new com.evvofen.v.forumtalker.phpbb.ForumSelectors(new PhpbbClient(), new PhpbbBasicParser());
                break;
            case 11:
                // This profile receives null as its parser, so getParser() on it returns null.
                profile = new AttachUrls(new ForumClient(), null);
        }
        return profile;
    }

    /**
     * Builds a new array on each call; each key equals a createSite type code, for example key 3
     * holds .xenForm and type 3 builds the XenForoSelectors profile.
     */
    public static SparseArray<String> getEngineSelectors() {
        SparseArray<String > array = new SparseArray<>();

        array.put(0, "#vbulletin_css");
        array.put(1, "#vbulletin_html");
        array.put(2, "#vb-page-body");

        array.put(3, ".xenForm");

        array.put(4, "#fo_stat");
        array.put(5, "#ipboard_body");

        array.put(6, "#ipsLayout_body");

        array.put(7, "#phpbb_confirm");
        array.put(8, "#phpbb");
        array.put(9, "#upshrinkHeader");

        array.put(10, "#boardindex_table");

        array.put(11, "#ipsic");

        return array;
    }
}
