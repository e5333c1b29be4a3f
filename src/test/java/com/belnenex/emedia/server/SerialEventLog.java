package com.belnenex.emedia.server;

import android.util.EventLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEventLog;

/**
 * Robolectric's event log behind one lock, as a device's log takes writers from any thread. Its plain list is not
 * thread-safe, and the app shows dialogs on several looper threads (OpenWifiAP's hotspot dialog, each ControlWifi's
 * wait dialog) that draw, and so log, at the same moment: a concurrent add could throw and kill a dialog's thread.
 * Set for every test in robolectric.properties.
 */
@Implements(EventLog.class)
public class SerialEventLog extends ShadowEventLog {

	@Implementation
	protected static synchronized int writeEvent(int tag, String str) {
		return ShadowEventLog.writeEvent(tag, str);
	}

	@Implementation
	protected static synchronized int writeEvent(int tag, Object... list) {
		return ShadowEventLog.writeEvent(tag, list);
	}

	@Implementation
	protected static synchronized int writeEvent(int tag, int value) {
		return ShadowEventLog.writeEvent(tag, value);
	}

	@Implementation
	protected static synchronized int writeEvent(int tag, float value) {
		return ShadowEventLog.writeEvent(tag, value);
	}

	@Implementation
	protected static synchronized int writeEvent(int tag, long value) {
		return ShadowEventLog.writeEvent(tag, value);
	}
}
