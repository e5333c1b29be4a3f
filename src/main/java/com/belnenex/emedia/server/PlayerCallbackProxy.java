/*
 * Client side of the IPlayerCallback Binder interface: each PlayerController method packs its
 * arguments into a parcel, sends it to the remote binder with a numbered code and unpacks the
 * reply. Codes and argument order must match the switch in PlayerCallbackStub.onTransact: 1
 * position, 2 duration, 3 seek, 4 start, 5 pause, 6 stop, 7 release, 8 volume, 9 set source, 10
 * get source. Every transact passes flags 0, so each call blocks until the remote side replies.
 */
package com.belnenex.emedia.server;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class PlayerCallbackProxy implements PlayerController {
    private IBinder remote;

    PlayerCallbackProxy(IBinder obj) {
        this.remote = obj;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public int getPosition() throws RemoteException {
        // Both parcels come from the shared pool and are recycled in the finally block, so they
        // return to it even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        int _result;
        try {
            // The token lets the stub's enforceInterface reject parcels meant for another
            // interface.
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            this.remote.transact(1, _data, _reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the result is
            // read; the stub writes its result only after the no-exception marker.
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

        return _result;
    }

    @Override
    public void seekTo(int msec) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            // Written after the token, because the stub reads the int immediately after
            // enforceInterface.
            _data.writeInt(msec);
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void setDataSource(String path, boolean play) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            _data.writeString(path);
            // The boolean travels as an int: true is sent as 1, and the stub treats any non-zero
            // value as true.
            _data.writeInt(play ? 1 : 0);
            this.remote.transact(9, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public int getDuration() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        int _result;
        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            // Duration is read the same way as position; only the code differs, 2 instead of 1.
            this.remote.transact(2, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

        return _result;
    }

    @Override
    public void setVolume(int volume) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            _data.writeInt(volume);
            // The volume is passed through as an int, with no range check on this side.
            this.remote.transact(8, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void start() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            this.remote.transact(4, _data, _reply, 0);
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
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            this.remote.transact(5, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void stop() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            this.remote.transact(6, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void release() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            // Release carries no arguments and no result, only the exception check.
            this.remote.transact(7, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public String getDataSource() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        String _result;
        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IPlayerCallback");
            this.remote.transact(10, _data, _reply, 0);
            _reply.readException();
            // This may yield null if the remote side returned a null string, since Parcel strings
            // can carry null.
            _result = _reply.readString();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

        return _result;
    }
}
