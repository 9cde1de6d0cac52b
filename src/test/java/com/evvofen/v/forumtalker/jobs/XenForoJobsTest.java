/*
 * Runs the inherited ForumJobs tests for the single engine "xf" as type 3, and adds one test. That
 * test logs in, opens a topic through a link to its first post, sends a reply from that page, and
 * waits for the reply to show.
 */
package com.evvofen.v.forumtalker.jobs;

import com.evvofen.v.forumtalker.R;

import java.util.Arrays;
import java.util.List;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import forumserver.Forum;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class XenForoJobsTest extends ForumJobs {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> engines() {
        return Arrays.asList(new Object[][]{{"xf", 3}});
    }

    public XenForoJobsTest(String engine, int type) {
        super(engine, type);
    }

    /** A topic opened by a link to one of its posts (".../#post-N") takes a reply too. */
    @Test
    public void repliesToATopicOpenedAtAPost() throws Exception {
        open();
        logIn("alice", "secret");
        follow(link(section(2), "News and announcements"));
        // Takes the topic from the test server's own data to learn its first post's id; get()
        // throws if no topic is titled "Forum rules".
        Forum.Topic rules = server.forum.topics.values().stream().filter(t -> t.title.equals("Forum rules")).findFirst().get();
        // Appends the post fragment to the topic's link, so the page is opened at that post rather
        // than at the topic's top.
        Document topic = follow(link(page(), "Forum rules") + "#post-" + rules.posts.get(0).id);
        bridge("sendPost", bridgeArg(topic, "sendPost"));
        type(R.id.post_dialog_text, "A reply at a post");
        click(R.id.post_dialog_send);
        // Polls until the page text holds the reply, not checking once right after the click.
        await(() -> page().text().contains("A reply at a post"));
    }
}
