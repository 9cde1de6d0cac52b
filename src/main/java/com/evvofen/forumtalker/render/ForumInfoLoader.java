/*
 * Fills a ForumItem with settings derived from its start URL: the base URL, the final URL after
 * redirects, the page charset and a forum type. One known host is set up from fixed values without
 * any request. Any other site is fetched once, and its type is picked by engine-specific
 * selectors.
 */
package com.evvofen.forumtalker.render;

import android.util.SparseArray;

import java.io.IOException;

import org.jsoup.nodes.Document;

import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.parser.SiteFactory;

public class ForumInfoLoader {

    public static void loadForumInfo(ForumItem item) throws IOException {
        String url = item.getStartUrl();
        if (url.contains("yaplakal.")) {
            url = "https://www.yaplakal.com/forum/";
            item.setStartUrl(url);
            item.setBaseUrl("https://www.yaplakal.com/");
            item.setType(11);
            return;
        }

        SparseArray<String> hintSelectors = SiteFactory.getEngineSelectors();

        Document doc = DocumentFetcher.fetchDocument(url);

        String baseUrl = doc.baseUri().replaceAll("\\w+\\.php.*$", "");
        if (!baseUrl.endsWith("/")) {
            baseUrl += '/';
        }

        url = doc.location();
        item.setStartUrl(url);
        item.setBaseUrl(baseUrl);
        item.setCharset(doc.charset().displayName());
        // the first selector found on the page decides the forum type
        item.setType(-1);
        // SparseArray keeps its keys in ascending order, so with several matches the lowest type
        // number wins; with no match the type stays -1.
        for (int index = 0; index < hintSelectors.size(); index++) {
            if (!doc.select(hintSelectors.valueAt(index)).isEmpty()) {
                item.setType(hintSelectors.keyAt(index));
                break;
            }
        }
    }
}
