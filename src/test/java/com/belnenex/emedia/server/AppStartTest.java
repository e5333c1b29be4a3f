/*
 * Launches the app through its launcher intent under Robolectric, then checks that the status
 * label shows the waiting text and that CifsServer was among the services started.
 */
package com.belnenex.emedia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherShowsWaitingAndStartsTheService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume, so everything done in
		// onCreate has run.
		CifsClientActivity activity = Robolectric.buildActivity(CifsClientActivity.class, launch).setup().get();

		TextView status = activity.findViewById(R.id.connect_staus);
		assertEquals(activity.getString(R.string.staus_waiting), status.getText().toString());
		List<String> started = new ArrayList<>();
		// Every started service is drained, because CifsServer need not be the first one; the
		// printed list becomes the failure message.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.toString(), started.contains(CifsServer.class.getName()));
	}
}
