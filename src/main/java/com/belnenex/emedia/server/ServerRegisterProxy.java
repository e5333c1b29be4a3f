/*
 * Sends registration requests for the player controller, the image player, the screen-capture
 * player and the copy-status callback to a registry behind an IBinder. Each register call writes
 * the callback's binder, or null, after the interface token, and each unregister call sends only
 * the token. Codes run from 1 to 8 in pairs, register then unregister. Every call blocks, rethrows
 * a remote exception from the reply and recycles its parcels in finally.
 */
package com.belnenex.emedia.server;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the registration interface. Each method sends one blocking transaction, using
 * the code ServerRegisterStub dispatches on.
 */
class ServerRegisterProxy implements ServerRegister {
    /**
     * All eight transactions go to this binder.
     */
    private IBinder remote;

    ServerRegisterProxy(IBinder obj) {
        this.remote = obj;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void registerPlayerCallback(PlayerController cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            // Only the callback's binder is written, so the receiver gets a binder rather than the
            // Java object. A null callback is sent as a null binder without calling asBinder.
            _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            this.remote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void unregisterPlayerCallback() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            // No argument says which callback to drop; the request carries only the token.
            this.remote.transact(2, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void registerImagePlayerCallback(IRemotePlayer cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            // Same layout as code 1, sent under code 3.
            _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void unregisterImagePlayerCallback() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            this.remote.transact(4, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void registerScreenCapCallback(ScreenCapPlayerCallback player) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            // The screen-capture player is also sent as a binder, under code 5.
            _data.writeStrongBinder(player != null ? player.asBinder() : null);
            this.remote.transact(5, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void unregisterScreenCapCallback() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            this.remote.transact(6, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void registerCallback(ICopyCallback cb) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            // DocumentServiceConnection passes DocumentActivity's serverListener here, under code
            // 7.
            _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
            this.remote.transact(7, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    @Override
    public void unregisterCallback() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.IServerRegister");
            // Codes 1 to 8 are all in use, so a new method needs an unused code on both sides.
            this.remote.transact(8, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }
}
