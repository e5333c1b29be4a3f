package com.belnenex.emedia.server;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for registering callbacks and driving the server. The stub numbers its methods
 * 1 to 8 in this declaration order.
 */
public interface ServerRegister extends IInterface {
    void registerPlayerCallback(PlayerController cb) throws RemoteException;

    void startServer() throws RemoteException;

    void registerImagePlayerCallback(IRemotePlayer cb) throws RemoteException;

    void stopServer() throws RemoteException;

    void registerScreenCapCallback(ScreenCapPlayerCallback player) throws RemoteException;

    void pauseServer() throws RemoteException;

    void registerCallback(ICopyCallback cb) throws RemoteException;

    void resetServer() throws RemoteException;
}
