/*
 * Builds the HTML for the forum screens by loading encrypted template assets and filling their
 * $-placeholders with text from ForumNode name arrays. Each render method fills a base template
 * with the text size and theme, expands a row template once per node, joins the rows and drops
 * them into one placeholder of the base template. The node id decides which row template a node
 * feeds. Name arrays are read by position, so a node with too few entries throws
 * ArrayIndexOutOfBoundsException. Templates are decrypted again on every call, since nothing is
 * cached.
 */
package com.evvofen.forumtalker.render;

import android.annotation.SuppressLint;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances hold no state; every method works only on its arguments and on CurrentForum.
 */
class HtmlTemplateRenderer {

    /**
     * Fills the shared pagination template from the first six names of an id-0 node, in this
     * order: page URL, current page, last page, step, previous page and next page.
     */
    private String renderPagination(ForumNode node) {
        String pagination = loadTemplate("p");
        pagination = pagination.replace("$urlPage", node.getNames()[0]);
        pagination = pagination.replace("$currentPage", node.getNames()[1]);
        pagination = pagination.replace("$lastPage", node.getNames()[2]);
        pagination = pagination.replace("$step", node.getNames()[3]);
        pagination = pagination.replace("$prevPage", node.getNames()[4]);
        pagination = pagination.replace("$nextPage", node.getNames()[5]);
        return pagination;
    }

