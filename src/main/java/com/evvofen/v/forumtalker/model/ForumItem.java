/*
 * Holds one forum's settings in mutable fields with getters and setters, and writes them to and
 * reads them from a Parcel. The no-argument constructor starts login, password and cookie as empty
 * strings and leaves the rest null. The full constructor stores every value as given.
 * writeToParcel and CREATOR must handle the ten fields in the same order, because the Parcel
 * carries no field names.
 */
package com.evvofen.v.forumtalker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One configured forum: its type, addresses, login data, cookie, theme and charset. It can be passed
 * in a Parcel.
 */
public class ForumItem implements Parcelable {
    /**
     * id has a getter but no setter, so it keeps the value given at construction.
     */
    private Integer id;
    /**
     * CurrentForum compares type with 11 and uses it to build the theme id.
     */
    private Integer type;
    private String name;
    private String startUrl;
    private String baseUrl;
    private String login;
    private String password;
    private String cookie;
    private String theme;
    private String charset;

    public ForumItem() {
        login = "";
        password = "";
        cookie = "";
    }

    public ForumItem(Integer id, Integer type, String name, String startUrl, String baseUrl, String login, String password, String cookie, String theme, String charset) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.startUrl = startUrl;
        this.baseUrl = baseUrl;
        this.login = login;
        this.password = password;
        this.cookie = cookie;
        this.theme = theme;
        this.charset = charset;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public Integer getId() {
        return id;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }

    public String getStartUrl() {
        return startUrl;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }

    public Integer getType() {
        return type;
    }

    /**
     * The charset is not included. Login, password and cookie appear as stored.
     */
    @Override
    public String toString() {
        return "ForumItem{" +
                "id=" + id +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", startUrl='" + startUrl + '\'' +
                ", baseUrl='" + baseUrl + '\'' +
                ", login='" + login + '\'' +
                ", password='" + password + '\'' +
                ", cookie='" + cookie + '\'' +
                ", theme='" + theme + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled data holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes id and type, so both must be non-null before parcelling.
        dest.writeInt(id);
        dest.writeInt(type);
        // writeString accepts null, so null string fields are written as null and read back as
        // null.
        dest.writeString(name);
        dest.writeString(startUrl);
        dest.writeString(baseUrl);
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(cookie);
        dest.writeString(theme);
        dest.writeString(charset);
    }

    /**
     * Android rebuilds ForumItem instances through this field, which Parcelable requires to be
     * named CREATOR.
     */
    public static final Creator<ForumItem> CREATOR = new Creator<ForumItem>() {
        @Override
        public ForumItem createFromParcel(Parcel source) {
            // Reads follow the exact write order; any mismatch would shift every later field.
            int id = source.readInt();
            int type = source.readInt();
            String name = source.readString();
            String startUrl = source.readString();
            String baseUrl = source.readString();
            String login = source.readString();
            String password = source.readString();
            String cookie = source.readString();
            String theme = source.readString();
            String charset = source.readString();
            // The ints are boxed back into Integer for the full constructor.
            return new ForumItem(id, type, name, startUrl, baseUrl, login, password, cookie, theme, charset);
        }

        @Override
        public ForumItem[] newArray(int size) {
            return new ForumItem[size];
        }
    };
}
