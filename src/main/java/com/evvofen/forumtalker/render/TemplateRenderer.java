/*
 * Builds type-eleven HTML pages from encrypted template assets and lists of ForumNode. Each render
 * method loads a page template and an item template, replaces "$name" placeholders with
 * String.replace, and joins the per-item fragments into the page. In most methods a node's id
 * chooses its role: 0 carries pagination, 1 is one list item, and higher ids fill page-level
 * placeholders. Each node's getNames() is read by position, so parsers must supply arrays at least
 * as long as the highest index used here. Every template is read and decrypted again on each
 * loadTemplate call, and nothing is cached.
 */
package com.evvofen.forumtalker.render;

import android.util.Log;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class TemplateRenderer {

    /**
     * Fills the pager template from names[0..5]: page URL, current page, last page, step, previous
     * page and next page. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    private String renderPagination(ForumNode forumNode) {
        String template = loadTemplate("f_p");
        template = template.replace("$urlPage", forumNode.getNames()[0]);
        template = template.replace("$currentPage", forumNode.getNames()[1]);
        template = template.replace("$lastPage", forumNode.getNames()[2]);
        template = template.replace("$step", forumNode.getNames()[3]);
        template = template.replace("$prevPage", forumNode.getNames()[4]);
        template = template.replace("$nextPage", forumNode.getNames()[5]);

        return template;
    }

    /**
     * Reads assets file "ipsic/ft/<name>.ft" through MainActivity's AssetManager and decrypts it
     * as it streams. The result is always a String: if the cipher setup or a read fails, the error
     * is logged and the text read so far is returned, which may be empty. Callers then run replace
     * on that text without checking it.
     */
    private String loadTemplate(String templateName) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String templateFile = "ipsic/ft/" + templateName + ".ft";
            byte[] keyBytes = "CHANGEME".getBytes();
            SecretKeySpec key = new SecretKeySpec(keyBytes, "DES");
            // A bare "DES" transformation takes the provider's default mode and padding, so the
            // asset files must have been encrypted with the same defaults.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            InputStream inputStream = MainActivity.getAssetManager().open(templateFile);
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(cipherInputStream));
            String line;
            // readLine drops line terminators, so every line, the last one included, gets "\n"
            // added back; the result always ends with a newline unless it is empty.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException e) {
            Log.d("MyLogs", "HPB e: " + e.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Id 0 sets the pager and id 1 adds one topic row from six names. Other ids are ignored, and
     * if several id-0 nodes appear, the last one wins.
     */
    String renderActiveTopics(List<ForumNode> forumNodes) {
        String html = loadTemplate("a_t_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String activeTopic = loadTemplate("a_t");
        String pages = "";
        for (ForumNode forumNode : forumNodes) {

            switch (forumNode.getId()) {
                // Removes every "amp;" in the pager HTML, turning "?a=1&amp;b=2" into "?a=1&b=2".
                // Any other literal "amp;" in that HTML is removed too.
                case 0 -> pages = renderPagination(forumNode).replace("amp;", "");
                case 1 -> {
                    String topic = activeTopic.replace("$topicRating", forumNode.getNames()[0]);
                    topic = topic.replace("$topicName", forumNode.getNames()[1]);
                    topic = topic.replace("$topicLink", forumNode.getNames()[2]);
                    topic = topic.replace("$lastPostLink", forumNode.getNames()[3]);
                    topic = topic.replace("$subcategoryName", forumNode.getNames()[4]);
                    topic = topic.replace("$messageTimeWriter", forumNode.getNames()[5]);
                    stringBuilder.append(topic);
                }
            }
        }

        // The pager is put in before the topic rows, so text inside the rows is never scanned for
        // "$pages".
        return html.replace("$pages", pages).replace("$active_topic", stringBuilder.toString());
    }

    /**
     * No id switch here: every node is read as a subscription with names[0..3], so a pagination or
     * page-level node would also be rendered as a row.
     */
    String renderSubscriptions(List<ForumNode> forumNodes) {
        String html = loadTemplate("b_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String subscription = loadTemplate("b");

        for (ForumNode forumNode : forumNodes) {
            String s = subscription.replace("$subscribeName", forumNode.getNames()[0]);
            s = s.replace("$subscribeLink", forumNode.getNames()[1]);
            s = s.replace("$lastMessageLink", forumNode.getNames()[2]);
            s = s.replace("$subscribeId", forumNode.getNames()[3]);

            stringBuilder.append(s);
        }

        return html.replace("$subscribePage", stringBuilder.toString());
    }

    /**
     * Builds a two-level list in which each top-level node is a category and its getChildren() are
     * subcategories. Each child gets its own filled copy of the "s" template, and those copies are
     * joined into the category's "$subcategoryPage".
     */
    String renderCategories(List<ForumNode> forumNodes) {

        String html = loadTemplate("c_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String category = loadTemplate("c");
        String subcategory = loadTemplate("s");

        for (int i = 0; i < forumNodes.size(); i++) {
            ForumNode forumNode = forumNodes.get(i);
            // Numbering comes from list positions: the third child of the second category gets
            // categoryNumber 1 and subcategoryNumber 2, so the ids stay unique only while both are
            // used together.
            String categoryHtml = category.replace("$categoryNumber", String.valueOf(i));
            categoryHtml = categoryHtml.replace("$categoryName", forumNode.getNames()[0]);

            StringBuilder stringBuilderSubcategory = new StringBuilder();

            for (int j = 0; j < forumNode.getChildren().size(); j++) {
                ForumNode child = forumNode.getChildren().get(j);
                String subcategoryHtml = subcategory.replace("$categoryNumber", String.valueOf(i));
                subcategoryHtml = subcategoryHtml.replace("$subcategoryNumber", String.valueOf(j));
                subcategoryHtml = subcategoryHtml.replace("$subgategoryImageLink", child.getNames()[0]);
                subcategoryHtml = subcategoryHtml.replace("$subcategoryName", child.getNames()[1]);
                subcategoryHtml = subcategoryHtml.replace("$subcategoryLink", child.getNames()[2]);
                subcategoryHtml = subcategoryHtml.replace("$timeMessage", child.getNames()[3]);
                subcategoryHtml = subcategoryHtml.replace("$topicName", child.getNames()[4]);
                subcategoryHtml = subcategoryHtml.replace("$lastMessageLink", child.getNames()[5]);
                subcategoryHtml = subcategoryHtml.replace("$writerMessage", child.getNames()[6]);

                stringBuilderSubcategory.append(subcategoryHtml);
            }
            // Each category's children are put in before the category is appended, so every
            // category holds only its own subcategories.
            stringBuilder.append(categoryHtml.replace("$subcategoryPage", stringBuilderSubcategory.toString()));
        }

        return html.replace("$categoryPage", stringBuilder.toString());
    }

    /**
     * Same id scheme as the other list pages. News rows take eight names, and pagination is not
     * stripped of "amp;" here.
     */
    String renderMainNews(List<ForumNode> forumNodes) {
        String html = loadTemplate("m_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String news = loadTemplate("m");
        String pages = "";
        for (ForumNode forumNode : forumNodes) {
            switch (forumNode.getId()) {
                case 0 -> pages = renderPagination(forumNode);
                case 1 -> {
                    String s = news.replace("$subtitleName", forumNode.getNames()[0]);
                    s = s.replace("$subtitleLink", forumNode.getNames()[1]);
                    s = s.replace("$rating", forumNode.getNames()[2]);
                    s = s.replace("$title", forumNode.getNames()[3]);
                    s = s.replace("$newsText", forumNode.getNames()[4]);
                    s = s.replace("$newsCategory", forumNode.getNames()[5]);
                    s = s.replace("$newsDate", forumNode.getNames()[6]);
                    s = s.replace("$newsComments", forumNode.getNames()[7]);

                    stringBuilder.append(s);
                }
            }
        }

        // replace accepts the StringBuilder directly because it is a CharSequence.
        return html.replace("$pages", pages).replace("$mainNews", stringBuilder);
    }

    /**
     * Renders a topic's posts. Ids 2, 3 and 4 change the page template itself, and ids 0 and 1
     * work as on the other list pages. Action links in each post depend on loggedIn, worked out
     * once before the loop.
     */
    String renderMessages(List<ForumNode> forumNodes) {
        String html = loadTemplate("p_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());

        String post = loadTemplate("p");

        String pages = "";
        boolean loggedIn = false;
        // Counts as logged in only with a non-empty cookie and a base URL containing none of the
        // three listed forum path segments. On those forums the post actions and the send form
        // stay hidden even with a cookie.
        if (!CurrentForum.getCookie().isEmpty() && !AppGlobals.getBaseUrl().contains("/forum26/") && !AppGlobals.getBaseUrl().contains("/forum35/") && !AppGlobals.getBaseUrl().contains("/forum23/")) {
            loggedIn = true;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (ForumNode forumNode : forumNodes) {
            switch (forumNode.getId()) {
                case 0 -> pages = renderPagination(forumNode);
                case 1 -> {
                    String s = post.replace("$postId", forumNode.getNames()[0]);
                    s = s.replace("$messageTime", forumNode.getNames()[1]);
                    s = s.replace("$messageRating", forumNode.getNames()[2]);
                    s = s.replace("$messageWriter", forumNode.getNames()[3]);
                    s = s.replace("$userId", forumNode.getNames()[4]);
                    s = s.replace("$writerImageLink", forumNode.getNames()[5]);
                    s = s.replace("$writerDetails", forumNode.getNames()[6]);

                    // Logged out, the display placeholders get "none" and their links become
                    // empty, so all three action controls are hidden.
                    if (!loggedIn) {
                        s = s.replace("$911Post", "none");
                        s = s.replace("$linkComplaint", "");
                        s = s.replace("$quotePost", "none");
                        s = s.replace("$linkQuotePost", "");
                        s = s.replace("$editPost", "none");
                        s = s.replace("$linkEditPost", "");
                    } else {
                        s = s.replace("$911Post", "inline");
                        s = s.replace("$linkComplaint", forumNode.getNames()[7]);
                        s = s.replace("$quotePost", "inline");
                        s = s.replace("$linkQuotePost", forumNode.getNames()[8]);

                        // The edit control appears only when names[9] is non-empty, even for a
                        // logged-in user.
                        if (forumNode.getNames()[9].isEmpty()) {
                            s = s.replace("$editPost", "none");
                            s = s.replace("$linkEditPost", "");
                        } else {
                            s = s.replace("$editPost", "inline");
                            s = s.replace("$linkEditPost", forumNode.getNames()[9]);
                        }
                    }

                    String postImageLink = forumNode.getNames()[10];
                    String postImageSaveShare = "";
                    // The save/share fragment is loaded only for posts with an attached image;
                    // otherwise its placeholder becomes empty.
                    if (!postImageLink.isEmpty()) {
                        postImageSaveShare = loadTemplate("p_s_s").replace("$attachImage", postImageLink);
                    }

                    s = s.replace("$messageImageSaveShare", postImageSaveShare);
                    // The message text goes in after every other placeholder, so post text that
                    // happens to contain "$postId" or similar is not replaced.
                    s = s.replace("$messageText", forumNode.getNames()[11]);

                    stringBuilder.append(s);
                }
                // Without an id-2 node, "$positionOnPage" is cleared to empty in the return
                // statement.
                case 2 -> {
                    html = html.replace("$positionOnPage", forumNode.getNames()[0]);
                }
                // The send-post cell is shown only when logged in and a send link is present. On
                // the hidden branch "$linkSendPost" is not replaced.
                case 3 -> {
                    if (loggedIn && !forumNode.getNames()[0].isEmpty()) {
                        html = html.replace("$isCookies", "table-cell");
                        html = html.replace("$linkSendPost", forumNode.getNames()[0]);
                    } else {
                        html = html.replace("$isCookies", "none");
                    }
                }
                case 4 -> html = html.replace("$topicLink", forumNode.getNames()[0]);
            }
        }

        // Placeholders are filled before the posts are inserted, so post HTML is never scanned for
        // "$positionOnPage" or "$pages".
        return html.replace("$positionOnPage", "").replace("$pages", pages).replace("$messagePage", stringBuilder.toString());
    }

    /**
     * Id 1 adds one private message from six names, and id 2 puts the current page link into the
     * page template. There is no pagination here.
     */
    String renderPrivateMessages(List<ForumNode> forumNodes) {
        String html = loadTemplate("p_m_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String privateMessage = loadTemplate("p_m");
        for (ForumNode forumNode : forumNodes) {
            switch (forumNode.getId()) {
                case 1 -> {
                    String writerAvatarUrl = forumNode.getNames()[0];
                    String writerName = forumNode.getNames()[1];
                    String writerUrl = forumNode.getNames()[2];
                    String time = forumNode.getNames()[3];
                    String recipientName = forumNode.getNames()[4];
                    String messageText = forumNode.getNames()[5];
                    String s = privateMessage.replace("$writerAvatarLink", writerAvatarUrl).replace("$writerName", writerName);
                    s = s.replace("$writerLink", writerUrl);
                    s = s.replace("$messageTime", time);
                    s = s.replace("$recipientName", recipientName);
                    s = s.replace("$messageText", messageText);

                    stringBuilder.append(s);
                }
                // replace fills every occurrence, so later id-2 nodes find no placeholder left and
                // have no effect.
                case 2 -> html = html.replace("$currentLink", forumNode.getNames()[0]);
            }
        }

        return html.replace("$privateMessagePage", stringBuilder);
    }

    /**
     * Id 1 adds one private topic row, and id 2 and id 3 fill page-level links. An id-3 node
     * supplies two links and their two labels in the order link, link, name, name.
     */
    String renderPrivateTopics(List<ForumNode> forumNodes) {
        String html = loadTemplate("p_t_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String privateTopic = loadTemplate("p_t");

        for (ForumNode forumNode : forumNodes) {
            switch (forumNode.getId()) {
                case 1 -> {
                    String s = privateTopic.replace("$topicImageLink", forumNode.getNames()[0]);
                    s = s.replace("$topicName", forumNode.getNames()[1]);
                    s = s.replace("$topicSubText", forumNode.getNames()[2]);
                    s = s.replace("$topicLink", forumNode.getNames()[3]);
                    s = s.replace("$writerName", forumNode.getNames()[4]);
                    s = s.replace("$topicTime", forumNode.getNames()[5]);

                    stringBuilder.append(s);
                }
                case 2 -> html = html.replace("$currentLink", forumNode.getNames()[0]);
                case 3 -> {
                    html = html.replace("$firstLink", forumNode.getNames()[0]);
                    html = html.replace("$secondLink", forumNode.getNames()[1]);
                    html = html.replace("$firstName", forumNode.getNames()[2]);
                    html = html.replace("$secondName", forumNode.getNames()[3]);
                }
            }
        }

        return html.replace("$privateTopicPage", stringBuilder);
    }

    /**
     * Post search results: id 0 gives a pager stripped of "amp;", and id 1 gives one result from
     * five names.
     */
    String renderSearchResults(List<ForumNode> forumNodes) {
        String html = loadTemplate("s_p_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());

        StringBuilder stringBuilder = new StringBuilder();
        String searchPost = loadTemplate("s_p");
        String pages = "";
        for (ForumNode forumNode : forumNodes) {

            switch (forumNode.getId()) {
                case 0 -> pages = renderPagination(forumNode).replace("amp;", "");
                case 1 -> {
                    String s = searchPost.replace("$topicName", forumNode.getNames()[0]);
                    s = s.replace("$topicLink", forumNode.getNames()[1]);
                    s = s.replace("$topicPosition", forumNode.getNames()[2]);
                    s = s.replace("$messageText", forumNode.getNames()[3]);
                    s = s.replace("$messageDetail", forumNode.getNames()[4]);
                    stringBuilder.append(s);
                }
            }
        }
        return html.replace("$pages", pages).replace("$searchMessage", stringBuilder);
    }

    /**
     * Topic list of a forum section: id 1 rows take nine names, and pagination is used as built.
     */
    String renderTopics(List<ForumNode> forumNodes) {
        String html = loadTemplate("t_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());
        StringBuilder stringBuilder = new StringBuilder();
        String topic = loadTemplate("t");
        String pages = "";

        for (ForumNode forumNode : forumNodes) {

            switch (forumNode.getId()) {
                case 0 -> pages = renderPagination(forumNode);
                case 1 -> {
                    String s = topic.replace("$topicImageLink", forumNode.getNames()[0]);
                    s = s.replace("$topicName", forumNode.getNames()[1]);
                    s = s.replace("$topicLink", forumNode.getNames()[2]);
                    s = s.replace("$topicWriter", forumNode.getNames()[3]);
                    s = s.replace("$topicRate", forumNode.getNames()[4]);
                    s = s.replace("$messageTime", forumNode.getNames()[5]);
                    s = s.replace("$messageWriter", forumNode.getNames()[6]);
                    s = s.replace("$unreadMessageLink", forumNode.getNames()[7]);
                    s = s.replace("$topicAnswerCount", forumNode.getNames()[8]);
                    stringBuilder.append(s);
                }
            }

        }

        // "$topic" is replaced after "$pages", so it does not touch "$topic..." text inside the
        // pager. Any longer placeholder beginning with "$topic" left in the base template would be
        // changed by this replace.
        return html.replace("$pages", pages).replace("$topic", stringBuilder.toString());
    }

    /**
     * Uses only the first node and ignores the rest; an empty list throws
     * IndexOutOfBoundsException. Nine names are required.
     */
    String renderUserProfile(List<ForumNode> forumNodes) {
        String html = loadTemplate("u_i");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());

        ForumNode forumNode = forumNodes.get(0);
        String userName = forumNode.getNames()[0];
        String userId = forumNode.getNames()[1];
        String avatarLink = forumNode.getNames()[2];
        String messageCount = forumNode.getNames()[3];
        String userQuality = forumNode.getNames()[4];
        String registration = forumNode.getNames()[5];
        String birthday = forumNode.getNames()[6];
        String placeLive = forumNode.getNames()[7];
        String sex = forumNode.getNames()[8];

        html = html.replace("$userName", userName);
        html = html.replace("$userId", userId);
        html = html.replace("$avatarLink", avatarLink);
        html = html.replace("$messageCount", messageCount);
        html = html.replace("$userQuality", userQuality);
        html = html.replace("$registration", registration);
        html = html.replace("$birthday", birthday);
        html = html.replace("$placeLive", placeLive);
        html = html.replace("$sex", sex);

        return html;
    }

    /**
     * A user's message list: id 0 gives a pager stripped of "amp;", and id 1 rows take nine names,
     * including the message id and a link to its number.
     */
    String renderUserMessages(List<ForumNode> forumNodes) {
        String html = loadTemplate("u_p_b");
        html = html.replace("$textSize", CurrentForum.getTextSize());
        html = html.replace("$theme", CurrentForum.getTheme());

        String userMessage = loadTemplate("u_p");

        String pages = "";
        StringBuilder stringBuilder = new StringBuilder();
        for (ForumNode forumNode : forumNodes) {
            switch (forumNode.getId()) {
                case 0 -> pages = renderPagination(forumNode).replace("amp;", "");
                case 1 -> {
                    String s = userMessage.replace("$messageImageLink", forumNode.getNames()[0]);
                    s = s.replace("$topicName", forumNode.getNames()[1]);
                    s = s.replace("$topicLink", forumNode.getNames()[2]);
                    s = s.replace("$messageTime", forumNode.getNames()[3]);
                    s = s.replace("$postRank", forumNode.getNames()[4]);
                    s = s.replace("$messageText", forumNode.getNames()[5]);
                    s = s.replace("$categoryName", forumNode.getNames()[6]);
                    s = s.replace("$messageId", forumNode.getNames()[7]);
                    s = s.replace("$messageNumberLink", forumNode.getNames()[8]);

                    stringBuilder.append(s);
                }
            }
        }

        // The user-message rows are inserted last, after the pager, so their text is never scanned
        // for "$pages".
        return html.replace("$pages", pages).replace("$userMessage", stringBuilder);
    }
}
