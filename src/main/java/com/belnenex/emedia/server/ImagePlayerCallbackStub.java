/*
 * Server side of a Binder interface under the IImagePlayerCallback descriptor: an implementer of
 * IRemotePlayer subclasses this stub, and onTransact unpacks each incoming call code into one of
 * its methods. The static asInterface turns a received IBinder into an IRemotePlayer. It gives
 * back the local object when caller and stub share a process and a proxy otherwise. The
 * constructor's attachInterface is what makes that local lookup succeed, so both must use the same
 * descriptor string.
 */
package com.belnenex.emedia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ImagePlayerCallbackStub extends Binder implements IRemotePlayer {
    public ImagePlayerCallbackStub() {
        // Registers this object under the descriptor so that queryLocalInterface on it returns
        // this instead of null.
        this.attachInterface(this, "com.belnenex.emedia.server.IImagePlayerCallback");
    }

    /**
     * Returns null for a null binder rather than building a proxy around it.
     */
    public static IRemotePlayer asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface("com.belnenex.emedia.server.IImagePlayerCallback");
            if (iin != null && iin instanceof IRemotePlayer) {
                return (IRemotePlayer)iin;
            } else {
                // Any binder not found locally, including one whose local interface is not an
                // IRemotePlayer, is wrapped so that calls go through transact.
                return new ImagePlayerCallbackProxy(obj);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Each case first checks the interface token the caller wrote, then reads arguments in the
        // order they were written, and writes the no-exception marker before any result.
        switch(code) {
            case 1:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.stop();
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.openUrl(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                // Java evaluates arguments left to right, so the first string in the parcel
                // becomes the first parameter; reordering these reads breaks the match with the
                // caller's write order.
                this.showMedia(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.seekTo(data.readInt());
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.setPosition(data.readFloat(), data.readFloat(), data.readFloat());
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.setRotation(data.readFloat(), data.readFloat(), data.readFloat());
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.pause();
                reply.writeNoException();
                return true;
            case 8:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                String _result = this.getState();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            case 9:
                data.enforceInterface("com.belnenex.emedia.server.IImagePlayerCallback");
                this.resume();
                reply.writeNoException();
                return true;
            case INTERFACE_TRANSACTION:
                reply.writeString("com.belnenex.emedia.server.IImagePlayerCallback");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
