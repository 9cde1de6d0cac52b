/*
 * Holds the forum in use and related settings in static fields shared across the process, so every
 * caller sees the last values set. Most getters forward to item and need setItem to have been
 * called with a non-null item. getCookie and isTypeEleven check for null instead.
 */
package com.evvofen.v.forumtalker.model;

/**
 * Process-wide static state for the forum in use, plus the text size setting, the user's rank and
 * the derived theme id.
 */
public class CurrentForum {
    private static ForumItem item;
    private static String textSize;
    /**
     * Starts as an empty string, while textSize and themeId stay null until they are set.
     */
    private static String userRank = "";
    private static String themeId;

    public static String getBaseUrl() {
        return item.getBaseUrl();
    }

    public static void setItem(ForumItem item) {
        CurrentForum.item = item;
    }

    public static void setCookie(String cookie) {
        item.setCookie(cookie);
    }

    public static String getCharset() {
        return item.getCharset();
    }

    public static void setTextSize(String textSize) {
        CurrentForum.textSize = textSize;
    }

    public static String getCookie() {
        if (item == null) return "";
        return item.getCookie();
    }

    public static String getStartUrl() {
        return item.getStartUrl();
    }

    public static String getTextSize() {
        return textSize;
    }

    public static void setUserRank(String userRank) {
        CurrentForum.userRank = userRank;
    }

    public static String getThemeId() {
        return themeId;
    }

    public static ForumItem getItem() {
        return item;
    }

    public static String getLogin() {
        return item.getLogin();
    }

    public static String getPassword() {
        return item.getPassword();
    }

    public static String getTheme() {
        return item.getTheme();
    }

    public static String getUserRank() {
        return userRank;
    }

    public static boolean isTypeEleven() {
        return item != null && item.getType() == 11;
    }

    /**
     * Builds the id from the forum type, plus "_dark" when the theme contains "dark". For example,
     * type 11 with theme "dark_blue" gives "11_dark". The theme must be non-null. setItem does not
     * refresh themeId, so call this again after changing the item.
     */
    public static void updateThemeId() {
        themeId = String.valueOf(item.getType());
        if (getTheme().contains("dark")) {
            themeId += "_dark";
        }
    }
}
