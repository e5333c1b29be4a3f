package com.belnenex.emedia.server;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface whose only call, getStatus, is transaction code 1 in both stub and proxy.
 */
public interface ICopyCallback extends IInterface
{
    String getStatus()
            throws RemoteException;
}
