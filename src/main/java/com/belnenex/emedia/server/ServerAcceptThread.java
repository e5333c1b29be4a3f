/*
 * Accept loop on the static server socket. Each new connection gets a four-second read timeout. If
 * a connection is already running, its input stream is closed and the loop waits in 100 ms steps
 * until socketBusy clears. The stream parser is then reset and a SocketReadTask thread serves the
 * new socket. Any exception ends the loop.
 */
package com.belnenex.emedia.server;

import java.net.Socket;

class ServerAcceptThread extends ControllableRunnable {

    ServerAcceptThread(CifsServer cifsServer) {
        this.server = cifsServer;
    }

    @Override
    public void run() {
        server.socketBusy = false;
        while (!stopped) {
            try {
                Socket accept = CifsServer.serverSocket.accept();
                accept.setSoTimeout(4000);
                if (server.running) {
                    server.inputStream.close();
                    while (server.socketBusy) {
                        Thread.sleep(100);
                    }
                }
                server.streamParser.reset();
                (new Thread(new SocketReadTask(this, accept))).start();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    final CifsServer server;
}
