package com.belnenex.emedia.server;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for registering and unregistering the screens' callbacks. The stub numbers its methods
 * 1 to 8 in this declaration order.
 */
public interface ServerRegister extends IInterface {
    void registerPlayerCallback(PlayerController cb) throws RemoteException;

    void unregisterPlayerCallback() throws RemoteException;

    void registerImagePlayerCallback(IRemotePlayer cb) throws RemoteException;

    void unregisterImagePlayerCallback() throws RemoteException;

    void registerScreenCapCallback(ScreenCapPlayerCallback player) throws RemoteException;

    void unregisterScreenCapCallback() throws RemoteException;

    void registerCallback(ICopyCallback cb) throws RemoteException;

    void unregisterCallback() throws RemoteException;
}
