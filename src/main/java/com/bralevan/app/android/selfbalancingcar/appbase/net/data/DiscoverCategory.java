/*
 * A discover item category with an Id and a Name. It can be passed between components either as a
 * Parcel or by Java serialization, since it implements both interfaces.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.net.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Discover item category
 */
public class DiscoverCategory implements Parcelable, Serializable {
    private String Name;
    private String Id;

    public DiscoverCategory() {
    }

    /**
     * Reads Id before Name, matching writeToParcel. It is protected so that subclasses can build
     * from a Parcel too.
     */
    protected DiscoverCategory(Parcel in) {
        Id = in.readString();
        Name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (Id, then Name) is the only thing that ties these values to the reading
        // constructor.
        dest.writeString(Id);
        dest.writeString(Name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays of this type from a Parcel.
     */
    public static final Creator<DiscoverCategory> CREATOR = new Creator<DiscoverCategory>() {
        @Override
        public DiscoverCategory createFromParcel(Parcel in) {
            return new DiscoverCategory(in);
        }

        @Override
        public DiscoverCategory[] newArray(int size) {
            return new DiscoverCategory[size];
        }
    };

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }
}
