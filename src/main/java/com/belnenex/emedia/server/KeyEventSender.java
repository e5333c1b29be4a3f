package com.belnenex.emedia.server;

import android.app.Instrumentation;
import android.content.Context;
import android.view.KeyEvent;

public class KeyEventSender {
	private Context context;
	private Instrumentation instrumentation = new Instrumentation();

	public KeyEventSender(Context context) {
		this.context = context;
	}

	/**
	 * Injects a key down followed by a key up. sendKeySync blocks and must not run on the main
	 * thread.
	 */
	public void sendKeyPress(int keyCode) {
		KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		instrumentation.sendKeySync(downEvent);

		KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
		instrumentation.sendKeySync(upEvent);
	}
}
