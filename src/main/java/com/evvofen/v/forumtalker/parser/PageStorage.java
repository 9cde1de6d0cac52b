package com.evvofen.v.forumtalker.parser;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Caches fetched pages by URL. Every operation may throw IOException, and computeHash can also
 * fail for lack of a hash algorithm.
 */
public interface PageStorage {

    String loadCachedPage(String url, int pageNum) throws IOException;

    void savePage(String url, String pageContent) throws IOException, InterruptedException;

    void removePage(String url) throws IOException;

    void clearPage(String url) throws IOException;

    String computeHash(String url, String script) throws IOException, NoSuchAlgorithmException;
}
