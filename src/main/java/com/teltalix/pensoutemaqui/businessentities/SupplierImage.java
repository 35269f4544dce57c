/*
 * Holds one supplier image as an id and three strings, and moves it through Android Parcels.
 * Supplier writes and rebuilds its images array with this class.
 */
package com.teltalix.pensoutemaqui.businessentities;

import android.os.Parcel;
import android.os.Parcelable;

public class SupplierImage  implements Parcelable {

    public int id;
    public String original;
    public String reduced;
    public String thumbnail;

    public SupplierImage() {
    }

    /**
     * Reads id, original, reduced and thumbnail in the order writeToParcel writes them. Reordering
     * one side without the other would swap the strings silently.
     */
    public SupplierImage(Parcel in) {
        this.id = in.readInt();
        this.original = in.readString();
        this.reduced = in.readString();
        this.thumbnail = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.original);
        dest.writeString(this.reduced);
        dest.writeString(this.thumbnail);
    }

    public static final Creator<SupplierImage> CREATOR = new Creator<SupplierImage> () {
        public SupplierImage createFromParcel(Parcel in) {
            return new SupplierImage(in);
        }

        public SupplierImage[] newArray(int size) {
            return new SupplierImage[size];
        }
    };
}
