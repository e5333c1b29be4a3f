/*
 * Server side of the IServerRegister interface, through which a peer registers or clears four
 * kinds of callback. onTransact reads each incoming callback binder and converts it with the
 * matching stub's asInterface before handing it to the abstract register method. The
 * implementation therefore receives a typed interface, local or proxied, or null. The four
 * unregister calls carry no arguments.
 */
package com.belnenex.emedia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ServerRegisterStub extends Binder implements ServerRegister {
    public ServerRegisterStub() {
        // attachInterface lets asInterface return this object directly to callers in the same
        // process.
        this.attachInterface(this, "com.belnenex.emedia.server.IServerRegister");
    }

    public static ServerRegister asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface("com.belnenex.emedia.server.IServerRegister");
            if (iin != null && iin instanceof ServerRegister) {
                return (ServerRegister)iin;
            } else {
                // Other binders are wrapped in ServerRegisterProxy so that calls go through
                // transact.
                return new ServerRegisterProxy(obj);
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
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                // readStrongBinder yields the caller's binder. A null binder becomes a null
                // callback, since PlayerCallbackStub.asInterface returns null for null.
                this.registerPlayerCallback(PlayerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                // Unregister reads nothing past the token, so only the interface check comes
                // before the call.
                this.unregisterPlayerCallback();
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                this.registerImagePlayerCallback(ImagePlayerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 4:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                this.unregisterImagePlayerCallback();
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                this.registerScreenCapCallback(ScreenCapPlayerCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                this.unregisterScreenCapCallback();
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                // Follows the same pattern as the other registrations, using
                // CopyCallbackStub.asInterface for the conversion.
                this.registerCallback(CopyCallbackStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case 8:
                data.enforceInterface("com.belnenex.emedia.server.IServerRegister");
                this.unregisterCallback();
                reply.writeNoException();
                return true;
            // Matches IBinder.INTERFACE_TRANSACTION and reports this stub's descriptor.
            case 1598968902:
                reply.writeString("com.belnenex.emedia.server.IServerRegister");
                return true;
            default:
                // Unknown codes fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
