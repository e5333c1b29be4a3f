/*
 * Server side of IScreenCapPlayerCallback: an implementation subclasses this stub, and onTransact
 * turns codes 1, 2 and 3 from ScreenCapPlayerCallbackProxy into onStart, onFrame and onStop.
 * asInterface returns the local object when in-process and wraps other binders in that proxy.
 */
package com.belnenex.emedia.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ScreenCapPlayerCallbackStub extends Binder implements ScreenCapPlayerCallback {
    public ScreenCapPlayerCallbackStub() {
        // Needed for asInterface's local lookup; the descriptor must match the one the proxy
        // writes as its token.
        this.attachInterface(this, "com.belnenex.emedia.server.IScreenCapPlayerCallback");
    }

    public static ScreenCapPlayerCallback asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        } else {
            IInterface iin = obj.queryLocalInterface("com.belnenex.emedia.server.IScreenCapPlayerCallback");
            if (iin != null && iin instanceof ScreenCapPlayerCallback) {
                return (ScreenCapPlayerCallback)iin;
            } else {
                return new ScreenCapPlayerCallbackProxy(obj);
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
                data.enforceInterface("com.belnenex.emedia.server.IScreenCapPlayerCallback");
                this.onStart();
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("com.belnenex.emedia.server.IScreenCapPlayerCallback");
                // The delta comes first, then the presence marker. A zero marker yields a null
                // frame, and any other value rebuilds a BitmapData through its CREATOR.
                int _arg0 = data.readInt();
                BitmapData _arg1;
                if (0 != data.readInt()) {
                    _arg1 = (BitmapData) BitmapData.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }

                this.onFrame(_arg0, _arg1);
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("com.belnenex.emedia.server.IScreenCapPlayerCallback");
                this.onStop();
                reply.writeNoException();
                return true;
            // Answers the framework's descriptor query by writing the descriptor, without an
            // interface check.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.belnenex.emedia.server.IScreenCapPlayerCallback");
                return true;
            default:
                // Other codes fall back to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
