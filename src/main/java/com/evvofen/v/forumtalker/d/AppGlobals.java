/*
 * Holds screen state in static fields shared by the whole process: history stacks, base URL,
 * title, section index, scroll offset and page HTML. Values last until reset or the process ends,
 * and each getter returns null or 0 until its setter has been called.
 */
package com.evvofen.v.forumtalker.d;

import com.evvofen.v.forumtalker.model.HistoryEntry;

import java.util.ArrayList;
import java.util.Stack;

public class AppGlobals {
    /**
     * Held by reference, so callers of getStacks get the same list and stacks, and edits through
     * them change this state.
     */
    private static ArrayList<Stack<HistoryEntry>> stacks;
    private static String baseUrl;
    private static String title;
    private static int sectionIndex;
    private static int scrollY;
    private static String pageHtml;

    public static int getSectionIndex() {
        return AppGlobals.sectionIndex;
    }

    public static void setSectionIndex(int value) {
        AppGlobals.sectionIndex = value;
    }

    public static void setPageHtml(String value) {
        AppGlobals.pageHtml = value;
    }

    public static void setStacks(ArrayList<Stack<HistoryEntry>> value) {
        AppGlobals.stacks = value;
    }

    public static int getScrollY() {
        return AppGlobals.scrollY;
    }

    public static void setScrollY(int value) {
        AppGlobals.scrollY = value;
    }

    public static void setBaseUrl(String value) {
        AppGlobals.baseUrl = value;
    }

    public static String getPageHtml() {
        return AppGlobals.pageHtml;
    }

    public static void setTitle(String value) {
        AppGlobals.title = value;
    }

    public static String getBaseUrl() {
        return AppGlobals.baseUrl;
    }

    public static ArrayList<Stack<HistoryEntry>> getStacks() {
        return AppGlobals.stacks;
    }

    public static String getTitle() {
        return AppGlobals.title;
    }

    // The title is kept
    public static void reset() {
        // Scroll position and section index go back to 0, their starting values.
        AppGlobals.stacks = null;
        // After reset, the stack, HTML and base URL getters return null until set again.
        AppGlobals.pageHtml = null;
        AppGlobals.baseUrl = null;
        AppGlobals.scrollY = 0;
        AppGlobals.sectionIndex = 0;
    }
}
