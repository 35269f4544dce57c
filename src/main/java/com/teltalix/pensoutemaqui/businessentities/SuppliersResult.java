package com.teltalix.pensoutemaqui.businessentities;

import android.os.Parcel;
import android.os.Parcelable;

public class SuppliersResult implements Parcelable {

    public boolean success;
    public String errorMessage;
    public int page;
    public int pageSize;
    public int totalItems;
    public Supplier[] suppliers;

    public SuppliersResult(){
    }

    /**
     * Reads page, the status and paging fields, then the count, then the suppliers, in the order
     * writeToParcel writes them; the count sizes the array before it is filled.
     */
    public SuppliersResult(Parcel in) {
        this.page = in.readInt();
        this.success = in.readByte() != 0;
        this.errorMessage = in.readString();
        this.pageSize = in.readInt();
        this.totalItems = in.readInt();
        int suppliersCount = in.readInt();

        suppliers = new Supplier[suppliersCount];
        in.readTypedArray(suppliers, Supplier.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(errorMessage);
        dest.writeInt(pageSize);
        dest.writeInt(totalItems);
        // The count goes before the array so the reader can allocate it; a missing array goes as
        // an empty one.
        dest.writeInt(suppliers != null ? suppliers.length : 0);
        dest.writeTypedArray(suppliers != null ? suppliers : new Supplier[0], flags);
    }

    public static final Parcelable.Creator<SuppliersResult> CREATOR = new Parcelable.Creator<SuppliersResult> () {
        public SuppliersResult createFromParcel(Parcel in) {
            return new SuppliersResult(in);
        }

        public SuppliersResult[] newArray(int size) {
            return new SuppliersResult[size];
        }
    };
}
