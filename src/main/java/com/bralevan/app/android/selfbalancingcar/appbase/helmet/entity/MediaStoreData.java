/*
 * An immutable record of one media item: row id, content Uri, MIME type, date taken, date
 * modified, orientation, and whether it is a video or an image. Every field is final and set once,
 * either by the public constructor or by the package-private Parcel constructor that CREATOR
 * calls. writeToParcel and that constructor must stay in the same field order.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreData implements Parcelable {

    /**
     * The enum travels by name, so renaming a constant breaks reading Parcels that were written
     * with the old name.
     */
    public static enum MediaType { VIDEO, IMAGE }
    public final long rowId;
    public final Uri uri;

    public final String mimeType;
    public final MediaType type;
    public final long dateTaken;
    public final long dateModified;
    public final int orientation;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parameter order here differs from the order of both the fields and the Parcel, so
     * callers must pass by position with care.
     */
    public MediaStoreData(long rowId, Uri uri, String mimeType, long dateTaken, long dateModified, int orientation, MediaType type) {
        this.rowId = rowId;
        this.uri = uri;
        this.dateModified = dateModified;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.type = type;
        this.dateTaken = dateTaken;
    }

    /**
     * Mirrors writeToParcel. The Uri is rebuilt from its string form, and the type from its enum
     * name.
     */
    MediaStoreData(Parcel in) {
        this.rowId = in.readLong();
        this.uri = Uri.parse(in.readString());
        this.mimeType = in.readString();
        this.dateTaken = in.readLong();
        this.dateModified = in.readLong();
        this.orientation = in.readInt();
        // valueOf throws IllegalArgumentException when the name matches no MediaType constant.
        this.type = MediaType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.rowId);
        // uri must be non-null before writing, because toString is called on it directly. The same
        // holds for type below.
        dest.writeString(this.uri.toString());
        dest.writeString(this.mimeType);
        dest.writeLong(this.dateTaken);
        dest.writeLong(this.dateModified);
        dest.writeInt(this.orientation);
        dest.writeString(this.type.name());
    }

    public static final Creator<MediaStoreData> CREATOR = new Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel source) {
            return new MediaStoreData(source);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }
    };

    @Override
    public String toString() {
        // Lists fields in a different order from the constructor. This affects only the debug
        // text.
        final StringBuilder sb = new StringBuilder("MediaStoreData{");
        sb.append("rowId=").append(rowId);
        sb.append(", uri=").append(uri);
        sb.append(", mimeType='").append(mimeType).append('\'');
        sb.append(", dateModified=").append(dateModified);
        sb.append(", orientation=").append(orientation);
        sb.append(", type=").append(type);
        sb.append(", dateTaken=").append(dateTaken);
        sb.append('}');
        return sb.toString();
    }
}
