/*
 * Holds one banner's title, image URL, page URL and themeType. There are no setters or constructor
 * here, so each getter returns null or 0 until the fields are filled from outside.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.net.data;

/**
 * An ad or subject picture of a discover page; a tap opens url when themeType says it is a page.
 */
public class Banner {
    private String title;
    private String imageUrl;
    private String url;
    private int themeType;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getThemeType() {
        return themeType;
    }
}
