package com.evvofen.v.forumtalker.d;

import com.evvofen.v.forumtalker.model.HistoryEntry;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Process-wide state held in statics and shared by every caller. It lasts until the process ends
 * or reset() runs.
 */
public class AppGlobals {
    private static ArrayList<Stack<HistoryEntry>> stacks;
    private static String baseUrl;
    private static String cookie;
    private static int offset;
    private static int pageIndex;
    private static String startUrl;

    public static int getOffset() {
        return AppGlobals.offset;
    }

    public static void setOffset(int value) {
        AppGlobals.offset = value;
    }

    public static void setStartUrl(String value) {
        AppGlobals.startUrl = value;
    }

    /**
     * Stores the given list itself, so later changes to it are visible through getStacks().
     */
    public static void setStacks(ArrayList<Stack<HistoryEntry>> value) {
        AppGlobals.stacks = value;
    }

    public static int getPageIndex() {
        return AppGlobals.pageIndex;
    }

    public static void setPageIndex(int value) {
        AppGlobals.pageIndex = value;
    }

    public static void setBaseUrl(String value) {
        AppGlobals.baseUrl = value;
    }

    public static String getStartUrl() {
        return AppGlobals.startUrl;
    }

    public static void setCookie(String value) {
        AppGlobals.cookie = value;
    }

    public static String getBaseUrl() {
        return AppGlobals.baseUrl;
    }

    /**
     * Returns null until setStacks() runs, and again after reset().
     */
    public static ArrayList<Stack<HistoryEntry>> getStacks() {
        return AppGlobals.stacks;
    }

    public static String getCookie() {
        return AppGlobals.cookie;
    }

    // The cookie is kept
    public static void reset() {
        // Page index and offset go back to 0, their starting values.
        AppGlobals.stacks = null;
        AppGlobals.startUrl = null;
        AppGlobals.baseUrl = null;
        AppGlobals.pageIndex = 0;
        AppGlobals.offset = 0;
    }
}
