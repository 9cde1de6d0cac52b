package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;

import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class VBulletinJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[][]{{"vb3", 0}, {"vb4", 1}, {"vb5", 2}});
    }

    public VBulletinJobsTest(String engine, int type) {
        super(engine, type);
    }

    /**
     * Searches as ForumJobs does, each result awaited as a new page; vBulletin 5's search is only
     * the address of the forum's search page, so there a search without a hit opens that page with
     * no topic instead of giving a toast.
     */
    @Test
    @Override
    public void searchesTopicsPostsAndThePage() {
        open();
        assertTrue(search("chess", R.id.theme_result).text().contains("Chess evenings"));
        assertTrue(search("chess", R.id.message_result).text().contains("A quiet documentary about chess players"));
        if (type == 2) {
            assertFalse(search("zebra", R.id.theme_result).text().contains("Chess evenings"));
            assertTrue(AppGlobals.getBaseUrl().contains("zebra"));
        } else {
            menu(R.id.action_search);
            type(R.id.text_search, "zebra");
            click(R.id.theme_result);
            click(R.id.click_search);
            awaitToast(R.string.not_found);
        }

        menu(R.id.action_search);
        type(R.id.text_search, "chess");
        click(R.id.search_on_page);
        click(R.id.click_search);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private Document search(String text, int kind) {
        ShadowWebView.LoadDataWithBaseURL before = shadowOf(webView()).getLastLoadDataWithBaseURL();
        menu(R.id.action_search);
        type(R.id.text_search, text);
        click(kind);
        click(R.id.click_search);
        return awaitPage(before);
    }
}
