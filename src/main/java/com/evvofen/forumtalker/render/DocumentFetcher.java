/*
 * Fetches and parses a forum page with jsoup, sending a browser-like User-Agent, the stored forum
 * cookie and a 30-second timeout. For forums flagged as type eleven it also records the user rank
 * shown on the page, and it clears the stored cookie when the page shows none.
 */
package com.evvofen.forumtalker.render;

import java.io.IOException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import com.evvofen.v.forumtalker.model.CurrentForum;

public class DocumentFetcher {

    public static Document fetchDocument(String url) throws IOException {
        Connection connection = Jsoup.connect(url);
        connection.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/57.0.3029.96 Safari/537.36");
        connection.header("Cookie", CurrentForum.getCookie());
        connection.validateTLSCertificates(false);
        connection.timeout(30000);

        Document document = connection.get();
        if (CurrentForum.isTypeEleven()) {
            String rank = document.select(".user-rank").text();
            CurrentForum.setUserRank(rank);
            if (rank.isEmpty()) {
                CurrentForum.setCookie("");
            }
        }

        return document;
    }
}
