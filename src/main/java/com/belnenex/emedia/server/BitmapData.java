package com.belnenex.emedia.server;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encoded frame bytes carried by ScreenCapPlayerCallback.onFrame. The bytes are written as one
 * byte array, and the Parcel constructor reads them back in the same form.
 */
public class BitmapData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new BitmapDataCreator();

    byte[] data;

    BitmapData(byte[] data) {
        this.data = data;
    }

    BitmapData(Parcel parcel) {
        this.data = parcel.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(data);
    }
}
