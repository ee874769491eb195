/*
 * Read-only holder for a video's title, cover image URL and page URL, with getters only and no way
 * to set them here.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.net.data;

/**
 * A tutorial video: its cover picture and the page that plays it.
 */
public class TeachingVideo {
    private String title;
    private String imageUrl;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }
}
