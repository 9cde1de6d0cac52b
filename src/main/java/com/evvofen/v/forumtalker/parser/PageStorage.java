package com.evvofen.v.forumtalker.parser;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * The actions one forum engine offers: search, reply, subscribe, unsubscribe and log in. Every
 * operation may throw IOException, and authorize can also fail for lack of a hash algorithm.
 */
public interface PageStorage {

    /** Searches topics (searchType 0) or posts (any other value); returns the results page URL. */
    String search(String query, int searchType) throws IOException;

    void postReply(String replyLink, String message) throws IOException, InterruptedException;

    void subscribe(String topicUrl) throws IOException;

    void unsubscribe(String topicUrl) throws IOException;

    /** Logs in; returns the session cookie string, or null when the login failed. */
    String authorize(String login, String password) throws IOException, NoSuchAlgorithmException;
}
