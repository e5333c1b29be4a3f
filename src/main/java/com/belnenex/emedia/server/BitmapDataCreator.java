/*
 * Parcelable creator for BitmapData: unparcelling goes through the BitmapData(Parcel) constructor,
 * and newArray hands back a typed BitmapData array of the requested size.
 */
package com.belnenex.emedia.server;

import android.os.Parcel;
import android.os.Parcelable;

class BitmapDataCreator implements Parcelable.Creator {
    BitmapDataCreator() {
    }

    public BitmapData newBitmapData(Parcel parcel) {
        return new BitmapData(parcel);
    }

    public BitmapData[] newBitmapDataArray(int size) {
        return new BitmapData[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return newBitmapData(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return newBitmapDataArray(size);
    }
}
