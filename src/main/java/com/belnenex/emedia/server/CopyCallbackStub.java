package com.belnenex.emedia.server;

/**
 * Local side of ICopyCallback. Subclasses implement getStatus, and remote calls arrive through
 * onTransact.
 */
public abstract class CopyCallbackStub extends android.os.Binder implements ICopyCallback
{
    /** Construct the stub at attach it to the interface. */
    public CopyCallbackStub()
    {
        this.attachInterface(this, "com.belnenex.emedia.server.ICopyCallback");
    }

    /**
     * Cast an IBinder object into an com.belnenex.emedia.server.ICopyCallback interface,
     * generating a proxy if needed.
     */
    public static ICopyCallback asInterface(android.os.IBinder obj)
    {
        if ((obj == null)) {
            return null;
        }
        // A binder from this process yields the object itself, so calls skip parceling. Only a
        // remote binder gets a proxy.
        android.os.IInterface iin = obj.queryLocalInterface("com.belnenex.emedia.server.ICopyCallback");
        if (((iin!=null)&&(iin instanceof ICopyCallback))) {
            return ((ICopyCallback)iin);
        }
        return new CopyCallbackProxy(obj);
    }

    @Override public android.os.IBinder asBinder()
    {
        return this;
    }

    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
        switch (code)
        {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString("com.belnenex.emedia.server.ICopyCallback");
                return true;
            }
            case 1:
            {
                // Rejects a parcel whose interface token differs from the one the proxy writes.
                data.enforceInterface("com.belnenex.emedia.server.ICopyCallback");
                String result = this.getStatus();
                // Must come before the string, matching readException and then readString in the
                // proxy.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
        }
        // Unknown codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
