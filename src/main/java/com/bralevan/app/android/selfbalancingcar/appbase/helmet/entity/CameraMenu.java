/*
 * Holds one camera menu: a title, an id, a sel string and a list of CameraMenuItem entries, and
 * carries it across Android Parcels. writeToParcel writes the three strings and then the list. The
 * private Parcel constructor, which only CREATOR calls, reads them back in that same order, so any
 * new field must be written and read at the same position in both methods.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CameraMenu implements Parcelable {

    private String title;
    private String id;
    private String sel;
    private List<CameraMenuItem> items;

    /**
     * The read order must match writeToParcel exactly (title, id, sel, items), because a Parcel
     * keeps no field names.
     */
    private CameraMenu(Parcel in) {
        title = in.readString();
        id = in.readString();
        sel = in.readString();
        // The CameraMenuItem class loader lets the Parcelable list elements be rebuilt. A null
        // list written by writeList reads back as null, not as an empty list.
        items = in.readArrayList(CameraMenuItem.class.getClassLoader());
    }

    public CameraMenu() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(sel);
        dest.writeList(items);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSel() {
        return sel;
    }

    public void setSel(String sel) {
        this.sel = sel;
    }

    public List<CameraMenuItem> getItems() {
        return items;
    }

    public void setItems(List<CameraMenuItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CameraMenu{title:'");
        sb.append(title).append("', id:'");
        sb.append(id).append("', sel:'");
        sb.append(sel).append("', items:");
        // The list prints through each CameraMenuItem.toString, which leaves out the selected
        // flag.
        sb.append(items).append("}");
        return sb.toString();
    }

    public static final Parcelable.Creator<CameraMenu> CREATOR = new Parcelable.Creator<CameraMenu>() {

        @Override
        public CameraMenu createFromParcel(Parcel source) {
            return new CameraMenu(source);
        }

        @Override
        public CameraMenu[] newArray(int size) {
            return new CameraMenu[size];
        }
    };
}
