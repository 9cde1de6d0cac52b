/*
 * Image downloader for the image loader library that adds the current forum's cookie to a request
 * only when the image host matches the host of the forum's base URL, so images on other hosts are
 * fetched without it.
 */
package com.evvofen.forumtalker.render;

import android.content.Context;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CookieImageDownloader extends BaseImageDownloader {

    public CookieImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        // Hosts are compared ignoring case; a malformed base URL throws MalformedURLException,
        // which leaves this method as an IOException.
        if (connection.getURL().getHost().equalsIgnoreCase(new URL(CurrentForum.getBaseUrl()).getHost())) {
            connection.setRequestProperty("Cookie", CurrentForum.getCookie());
        }
        return connection;
    }
}
