package com.belnenex.emedia.server;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Pumps bytes from the client socket into the server's stream parser until the stream ends or
 * readEnded is set.
 */
class SocketReadTask implements Runnable{
    private final Socket clientSocket;

    final ServerAcceptThread session;

    SocketReadTask(ServerAcceptThread session, Socket clientSocket) {
        this.session = session;
        this.clientSocket=clientSocket;
    }

    @Override
    public void run(){
        // Cleanup is skipped only when the read timed out
        boolean cleanUp = false;
        session.server.socketBusy = true;
        try {

            session.server.inputStream = clientSocket.getInputStream();
            clientSocket.setReceiveBufferSize(32 * 1024);
            clientSocket.setKeepAlive(true);
            byte[] buffer = new byte[16 * 1024];
            int count;
            session.server.running = true;
            // The loop also stops when something else sets readEnded, not only at end of stream.
            while (!session.server.readEnded) {
                count = session.server.inputStream.read(buffer);
                // read() returns -1 at end of stream. Setting the flag and continuing ends the
                // loop on the next check.
                if (count == -1) {
                    session.server.readEnded = true;
                    continue;
                }
                // The buffer is reused on every pass, so only the first count bytes are valid each
                // time.
                session.server.streamParser.feed(buffer, count);
            }
            cleanUp = true;
        }
        catch (SocketTimeoutException e) {
        } catch (IOException e) {
            e.printStackTrace();
            cleanUp = true;
        }

        try {
            session.server.inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The flag is cleared so that the next read task can loop again.
        session.server.readEnded = false;
        // After a timeout, the worker and the connected flag are left untouched.
        if (cleanUp) {
            if (session.server.screenCapCallback != null) {
                try {
                    session.server.screenCapCallback.onStop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            session.server.stopWorker();
            session.server.connected = false;
        }
        session.server.socketBusy = false;
    }

}
