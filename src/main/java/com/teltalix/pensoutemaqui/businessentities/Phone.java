/*
 * Carries one phone entry between components as a Parcelable: the constructors build it empty or
 * from a parcel, writeToParcel writes the company, prefix, number and mobile flag, and CREATOR
 * rebuilds single items or sizes arrays of them.
 */
package com.teltalix.pensoutemaqui.businessentities;

import android.os.Parcel;
import android.os.Parcelable;

public class Phone implements Parcelable {

    public String company;
    public String prefix;
    public String phoneNumber;
    public boolean isMobile;

    public Phone() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them; keep both in step.
     */
    public Phone(Parcel in) {
        this.company = in.readString();
        this.prefix = in.readString();
        this.phoneNumber = in.readString();
        this.isMobile = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.company);
        dest.writeString(this.prefix);
        dest.writeString(this.phoneNumber);
        // The flag travels as a byte, 1 or 0, and reads back true for any non-zero byte.
        dest.writeByte((byte) (this.isMobile ? 1 : 0));
    }

    /**
     * Supplier passes this creator to readTypedArray to rebuild each phone.
     */
    public static final Creator<Phone> CREATOR = new Creator<Phone> () {
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
