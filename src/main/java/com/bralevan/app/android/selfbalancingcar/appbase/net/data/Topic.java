/*
 * Read-only topic data. The class is Serializable, so a topic can be put into a Bundle or Intent
 * extra; its picture list is an ArrayList, which is itself serializable.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.net.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A discover topic: its page, a summary, a tag and its pictures.
 */
public class Topic implements Serializable {
    private String title;
    private String summary;
    private String url;
    private String tag;
    private ArrayList<String> imageUrls;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getUrl() {
        return url;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by a caller show in the topic.
     */
    public ArrayList<String> getImageUrls() {
        return imageUrls;
    }
}
