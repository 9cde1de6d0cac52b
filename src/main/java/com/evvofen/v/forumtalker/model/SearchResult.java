package com.evvofen.v.forumtalker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic's attached images: the topic url, the next and the last page to read, and the image
 * urls found so far. It can be passed in a Parcel.
 */
public class SearchResult implements Parcelable {
    private String url;
    private Integer page;
    private Integer lastPage;
    private List<String> imageUrls;

    /**
     * This constructor leaves page and lastPage null. writeToParcel unboxes both, so they must be set
     * before parcelling.
     */
    public SearchResult(String url) {
        this.url = url;
        imageUrls = new ArrayList<>();
    }

    public SearchResult(String url, Integer page, Integer lastPage, List<String> imageUrls) {
        this.url = url;
        this.page = page;
        this.lastPage = lastPage;
        this.imageUrls = imageUrls;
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
    public void addImageUrls(List<String> imageUrls) {
        this.imageUrls.addAll(imageUrls);
    }

    public String getUrl() {
        return url;
    }

    public void setLastPage(Integer lastPage) {
        this.lastPage = lastPage;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public Integer getLastPage() {
        return lastPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in CREATOR.
        dest.writeString(url);
        dest.writeInt(page);
        dest.writeInt(lastPage);
        dest.writeStringList(imageUrls);
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel source) {
            String url = source.readString();
            Integer page = source.readInt();
            Integer lastPage = source.readInt();
            ArrayList<String> imageUrls = source.createStringArrayList();
            return new SearchResult(url, page, lastPage, imageUrls);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
