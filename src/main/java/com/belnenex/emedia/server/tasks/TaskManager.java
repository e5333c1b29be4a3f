/*
 * Keeps the open control connections in a concurrent map keyed by client key, so submit, send and
 * stop can run on different threads; send reaches one host's writers, and stop closes each writer,
 * then empties the map.
 */
package com.belnenex.emedia.server.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open control connections by key ("ip:millis").
 */
public class TaskManager {
	private final Map<String, ResponseWriter> writers = new ConcurrentHashMap<String, ResponseWriter>();

	public static TaskManager create() {
		return new TaskManager();
	}

	public void submit(String key, ResponseWriter writer) {
		writers.put(key, writer);
	}

	/** Sends to every connection of the host. */
	public void send(String host, byte[] data) {
		for (Map.Entry<String, ResponseWriter> entry : writers.entrySet()) {
			// The colon in the prefix keeps host "h1" from matching a key such as "h12:5000".
			if (entry.getKey().startsWith(host + ":")) {
				entry.getValue().send(data);
			}
		}
	}

	public void stop() {
		for (ResponseWriter writer : writers.values()) {
			writer.close();
		}
		writers.clear();
	}
}
