/*
 * Turns image-player commands into binder transactions for a player behind an IBinder. Each call
 * obtains two parcels and writes the interface token, then the arguments in a fixed order. It
 * sends one of codes 1 to 9 and waits for the reply, rethrows any exception the remote side wrote
 * into that reply, and recycles both parcels in finally. The codes and the order of the writes
 * must match what the receiving side reads, so reordering or renumbering them breaks the other
 * end.
 */
package com.belnenex.emedia.server;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the image player interface. Each method sends one blocking transaction, using
 * the code ImagePlayerCallbackStub dispatches on.
 */
class ImagePlayerCallbackProxy implements IRemotePlayer {
    /**
     * Every transaction goes to this binder, and asBinder returns it unchanged.
     */
    private IBinder remote;

    ImagePlayerCallbackProxy(IBinder obj) {
        this.remote = obj;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void stop() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            // The token lets the receiving side check the interface name before it reads any
            // arguments.
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            // Flags 0 makes the call block until the remote side replies.
            this.remote.transact(1, _data, _reply, 0);
            // Rethrows an exception the remote method wrote into the reply; the finally block
            // still recycles both parcels.
            _reply.readException();
        } finally {
            // Parcels come from a pool, so each one is recycled once, whether or not the call
            // threw.
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void openUrl(String url, String title) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            // url goes first, then title, and the reader must take them in the same order.
            _data.writeString(url);
            _data.writeString(title);
            this.remote.transact(2, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void showMedia(String path, String directory, String id, String type, String format, String size) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            // Six strings in this exact order; a null argument is still written as a null string,
            // so later fields keep their positions.
            _data.writeString(path);
            _data.writeString(directory);
            _data.writeString(id);
            _data.writeString(type);
            _data.writeString(format);
            _data.writeString(size);
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void seekTo(int position) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            // position is passed unchanged, with no range check here.
            _data.writeInt(position);
            this.remote.transact(4, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void setPosition(float x, float y, float z) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            // Three floats, x then y then z. setRotation uses the same layout under code 6 instead
            // of 5.
            _data.writeFloat(x);
            _data.writeFloat(y);
            _data.writeFloat(z);
            this.remote.transact(5, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void setRotation(float rotationX, float rotationY, float rotationZ) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            _data.writeFloat(rotationX);
            _data.writeFloat(rotationY);
            _data.writeFloat(rotationZ);
            this.remote.transact(6, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void pause() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            this.remote.transact(7, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public String getState() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        String _result;
        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            this.remote.transact(8, _data, _reply, 0);
            _reply.readException();
            // The string is read only after readException returns. If the remote side threw,
            // nothing is read and the exception propagates.
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

        // This can be null when the remote side wrote a null string.
        return _result;
    }

    @Override
    public void resume() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IImagePlayerCallback");
            // Code 9 comes after getState's 8. Like pause (7), resume carries only the token.
            this.remote.transact(9, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
