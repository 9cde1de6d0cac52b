package com.evvofen.v.forumtalker.parser;

public abstract class SiteProfile {

    protected PageStorage storage;
    protected PostParser parser;
    protected String baseUrl;
    protected String titleSelector;
    protected String postColorSelector;
    protected String profileUrl;
    protected String nameSelector;
    protected String searchQuery;
    protected String dateSelector;
    protected String attachQuery;

    public SiteProfile(PageStorage storage, PostParser parser) {
        this.storage = storage;
        this.parser = parser;
        // Runs inside the base constructor, after storage and parser are set, so overrides may
        // read them but their own subclass field initializers have not run yet.
        configureSelectors();
    }

    /**
     * Each subclass fills the selector and URL fields here; any field left unset stays null.
     */
    protected abstract void configureSelectors();

    public PageStorage getStorage() {
        return storage;
    }

    public PostParser getParser() {
        return parser;
    }

    public String getAttachQuery() {
        return attachQuery;
    }

    public String getDateSelector() {
        return dateSelector;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public String getNameSelector() {
        return nameSelector;
    }

    public String getTitleSelector() {
        return titleSelector;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getPostColorSelector() {
        return postColorSelector;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
