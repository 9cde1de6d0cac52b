/*
 * Runs every ForumJobs test once for each engine row, with the row's type passed to ForumJobs'
 * constructor, and replaces two of them. For type 10 the browsing test hands off to the inherited
 * one. For type 9 it walks index, forum, topic, then the next page through the changePage bridge
 * call. It checks that a post's writer carries no link, then goes Back twice and leaves to the
 * forum list. searchAsksTheForum answers false for both engines.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvofen.v.forumtalker.R;

import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The forum jobs on SMF 1 (type 9) and SMF 2 (type 10), where their route differs from ForumJobs'. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SmfJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        // Each row is the name put in the test's display name through {0}, then the forum type.
        return Arrays.asList(new Object[][]{{"smf1", 9}, {"smf2", 10}});
    }

    public SmfJobsTest(String engine, int type) {
        super(engine, type);
    }

    /** SMF 1's parser reads no profile: a post's writer links nowhere; Back walks the rest. */
    @Override
    @Test
    public void browsesAndGoesBack() throws Exception {
        // Type 10 (SMF 2) keeps the inherited route unchanged; only type 9 takes the route below.
        if (type == 10) {
            super.browsesAndGoesBack();
            return;
        }
        Document index = open();
        Document forumView = follow(link(index, "News and announcements"));
        Document topic = follow(link(forumView, "Welcome to the forum"));
        assertTrue(topic.text().contains("Introduce yourselves"));
        // The greedy regex keeps the text between the last two single quotes, so onclick
        // "changePage('/t/2/')" gives "/t/2/". The selector takes the first changePage caller
        // whose text holds », which is the next-page arrow.
        String next = topic.selectFirst("[onclick*=changePage]:contains(»)").attr("onclick").replaceAll(".*'(.*)'.*", "$1");
        Document second = bridgePage("changePage", next);
        assertTrue(second.text().contains("Hello number 6"));
        // attr gives "" when href is absent, so this passes when bob's name is a link with no
        // target or has no address at all.
        assertEquals("", second.selectFirst("a:contains(bob)").attr("href"));

        // The first Back lands on the forum view, which lists the sibling topic "Forum rules"; the
        // second lands on the index.
        assertTrue(back().text().contains("Forum rules"));
        assertTrue(back().text().contains("News and announcements"));
        // Back on the index leaves the forum; the list view appearing shows the app went to its
        // forum list.
        activity.onBackPressed();
        await(() -> view(R.id.listView) != null);
    }

    /** The SMF client makes the results address itself. */
    @Override
    protected boolean searchAsksTheForum() {
        return false;
    }
}
