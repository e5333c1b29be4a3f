package com.belnenex.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belnenex.emedia.server.RegistrationOk;
import com.zalletia.belnenex.server.utils.RegistrationHelper;

/**
 * Registration screen opened while the device is unregistered: registers its series off the main
 * thread; on success opens RegistrationOk and closes, otherwise shows that registration failed.
 */
public class RegistrationActivity extends Activity {

	TextView messageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageView = new TextView(this);
		setContentView(messageView);
		final String series = RegistrationHelper.getSeries(this);
		new Thread(new Runnable() {
			public void run() {
				final int result = RegistrationHelper.syncRegistration(series);
				runOnUiThread(new Runnable() {
					public void run() {
						if (result == 0) {
							startActivity(new Intent(RegistrationActivity.this, RegistrationOk.class));
							finish();
						} else {
							messageView.setText("Registration failed: " + series);
						}
					}
				});
			}
		}).start();
	}
}
