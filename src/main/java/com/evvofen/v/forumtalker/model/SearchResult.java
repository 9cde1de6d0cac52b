package com.evvofen.v.forumtalker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Named search result with a page, a total and the matching strings. It can be passed in a Parcel.
 */
public class SearchResult implements Parcelable {
    private String name;
    private Integer page;
    private Integer total;
    private List<String> matches;

    /**
     * This constructor leaves page and total null. writeToParcel unboxes both, so they must be set
     * before parcelling.
     */
    public SearchResult(String name) {
        this.name = name;
        matches = new ArrayList<>();
    }

    public SearchResult(String name, Integer page, Integer total, List<String> matches) {
        this.name = name;
        this.page = page;
        this.total = total;
        this.matches = matches;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    /**
     * Appends to the existing list. With the four-argument constructor, that list is the one the
     * caller passed.
     */
    public void addMatches(List<String> matches) {
        this.matches.addAll(matches);
    }

    public String getName() {
        return name;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public List<String> getMatches() {
        return matches;
    }

    public Integer getTotal() {
        return total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in CREATOR.
        dest.writeString(name);
        dest.writeInt(page);
        dest.writeInt(total);
        dest.writeStringList(matches);
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel source) {
            String name = source.readString();
            Integer page = source.readInt();
            Integer total = source.readInt();
            ArrayList<String> matches = source.createStringArrayList();
            return new SearchResult(name, page, total, matches);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
