/*
 * Gathers the attachment image URLs of a paginated topic in batches, keeping the paging position
 * inside the passed SearchResult so that each call resumes where the last one stopped. The first
 * call reads the page-jump link to fix the first and last page offsets. Each call then fetches
 * pages at successive offsets until about 20 images are held or the last offset is passed, appends
 * them and stores the next offset.
 */
package com.evvofen.forumtalker.render;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.evvofen.v.forumtalker.model.SearchResult;
import com.evvofen.forumtalker.parser.ForumClient;

public class AttachmentLoader {

    public static SearchResult loadNextBatch(SearchResult attach)
            throws IOException {
        ArrayList<String> result = new ArrayList<>();

        // A null last page marks a fresh result; without a page-jump link both offsets stay 0 and
        // a single page at offset 0 is fetched.
        if (attach.getLastPage() == null) {
            Document doc = ForumClient.fetchPage(attach.getUrl());
            int start = 0;
            int end = 0;

            Elements multiPage = doc.select("a[onclick*=multi_page_jump]");
            if (!multiPage.isEmpty()) {
                // The onclick text is split on commas: field 1 is the first offset, field 2 minus
                // one the last, and field 3 the step used in the loop below.
                String[] pageLimits = multiPage.attr("onclick").split(",");
                start = Integer.parseInt(pageLimits[1]);
                end = Integer.parseInt(pageLimits[2]) - 1;
            }

            attach.setPage(start);
            attach.setLastPage(end);
        }

        // topic pages advance by the page jump's posts per page; stop once 20 images are collected
        int page;
        // Whole pages are added at once, so a batch can pass 20; for example, pages with 12 and
        // then 10 images give 22 before the loop stops.
        for (page = attach.getPage(); page <= attach.getLastPage() && result.size() < 20; ) {
            Document doc = ForumClient.fetchPage(
                    attach.getUrl().replaceAll(
                            "(/st/\\d+)?/topic",
                            "/st/" + page + "/topic"
                    )
            );
            for (Element att : doc.select(".attach")) {
                String url = att.getElementsByTag("img").attr("src");
                if (url.startsWith("//")) url = "http:" + url;
                result.add(url);
            }
            Elements pageJump = doc.select("a[onclick*=multi_page_jump]");
            page += pageJump.isEmpty() ? 25 : Integer.parseInt(pageJump.attr("onclick").split(",")[3]);
        }

        // The page now holds the first offset not yet fetched; once it exceeds the last page the
        // topic is exhausted.
        attach.setPage(page);
        attach.addImageUrls(result);
        return attach;
    }
}
