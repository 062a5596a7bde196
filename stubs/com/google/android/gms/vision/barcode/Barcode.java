// Stand-in for Play services' Barcode, whose detector runs inside Google Play services on a phone:
// only the members the app calls (DATA_MATRIX, format, rawValue, getBoundingBox) and Parcelable.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class Barcode implements Parcelable {
    public static final int DATA_MATRIX = 16;

    public int format;
    public String rawValue;
    private final Rect boundingBox;

    public Barcode(int format, String rawValue, Rect boundingBox) {
        this.format = format;
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    /**
     * Returns the box given to the constructor, whereas the real Barcode works its box out from
     * corner points, which this stub does not have.
     */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(format);
        out.writeString(rawValue);
        boundingBox.writeToParcel(out, flags);
    }

    public static final Creator<Barcode> CREATOR = new Creator<Barcode>() {
        @Override
        public Barcode createFromParcel(Parcel in) {
            int format = in.readInt();
            String rawValue = in.readString();
            return new Barcode(format, rawValue, Rect.CREATOR.createFromParcel(in));
        }

        @Override
        public Barcode[] newArray(int size) {
            return new Barcode[size];
        }
    };
}
