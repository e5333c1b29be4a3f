/*
 * Decodes images from a file or a byte buffer so that neither side is much over 1280 pixels. A
 * bounds-only pass reads the size, a sample factor is picked from it, and a second pass decodes.
 * One lazily created instance is shared through getInstance.
 */
package com.belnenex.emedia.server.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
	
	private static BitmapLoader instance = null;
	
	private BitmapLoader() {
		
	}
	
	public static BitmapLoader getInstance() {
		if (instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}
	
	/**
	 * Only the first size() bytes of the backing array are decoded; the rest is spare capacity.
	 */
	public Bitmap decodeBuffer(ExpandableByteBuffer buffer) {
		return decodeBytes(buffer.getBuffer(), buffer.size());
	}
	
	public Bitmap decodeFile(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		// Downsample so that neither side exceeds 1280 pixels
		final int height = (int) Math.ceil(opts.outHeight / 1280.0f);
		// Example: a 4000x3000 image gives ceil(3000/1280)=3 and ceil(4000/1280)=4, so
		// inSampleSize 4 asks for about 1000x750; images up to 1280 on both sides keep 1.
		final int width = (int) Math.ceil(opts.outWidth / 1280.0f);
		if (height > 1 || width > 1) {
			if (height > width) {
				opts.inSampleSize = height;
			}
			else {
				opts.inSampleSize = width;
			}
		}
		opts.inJustDecodeBounds = false;
		if (bmp != null) {
			bmp.recycle();
		}
		return BitmapFactory.decodeFile(path, opts);
	}
	
	public Bitmap decodeBytes(final byte[] bytes, int length) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, length, opts);
		final int height = (int) Math.ceil(opts.outHeight / 1280.0f);
		final int width = (int) Math.ceil(opts.outWidth / 1280.0f);
		if (height > 1 || width > 1) {
			if (height > width) {
				opts.inSampleSize = height;
			}
			else {
				opts.inSampleSize = width;
			}
		}
		opts.inJustDecodeBounds = false;
		if (bmp != null) {
			bmp.recycle();
		}
		return BitmapFactory.decodeByteArray(bytes, 0, length, opts);
	}
}
