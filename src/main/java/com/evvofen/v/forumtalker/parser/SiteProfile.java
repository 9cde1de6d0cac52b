/*
 * Holds the engine-specific pieces one forum needs: the PageStorage that performs site actions,
 * the PostParser that reads pages, and URL fragments and CSS selectors that each subclass fills in
 * from configureSelectors and callers read through the getters.
 */
package com.evvofen.v.forumtalker.parser;

public abstract class SiteProfile {

    protected PageStorage storage;
    protected PostParser parser;
    protected String indexUrl;
    protected String forumViewSelector;
    protected String topicPageSelector;
    protected String subscriptionsPath;
    protected String profilePageSelector;
    protected String searchUrlPart;
    protected String topicResultsSelector;
    protected String attachUrlPart;

    public SiteProfile(PageStorage storage, PostParser parser) {
        this.storage = storage;
        this.parser = parser;
        // Runs the subclass hook from inside this constructor, before the subclass constructor
        // body, so storage and parser are already set but the subclass's own fields are not yet
        // initialized.
        configureSelectors();
    }

    protected abstract void configureSelectors();

    public PageStorage getStorage() {
        return storage;
    }

    public PostParser getParser() {
        return parser;
    }

    public String getAttachUrlPart() {
        return attachUrlPart;
    }

    public String getTopicResultsSelector() {
        return topicResultsSelector;
    }

    public String getSearchUrlPart() {
        return searchUrlPart;
    }

    public String getProfilePageSelector() {
        return profilePageSelector;
    }

    public String getForumViewSelector() {
        return forumViewSelector;
    }

    public String getSubscriptionsPath() {
        return subscriptionsPath;
    }

    public String getTopicPageSelector() {
        return topicPageSelector;
    }

    public String getIndexUrl() {
        return indexUrl;
    }
}
