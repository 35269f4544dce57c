/*
 * Describes one supplier with phones, images, a user image name, an optional thumbnail bitmap and
 * a checked flag, and moves it through Android Parcels. writeToParcel writes the two array counts
 * first, then the scalar fields, both arrays, the image name, the thumbnail and the flag. The
 * Parcel constructor reads them back in exactly that order, so a field added on one side must go
 * at the same place on the other. CREATOR hands each parcel to that constructor.
 */
package com.teltalix.pensoutemaqui.businessentities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class Supplier implements Parcelable {

    /**
     * Set from the arrays on every write, then read back first on unparcel to size the arrays
     * before they are filled.
     */
    private int phonesCount = 0;
    private int imagesCount = 0;

    public int id;
    public int userId;
    public String title;
    public String description;
    public boolean delivery;
    public boolean isPublicUtility;
    public String address;
    public Phone[] phones;
    public SupplierImage[] images;

    public String userImageName;
    // Transient: Gson hands the Supplier on as JSON without it; the Parcel writes it itself.
    public transient Bitmap thumbnail;
    public boolean isChecked;

    public Supplier() {
    }


    public Supplier(Parcel in) {
        //Identify the arrays sizes
        phonesCount = in.readInt();
        imagesCount = in.readInt();
        //Get the primitive data
        this.id = in.readInt();
        this.userId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.delivery = in.readByte() != 0;
        this.isPublicUtility = in.readByte() != 0;
        this.address = in.readString();

        //Read the phones
        phones = new Phone[phonesCount];
        // readTypedArray throws unless the array length equals the length stored in the parcel, so
        // the count must match; two phones written means a two-slot array here.
        in.readTypedArray(phones, Phone.CREATOR);

        images = new SupplierImage[imagesCount];
        in.readTypedArray(images, SupplierImage.CREATOR);

        this.userImageName = in.readString();
        // writeValue records a null thumbnail, so this yields null when none was written.
        this.thumbnail = (Bitmap) in.readValue(Bitmap.class.getClassLoader());

        this.isChecked = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Counts are recomputed here so they always match the arrays written below; a null array
        // counts as zero.
        phonesCount = phones != null ? phones.length : 0;
        imagesCount = images != null ? images.length : 0;

        dest.writeInt(this.phonesCount);
        dest.writeInt(this.imagesCount);
        dest.writeInt(this.id);
        dest.writeInt(this.userId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeByte((byte) (this.delivery ? 1 : 0));
        dest.writeByte((byte) (this.isPublicUtility ? 1 : 0));
        dest.writeString(this.address);
        // A missing array goes as an empty one, matching the count written above.
        dest.writeTypedArray(this.phones != null ? this.phones : new Phone[0], flags);
        dest.writeTypedArray(this.images != null ? this.images : new SupplierImage[0], flags);
        dest.writeString(this.userImageName);
        dest.writeValue(this.thumbnail);
        dest.writeByte((byte) (this.isChecked ? 1 : 0));
    }

    public static final Parcelable.Creator<Supplier> CREATOR = new Parcelable.Creator<Supplier> () {
        public Supplier createFromParcel(Parcel in) {
            return new Supplier(in);
        }

        public Supplier[] newArray(int size) {
            return new Supplier[size];
        }
    };
}
