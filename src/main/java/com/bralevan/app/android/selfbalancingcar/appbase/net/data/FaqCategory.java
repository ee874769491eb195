/*
 * Read-only holder for a help category's id, name and icon URL; id is 0 and the strings are null
 * until the fields are filled.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.net.data;

/**
 * A group of questions on the help page, with its icon.
 */
public class FaqCategory {
    private long id;
    private String name;
    private String imageUrl;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
