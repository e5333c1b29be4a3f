/*
 * Accept loop for the control socket. Each client gets a session key built from its host address
 * and the accept time in milliseconds. The key is recorded in CifsServer.sessions and reported to
 * the app context's connection listener when one is set.
 */
package com.belnenex.emedia.server;

import android.util.Log;

import com.belnenex.emedia.server.tasks.ResponseWriter;

import java.net.Socket;

class ConnectionAcceptor extends ControllableRunnable {

    final CifsServer server;

    ConnectionAcceptor(CifsServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.started = false;
        // The loop runs while stopped is false. Any exception ends it, and then started becomes
        // true.
        while(!stopped) {
            try {
                Log.i("CifsServer", "waiting for a client!");
                Socket client = CifsServer.controlSocket.accept();
                String host = client.getInetAddress().getHostAddress();
                String key = host + ":" + System.currentTimeMillis();
                CifsServer.sessions.put(key, "EMedia");
                // 触发 onConnected
                if (server.appContext.getConnection() != null) {
                    server.appContext.getConnection().onConnected(key);
                }
                // The same key identifies the client in sessions, in the onConnected call and in
                // the task manager, and the ResponseWriter also receives the shared executor and
                // the accepted socket.
                server.taskManager.submit(key, new ResponseWriter(key, server, CifsServer.executor, client));
                continue;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        server.started = true;
    }
}
