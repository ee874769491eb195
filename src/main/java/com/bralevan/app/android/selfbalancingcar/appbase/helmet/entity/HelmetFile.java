/*
 * Describes one file on the helmet: an id, name, date and time strings, path, title, size and a
 * checked flag for the UI. It moves through Parcels field by field, and the Parcel constructor
 * reads in the same order writeToParcel writes. The static buildKey turns a file's descriptive
 * fields into one string that can identify it, for example as a map key. The FORMAT_ constants are
 * format names that nothing in this class reads.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class HelmetFile implements Parcelable {

    /**
     * Plain string constants for callers to compare against; nothing here checks name or path
     * against them.
     */
    public static final String FORMAT_JPEG = "jpeg";
    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_AVI = "avi";
    public static final String FORMAT_MOV = "mov";
    public static final String FORMAT_ALL = "all";

    private String id;
    private String name;
    private String date;
    private String time;
    private String path;
    private String title;
    private long size;
    private boolean checked;

    public HelmetFile() {

    }

    /**
     * Reads the six strings, then size, then the flag, in the exact order writeToParcel writes
     * them. Reordering either method corrupts every field after the change.
     */
    private HelmetFile(Parcel in) {
        id = in.readString();
        name = in.readString();
        date = in.readString();
        time = in.readString();
        path = in.readString();
        title = in.readString();
        size = in.readLong();
        // checked travels as a one-element boolean array, so the reader must use the same length
        // the writer used.
        boolean[] arr = new boolean[1];
        in.readBooleanArray(arr);
        checked = arr[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeLong(size);
        dest.writeBooleanArray(new boolean[]{ checked });
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Joins id, name, date, time, path, title and size with no separator. checked is left out, so
     * ticking a file in the UI does not change its key. Null fields are appended as the text
     * "null".
     */
    public static String buildKey(HelmetFile file) {
        if (file != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(file.getId())
                    .append(file.getName())
                    .append(file.getDate())
                    .append(file.getTime())
                    .append(file.getPath())
                    .append(file.getTitle())
                    .append(file.getSize());
            return sb.toString();
        }
        // A null file yields an empty key rather than throwing.
        return "";
    }

    public static final Parcelable.Creator<HelmetFile> CREATOR = new Parcelable.Creator<HelmetFile>() {

        @Override
        public HelmetFile createFromParcel(Parcel source) {
            return new HelmetFile(source);
        }

        @Override
        public HelmetFile[] newArray(int size) {
            return new HelmetFile[size];
        }
    };
}