    // templates are DES-encrypted assets; on any failure the text read so far is returned
    @SuppressLint("GetInstance")
    private String loadTemplate(String templateName) {
        StringBuilder template = new StringBuilder();
        try {
            // Templates live in the assets as "ft/<name>.ft", where the name is the short code
            // each render method passes, such as "p" for pagination.
            String templateFile = "ft/" + templateName + ".ft";
            SecretKeySpec key = new SecretKeySpec("CHANGEME".getBytes(), "DES");
            // "DES" alone selects the provider's default mode and padding, which the lint
            // suppression above accepts; the key is the fixed literal's bytes, so every template
            // must be encrypted with that same key.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);

            InputStream inputStream = MainActivity.getAssetManager().open(templateFile);
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);

            // The decrypted bytes are read as text in the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(cipherInputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, the last one included, ends with "\n", whatever line endings the
                // decrypted text had.
                template.append(line).append("\n");
            }
            reader.close();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | IOException ignored) {
        }
        // An empty string on failure makes every later replace a no-op, so the render methods
        // still return, only without the template's text.
        return template.toString();
    }

    /**
     * Builds the category screen from a two-level tree: each top node is a category whose name is
     * names[0], and each child is a subforum row filled from eight names in the order of the
     * replacements below.
     */
    String renderCategories(List<ForumNode> categories) {
        String basetpl = loadTemplate("c_b");
        basetpl = basetpl.replace("$textSize", CurrentForum.getTextSize());
        basetpl = basetpl.replace("$theme", CurrentForum.getTheme());
        String categoryTpl = loadTemplate("c");
        String subcategoryTpl = loadTemplate("s");
        StringBuilder categoryResult = new StringBuilder();

        String categoryHtml;
        for (int categoryNumber = 0; categoryNumber < categories.size(); ++categoryNumber) {
            ForumNode category = categories.get(categoryNumber);
            categoryHtml = categoryTpl.replace("$categoryNumber", Integer.toString(categoryNumber));
            categoryHtml = categoryHtml.replace("$categoryName", category.getNames()[0]);
            StringBuilder subcategoryResult = new StringBuilder();

            for (int subcategoryNumber = 0; subcategoryNumber < category.getChildren().size(); ++subcategoryNumber) {
                ForumNode subcategory = category.getChildren().get(subcategoryNumber);
                // Child numbering restarts at 0 in each category, so together with the category
                // index it identifies a row; for example, the third child of the second category
                // gets 1 and 2.
                String subcategoryHtml = subcategoryTpl.replace("$categoryNumber", Integer.toString(categoryNumber));
                subcategoryHtml = subcategoryHtml.replace("$subcategoryNumber", Integer.toString(subcategoryNumber));
                subcategoryHtml = subcategoryHtml.replace("$subgategoryImageLink", subcategory.getNames()[0]);
                subcategoryHtml = subcategoryHtml.replace("$subcategoryName", subcategory.getNames()[1]);
                subcategoryHtml = subcategoryHtml.replace("$subcategoryLink", subcategory.getNames()[2]);
                subcategoryHtml = subcategoryHtml.replace("$topicName", subcategory.getNames()[3]);
                subcategoryHtml = subcategoryHtml.replace("$lastPostLink", subcategory.getNames()[4]);
                subcategoryHtml = subcategoryHtml.replace("$lastPostTime", subcategory.getNames()[5]);
                String lastPostImage = subcategory.getNames()[6];
                // An empty last-post image falls back to the bundled asset icon; only this method
                // does so, while the topic list inserts names[6] as given.
                if (lastPostImage.isEmpty()) {
                    lastPostImage = "file:///android_asset/img/last_post.png";
                }

                subcategoryHtml = subcategoryHtml.replace("$lastPostImageLink", lastPostImage);
                subcategoryHtml = subcategoryHtml.replace("$topicCount", subcategory.getNames()[7]);
                subcategoryResult.append(subcategoryHtml);
            }

            // Child rows are built first and put into their category row, which then joins the
            // page; $categoryPage is filled last, so no later replace runs over inserted forum
            // text.
            categoryHtml = categoryHtml.replace("$subcategoryPage", subcategoryResult.toString());
            categoryResult.append(categoryHtml);
        }

        basetpl = basetpl.replace("$categoryPage", categoryResult.toString());
        return basetpl;
    }

    /**
     * Builds a topic page from nodes told apart by id: 0 is pagination, 1 a post with eight names,
     * 2 the position text, 3 the topic link that reveals the subscribe/reply block, and 4 the
     * reply id; other ids are skipped. With several id-0 or id-2 nodes, the last one wins.
     */
    String renderPosts(List<ForumNode> nodes) {
        String template = loadTemplate("m_b");
        template = template.replace("$engine", CurrentForum.getThemeId());
        template = template.replace("$textSize", CurrentForum.getTextSize());
        template = template.replace("$theme", CurrentForum.getTheme());
        String messagePage = loadTemplate("m");
        StringBuilder stringBuilderMessagePage = new StringBuilder();
        String positionOnPage = "";
        String pages = "";

        for (int index = 0; index < nodes.size(); ++index) {
            String subResult;
            switch (nodes.get(index).getId()) {
                case 0:
                    pages = renderPagination(nodes.get(index)); break;
                case 1:
                    subResult = messagePage.replace("$postId", nodes.get(index).getNames()[0]);
                    subResult = subResult.replace("$postNumber", nodes.get(index).getNames()[1]);
                    subResult = subResult.replace("$postTime", nodes.get(index).getNames()[2]);
                    subResult = subResult.replace("$postWriter", nodes.get(index).getNames()[3]);
                    subResult = subResult.replace("$writerInfoLink", nodes.get(index).getNames()[4]);
                    subResult = subResult.replace("$writerAvatarLink", nodes.get(index).getNames()[5]);
                    subResult = subResult.replace("$writerJoinDate", nodes.get(index).getNames()[6]);
                    subResult = subResult.replace("$postText", nodes.get(index).getNames()[7]);
                    stringBuilderMessagePage.append(subResult);
                    break;
                case 2:
                    positionOnPage = nodes.get(index).getNames()[0];
                    break;
                case 3:
                    // String.replace changes every occurrence, so the "none" pass after the loop
                    // only touches what is left; the block therefore shows as a table only when an
                    // id-3 node exists and is hidden otherwise.
                    template = template.replace("$isShowingSubscribeReply", "table");
                    template = template.replace("$topicLink", nodes.get(index).getNames()[0]);
                    break;
                case 4:
                    template = template.replace("$replyId", nodes.get(index).getNames()[0]);
                    break;
                default:
                    break;
            }
        }

        template = template.replace("$isShowingSubscribeReply", "none");
        template = template.replace("$positionOnPage", positionOnPage);
        template = template.replace("$pages", pages);
        // Posts are inserted last, so their text is never scanned by another placeholder replace;
        // a post containing "$pages" stays as written.
        template = template.replace("$messagePage", stringBuilderMessagePage.toString());
        return template;
    }

    /**
     * Builds the search page: id 0 gives pagination and id 1 a hit with six names (time, subforum,
     * topic, link, writer, text); other ids fall through unused.
     */
    String renderSearchResults(List<ForumNode> nodes) {
        String basetpl = loadTemplate("s_p_b");
        basetpl = basetpl.replace("$textSize", CurrentForum.getTextSize());
        basetpl = basetpl.replace("$theme", CurrentForum.getTheme());
        String searchMessagePage = loadTemplate("s_p");
        StringBuilder stringBuilderSearchResult = new StringBuilder();
        String pages = "";

        for (int index = 0; index < nodes.size(); ++index) {
            switch (nodes.get(index).getId()) {
                case 0:
                    pages = renderPagination(nodes.get(index)); break;
                case 1:
                    String template = searchMessagePage;
                    template = template.replace("$postTime", nodes.get(index).getNames()[0]);
                    template = template.replace("$subcategoryName", nodes.get(index).getNames()[1]);
                    template = template.replace("$topicName", nodes.get(index).getNames()[2]);
                    template = template.replace("$postLink", nodes.get(index).getNames()[3]);
                    template = template.replace("$postWriter", nodes.get(index).getNames()[4]);
                    template = template.replace("$postText", nodes.get(index).getNames()[5]);
                    stringBuilderSearchResult.append(template);
                    break;
            }
        }

        basetpl = basetpl.replace("$pages", pages);
        // Hits are inserted last, for the same reason as the posts of a topic page: no later
        // replace touches their text.
        basetpl = basetpl.replace("$searchMessagePage", stringBuilderSearchResult.toString());
        return basetpl;
    }

    /**
     * Builds a topic list that mixes subforum rows (id 1, eight names, the same row template as
     * the category screen) and topic rows (id 2, nine names). Each kind is gathered in its own
     * builder, so the two are placed independently of node order.
     */
    String renderTopicList(List<ForumNode> nodes) {
        String basetpl = loadTemplate("t_b");
        basetpl = basetpl.replace("$textSize", CurrentForum.getTextSize());
        basetpl = basetpl.replace("$theme", CurrentForum.getTheme());
        String subcategoryTpl = loadTemplate("s");
        String topicTpl = loadTemplate("t");
        StringBuilder topicResult = new StringBuilder();
        StringBuilder subcategoryResult = new StringBuilder();
        String pages = "";

        for (ForumNode node : nodes) {
            String row;
            switch (node.getId()) {
                case 0:
                    pages = renderPagination(node); break;
                case 1:
                    row = subcategoryTpl;
                    row = row.replace("$subgategoryImageLink", node.getNames()[0]);
                    row = row.replace("$subcategoryName", node.getNames()[1]);
                    row = row.replace("$subcategoryLink", node.getNames()[2]);
                    row = row.replace("$topicName", node.getNames()[3]);
                    row = row.replace("$lastPostLink", node.getNames()[4]);
                    row = row.replace("$lastPostTime", node.getNames()[5]);
                    row = row.replace("$lastPostImageLink", node.getNames()[6]);
                    row = row.replace("$topicCount", node.getNames()[7]);
                    subcategoryResult.append(row);
                    break;
                case 2:
                    row = topicTpl;
                    row = row.replace("$topicImageLink", node.getNames()[0]);
                    row = row.replace("$unreadPostLink", node.getNames()[1]);
                    row = row.replace("$topicName", node.getNames()[2]);
                    row = row.replace("$topicLink", node.getNames()[3]);
                    row = row.replace("$topicWriter", node.getNames()[4]);
                    row = row.replace("$postCount", node.getNames()[5]);
                    row = row.replace("$lastPostTimeWriter", node.getNames()[6]);
                    row = row.replace("$lastPostLink", node.getNames()[7]);
                    row = row.replace("$lastPostImageLink", node.getNames()[8]);
                    topicResult.append(row);
                    break;
            }
        }

        basetpl = basetpl.replace("$pages", pages);
        // Both branches remove the placeholder, since an empty builder gives "", so a list without
        // subforums or topics renders without leftover placeholder text.
        if (subcategoryResult.length() > 0) {
            basetpl = basetpl.replace("$subcategory", subcategoryResult.toString());
        } else {
            basetpl = basetpl.replace("$subcategory", "");
        }

        if (topicResult.length() > 0) {
            basetpl = basetpl.replace("$topic", topicResult.toString());
        } else {
            basetpl = basetpl.replace("$topic", "");
        }

        return basetpl;
    }

    /**
     * Every node is taken as a bookmark, with no id check; its eight names fill one row in the
     * order below, and an empty list leaves the bookmark area empty.
     */
    String renderBookmarks(List<ForumNode> nodes) {
        String bookmarks = loadTemplate("b_b");
        bookmarks = bookmarks.replace("$textSize", CurrentForum.getTextSize());
        bookmarks = bookmarks.replace("$theme", CurrentForum.getTheme());
        String bookmarkPage = loadTemplate("b");
        StringBuilder stringBuilderBookmarkPage = new StringBuilder();
        Iterator<ForumNode> nodeIterator = nodes.iterator();

        while (nodeIterator.hasNext()) {
            ForumNode bookmark = nodeIterator.next();
            String template = bookmarkPage;
            template = template.replace("$topicImageLink", bookmark.getNames()[0]);
            template = template.replace("$unreadPostLink", bookmark.getNames()[1]);
            template = template.replace("$topicName", bookmark.getNames()[2]);
            template = template.replace("$topicLink", bookmark.getNames()[3]);
            template = template.replace("$topicWriter", bookmark.getNames()[4]);
            template = template.replace("$lastPostTimeWriter", bookmark.getNames()[5]);
            template = template.replace("$lastPostLink", bookmark.getNames()[6]);
            template = template.replace("$lastPostImageLink", bookmark.getNames()[7]);
            stringBuilderBookmarkPage.append(template);
        }

        if (stringBuilderBookmarkPage.length() > 0) {
            bookmarks = bookmarks.replace("$bookmarksPage", stringBuilderBookmarkPage.toString());
        } else {
            bookmarks = bookmarks.replace("$bookmarksPage", "");
        }

        return bookmarks;
    }

    /**
     * Only the first node is read, its seven names filling the profile template; an empty list
     * throws IndexOutOfBoundsException from get(0).
     */
    String renderUserProfile(List<ForumNode> nodes) {
        String userInfo = loadTemplate("u_i");
        userInfo = userInfo.replace("$textSize", CurrentForum.getTextSize());
        userInfo = userInfo.replace("$theme", CurrentForum.getTheme());
        userInfo = userInfo.replace("$userName", nodes.get(0).getNames()[0]);
        userInfo = userInfo.replace("$avatarLink", nodes.get(0).getNames()[1]);
        userInfo = userInfo.replace("$userMessagesText", nodes.get(0).getNames()[2]);
        userInfo = userInfo.replace("$userMessagesLink", nodes.get(0).getNames()[3]);
        userInfo = userInfo.replace("$userTopicsText", nodes.get(0).getNames()[4]);
        userInfo = userInfo.replace("$userTopicsLink", nodes.get(0).getNames()[5]);
        userInfo = userInfo.replace("$userDetails", nodes.get(0).getNames()[6]);
        return userInfo;
    }
}
