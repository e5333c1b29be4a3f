/*
 * Client side of the IScreenCapPlayerCallback interface: onStart, onFrame and onStop each send a
 * synchronous transaction with code 1, 2 or 3 to the remote binder. Each recycles both parcels in
 * a finally block. The codes and field order must match ScreenCapPlayerCallbackStub.onTransact.
 */
package com.belnenex.emedia.server;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ScreenCapPlayerCallbackProxy implements ScreenCapPlayerCallback {
    private IBinder remote;

    ScreenCapPlayerCallbackProxy(IBinder obj) {
        this.remote = obj;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void onStart() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IScreenCapPlayerCallback");
            this.remote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void onFrame(int frameDelta, BitmapData frame) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IScreenCapPlayerCallback");
            _data.writeInt(frameDelta);
            // A presence marker comes before the frame: 1 followed by the frame's parcel form, or
            // 0 alone for null. The stub reads the marker to rebuild the frame or pass null.
            if (frame != null) {
                _data.writeInt(1);
                frame.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }

            // frameDelta is written before the marker, matching the stub's read order.
            this.remote.transact(2, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void onStop() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IScreenCapPlayerCallback");
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }
}
