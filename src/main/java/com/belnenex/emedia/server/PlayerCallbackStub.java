/*
 * Server side of the IPlayerCallback interface: a PlayerController implementation extends this
 * class. Its onTransact decodes each numbered call from PlayerCallbackProxy into the matching
 * abstract method and writes any result back into the reply. asInterface is the entry point for a
 * received binder; it returns the local object in-process and a PlayerCallbackProxy across
 * processes.
 */
package com.belnenex.emedia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PlayerCallbackStub extends Binder implements PlayerController {
    public PlayerCallbackStub() {
        // Lets queryLocalInterface find this object, which asInterface relies on to skip parceling
        // within one process.
        this.attachInterface(this, "com.belnenex.emedia.server.IPlayerCallback");
    }

    public static PlayerController asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface("com.belnenex.emedia.server.IPlayerCallback");
            // The instanceof check keeps a local object that is not a PlayerController from being
            // cast; such a binder falls through to a proxy.
            if (iin != null && iin instanceof PlayerController) {
                return (PlayerController)iin;
            } else {
                return new PlayerCallbackProxy(obj);
            }
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            case 1:
                // enforceInterface rejects a parcel whose leading token is not this descriptor,
                // before any argument is read.
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                int _result = this.getPosition();
                // The no-exception marker comes before the result because the proxy calls
                // readException before readInt.
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            case 2:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                int _result1 = this.getDuration();
                reply.writeNoException();
                reply.writeInt(_result1);
                return true;
            case 3:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                this.seekTo(data.readInt());
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                this.start();
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                this.pause();
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                this.stop();
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                this.release();
                reply.writeNoException();
                return true;
            case 8:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                this.setVolume(data.readInt());
                reply.writeNoException();
                return true;
            case 9:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                String _arg0 = data.readString();
                // Reads the int written for the boolean; any non-zero value, not only 1, counts as
                // true.
                boolean _arg1 = 0 != data.readInt();
                this.setDataSource(_arg0, _arg1);
                reply.writeNoException();
                return true;
            case 10:
                data.enforceInterface("com.belnenex.emedia.server.IPlayerCallback");
                String _result2 = this.getDataSource();
                reply.writeNoException();
                reply.writeString(_result2);
                return true;
            // This literal equals IBinder.INTERFACE_TRANSACTION, the code the framework uses to
            // ask a binder for its descriptor.
            case 1598968902:
                reply.writeString("com.belnenex.emedia.server.IPlayerCallback");
                return true;
            default:
                // Unknown codes go to Binder, which handles the framework's own transactions and
                // otherwise returns false.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
