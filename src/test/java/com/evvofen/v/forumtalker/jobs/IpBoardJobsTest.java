package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertFalse;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** The forum jobs on IP.Board 1-2, IP.Board 3 and IPS 4. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class IpBoardJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[][]{{"ipb2", 4}, {"ipb3", 5}, {"ips4", 6}});
    }

    public IpBoardJobsTest(String engine, int type) {
        super(engine, type);
    }

    /**
     * IP.Board 3 and IPS 4 make the result address without asking the forum, so a search without
     * hits opens an empty result page instead of the not_found toast.
     */
    @Override
    @Test
    public void searchesTopicsPostsAndThePage() {
        if (type == 4) {
            super.searchesTopicsPostsAndThePage();
            return;
        }
        open();
        menu(R.id.action_search);
        type(R.id.text_search, "chess");
        click(R.id.theme_result);
        click(R.id.click_search);
        await(() -> page().text().contains("Chess evenings") && !page().text().contains("News and announcements"));
        menu(R.id.action_search);
        click(R.id.message_result);
        click(R.id.click_search);
        await(() -> page().text().contains("A quiet documentary about chess players"));

        menu(R.id.action_search);
        type(R.id.text_search, "zebra");
        click(R.id.theme_result);
        click(R.id.click_search);
        await(() -> AppGlobals.getBaseUrl().contains("zebra") && !page().text().contains("chess"));
        assertFalse(activity.getString(R.string.not_found).equals(toast()));
    }
}
