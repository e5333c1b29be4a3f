/*
 * Shows a confirmation screen, sends an explicit broadcast to a BootReceiver class in another
 * package, and closes when its button is pressed.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class RegistrationOk extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// It must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registration_ok);
		// A failure to send the broadcast is only logged, so the screen still appears.
		try {
			Intent intent = new Intent("com.zalletia.intent.START_DLNA");
			intent.setClassName("com.zalletia.emedia",
					"com.zalletia.emedia.BootReceiver");
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.registration_btn).setOnClickListener(this);
	}
}
