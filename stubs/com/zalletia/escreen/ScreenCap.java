/*
 * Stand-in for the device's native screen grab (com.zalletia.escreen.ScreenCap, a vendor library
 * that is not part of this project). It cannot read the real screen: it returns a JPEG of a plain
 * black frame of the display's size.
 */
package com.zalletia.escreen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

public class ScreenCap {

	/** JPEG of the screen; never null. The arguments are the native call's and are not used. */
	public static byte[] ECloudCapScreen(int x, int y, int flags) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, metrics.widthPixels),
				Math.max(1, metrics.heightPixels), Bitmap.Config.RGB_565);
		frame.eraseColor(Color.BLACK);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
		frame.recycle();
		return out.toByteArray();
	}

	/** Releases the native grabber; the stand-in holds nothing. */
	public static void ECloudEScreenDeinit() {
	}
}
