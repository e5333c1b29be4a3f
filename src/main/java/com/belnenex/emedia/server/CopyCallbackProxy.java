package com.belnenex.emedia.server;

class CopyCallbackProxy implements ICopyCallback
{
    private android.os.IBinder mRemote;

    CopyCallbackProxy(android.os.IBinder remote)
    {
        mRemote = remote;
    }

    @Override public android.os.IBinder asBinder()
    {
        return mRemote;
    }


    /**
     * Sends transaction 1 and blocks for the reply, since flags 0 is not one-way. readException
     * rethrows a remote error. Both parcels are recycled on every path.
     */
    @Override public String getStatus() throws android.os.RemoteException
    {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        String _result;
        try {
            _data.writeInterfaceToken("com.belnenex.emedia.server.ICopyCallback");
            mRemote.transact(1, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readString();
        }
        finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
}
