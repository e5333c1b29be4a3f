/*
 * Holds the process-wide list of live WebSocket connections. addClient records a connection and
 * starts its read loop on a cached thread pool, broadcast sends text to each one, and removeClient
 * and closeAll drop them. The copy-on-write list lets broadcast iterate over a snapshot while
 * reader threads remove themselves.
 */
package com.belnenex.emedia.server.websocket;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebSocketManager {

    private static WebSocketManager instance;
    private List clients = new CopyOnWriteArrayList();
    private ExecutorService executor = Executors.newCachedThreadPool();

    private WebSocketManager() {
    }

    public static synchronized WebSocketManager getInstance() {
        if (instance == null)
            instance = new WebSocketManager();
        return instance;
    }

    public void addClient(WebSocketConnection client) {
        clients.add(client);
        executor.execute(client);
    }

    /**
     * A failing send is logged and the remaining clients still receive the text.
     */
    public void broadcast(String content) throws IOException {
        Iterator iterator = clients.iterator();
        while (iterator.hasNext()) {
            WebSocketConnection client = (WebSocketConnection) iterator.next();
            try {
                client.send(content);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void closeAll() {
        Iterator iterator = clients.iterator();
        while (iterator.hasNext()) {
            WebSocketConnection client = (WebSocketConnection) iterator.next();
            client.close();
        }
        clients.clear();
    }

    public void removeClient(WebSocketConnection client) {
        // The socket is closed only if the connection already marked itself closed, for example
        // after a close frame.
        if (client.isClosed()) {
            client.close();
        }
        clients.remove(client);
    }

}
