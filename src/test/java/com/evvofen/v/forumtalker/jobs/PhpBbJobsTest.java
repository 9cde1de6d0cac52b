package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertTrue;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PhpBbJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[][]{{"phpbb31", 7}, {"phpbb30", 8}});
    }

    public PhpBbJobsTest(String engine, int type) {
        super(engine, type);
    }

    private void search(String text, int kind) {
        menu(R.id.action_search);
        type(R.id.text_search, text);
        click(kind);
        click(R.id.click_search);
    }

    /** The phpBB client builds the results address itself: a search finding nothing opens the forum's empty results page. */
    @Override
    @Test
    public void searchesTopicsPostsAndThePage() {
        open();
        search("chess", R.id.theme_result);
        await(() -> page().text().contains("Chess evenings"));
        search("chess", R.id.message_result);
        await(() -> page().text().contains("A quiet documentary about chess players"));

        search("zebra", R.id.theme_result);
        await(() -> !page().text().toLowerCase().contains("chess"));
        assertTrue(AppGlobals.getBaseUrl().contains("search.php?keywords=zebra"));

        search("chess", R.id.search_on_page);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
