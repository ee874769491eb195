/*
 * One camera menu entry, with an id, a display name and a selected flag, made Parcelable so lists
 * of entries can travel inside CameraMenu.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraMenuItem implements Parcelable {

    private String id;
    private String name;
    private boolean selected;

    public CameraMenuItem() {

    }

    /**
     * Reads id, name and then the flag, in the same order that writeToParcel writes them.
     */
    private CameraMenuItem(Parcel in) {
        id = in.readString();
        name = in.readString();
        // The flag travels as a one-element boolean array. readBooleanArray needs the array length
        // it reads into to match the length that was written, so both sides use 1.
        boolean[] arr = new boolean[1];
        in.readBooleanArray(arr);
        selected = arr[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeBooleanArray(new boolean[]{selected});
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // selected is left out, so two items that differ only in selection print the same.
        sb.append("CameraMenuItem{id:'").append(id);
        sb.append("', name:'").append(name).append("'}");
        return sb.toString();
    }

    public static final Parcelable.Creator<CameraMenuItem> CREATOR = new Parcelable.Creator<CameraMenuItem>() {

        @Override
        public CameraMenuItem createFromParcel(Parcel source) {
            return new CameraMenuItem(source);
        }

        @Override
        public CameraMenuItem[] newArray(int size) {
            return new CameraMenuItem[size];
        }
    };
}
