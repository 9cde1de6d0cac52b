/*
 * Immutable value holder for one history page. All four values are set once in the constructor and
 * only read afterwards, and none of them is checked for null.
 */
package com.evvofen.v.forumtalker.model;

/**
 * One page left behind in a section's history: its address, its rendered HTML, the scroll
 * position to return to and the title shown with it.
 */
public class HistoryEntry {
    private String baseUrl;
    private String html;
    private int scrollY;
    private String title;

    public HistoryEntry(String baseUrl, String html, int scrollY, String title) {
        this.baseUrl = baseUrl;
        this.html = html;
        this.scrollY = scrollY;
        this.title = title;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getHtml() {
        return html;
    }

    public int getScrollY() {
        return scrollY;
    }

    public String getTitle() {
        return title;
    }
}
