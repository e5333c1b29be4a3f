/*
 * Builds a list of every installed package that has a launch intent, once at construction, and
 * serializes it into one length-prefixed byte array. collectApps fills the entries and adds up
 * their encoded size in totalSize; toBytes allocates exactly totalSize bytes and writes the fields
 * in the same order. The two methods must change together whenever a field is added or its
 * encoding changes. Icons are drawn to a bitmap and stored as PNG bytes, and all integers are
 * little-endian via writeInt.
 */
package com.belnenex.emedia.server;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppListEncoder {
	private Context context;
	private PackageManager packageManager;
	private int totalSize = 0;

	private ArrayList apps = new ArrayList();

	public AppListEncoder(Context paramContext) {
		this.context = paramContext;
		this.packageManager = paramContext.getPackageManager();
		collectApps();
	}

	// writes a little-endian int and returns the offset behind it
	public static int writeInt(byte[] buffer, int value,
			int offset) {
		buffer[(offset + 3)] = (byte) (value >> 24);
		buffer[(offset + 2)] = (byte) (value >> 16);
		buffer[(offset + 1)] = (byte) (value >> 8);
		buffer[(offset + 0)] = (byte) (value >> 0);
		return offset + 4;
	}

	/**
	 * Draws the drawable at its intrinsic size onto a new bitmap of that same size, so the
	 * bitmap's dimensions follow the drawable's reported size.
	 */
	public static Bitmap drawableToBitmap(Drawable paramDrawable) {
		int width = paramDrawable.getIntrinsicWidth();
		int height = paramDrawable.getIntrinsicHeight();
		Bitmap.Config localConfig;
		// An opaque drawable fits RGB_565; anything else needs the alpha of ARGB_8888.
		if (paramDrawable.getOpacity() != PixelFormat.OPAQUE)
			localConfig = Bitmap.Config.ARGB_8888;
		else
			localConfig = Bitmap.Config.RGB_565;
		Bitmap localBitmap = Bitmap.createBitmap(width, height, localConfig);
		Canvas localCanvas = new Canvas(localBitmap);
		paramDrawable.setBounds(0, 0,
				paramDrawable.getIntrinsicWidth(),
				paramDrawable.getIntrinsicHeight());
		paramDrawable.draw(localCanvas);
		return localBitmap;
	}

	private boolean isSystemApp(PackageInfo paramPackageInfo) {
		return (ApplicationInfo.FLAG_SYSTEM & paramPackageInfo.applicationInfo.flags) != 0;
	}

	private byte[] toPngBytes(Bitmap paramBitmap) {
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		paramBitmap.compress(Bitmap.CompressFormat.PNG, 100,
				localByteArrayOutputStream);
		return localByteArrayOutputStream.toByteArray();
	}

	private boolean isUpdatedSystemApp(PackageInfo paramPackageInfo) {
		return (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP & paramPackageInfo.applicationInfo.flags) != 0;
	}

	/**
	 * A package counts as a user app only when neither the system flag nor the updated-system flag
	 * is set, so an updated system app is not a user app.
	 */
	private boolean isUserApp(PackageInfo paramPackageInfo) {
		return !(isSystemApp(paramPackageInfo))
				&& (!isUpdatedSystemApp(paramPackageInfo));
	}

	/**
	 * Runs from the constructor. For each kept package it adds to totalSize the byte length of
	 * each string, 4 for the version code and the icon's byte length; the length prefixes are
	 * added once after the loop. Lengths come from getBytes() in the default charset, the same
	 * call toBytes uses, so the counted and written lengths agree.
	 */
	void collectApps() {
		List<PackageInfo> localList = this.context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < localList.size(); i++) {
			PackageInfo localPackageInfo = localList.get(i);
			// Packages with no launch intent are skipped and add nothing to totalSize.
			if (this.packageManager
					.getLaunchIntentForPackage(localPackageInfo.packageName) == null)
				continue;
			AppEntry localAppEntry = new AppEntry(this);
			localAppEntry.label = localPackageInfo.applicationInfo
					.loadLabel(this.context.getPackageManager()).toString();
			this.totalSize += localAppEntry.label.getBytes().length;
			localAppEntry.packageName = localPackageInfo.packageName;
			this.totalSize += localPackageInfo.packageName.getBytes().length;
			localAppEntry.versionName = localPackageInfo.versionName;
			// A missing version name becomes "1.0", so a string, and therefore a length, is always
			// present for it.
			if (localAppEntry.versionName == null)
				localAppEntry.versionName = "1.0";
			this.totalSize += localAppEntry.versionName.getBytes().length;
			int versionCode;
			// User apps report version code 0, while system and updated system apps report their
			// real one.
			if (isUserApp(localPackageInfo))
				versionCode = 0;
			else
				versionCode = localPackageInfo.versionCode;
			localAppEntry.versionCode = versionCode;
			this.totalSize += 4;
			localAppEntry.icon = toPngBytes(drawableToBitmap(localPackageInfo.applicationInfo
					.loadIcon(this.context.getPackageManager())));
			this.totalSize += localAppEntry.icon.length;
			localAppEntry.prepare();
			this.apps.add(localAppEntry);
		}
		// header int plus five length/value ints per entry
		this.totalSize += 4 + 4 * (5 * this.apps.size());
	}

	/**
	 * Writes totalSize as the first int, then, for each entry in list order, the label, package
	 * name and version name each as a length plus bytes, the constant 4 with the version code, and
	 * the icon length with its bytes. Example: a 4-byte label, 3-byte package, 3-byte version and
	 * 100-byte icon give 4 + (4+4)+(4+3)+(4+3)+(4+4)+(4+100) = 138, the same as totalSize. With no
	 * entries the result is just a 4-byte header holding 4.
	 */
	public byte[] toBytes() {
		byte[] arrayOfByte = new byte[this.totalSize];
		writeInt(arrayOfByte, this.totalSize, 0);
		int offset = 4;
		for (int j = 0; j < this.apps.size(); j++) {
			AppEntry localAppEntry = (AppEntry) this.apps.get(j);
			writeInt(arrayOfByte, localAppEntry.label.getBytes().length, offset);
			offset += 4;
			System.arraycopy(localAppEntry.label.getBytes(), 0, arrayOfByte, offset,
					localAppEntry.label.getBytes().length);
			offset += localAppEntry.label.getBytes().length;
			writeInt(arrayOfByte, localAppEntry.packageName.getBytes().length,
					offset);
			offset += 4;
			System.arraycopy(localAppEntry.packageName.getBytes(), 0, arrayOfByte, offset,
					localAppEntry.packageName.getBytes().length);
			offset += localAppEntry.packageName.getBytes().length;
			writeInt(arrayOfByte, localAppEntry.versionName.getBytes().length,
					offset);
			offset += 4;
			System.arraycopy(localAppEntry.versionName.getBytes(), 0, arrayOfByte, offset,
					localAppEntry.versionName.getBytes().length);
			offset += localAppEntry.versionName.getBytes().length;
			// The version code is framed like the other fields, with its own length prefix of 4.
			writeInt(arrayOfByte, 4, offset);
			offset += 4;
			writeInt(arrayOfByte, localAppEntry.versionCode, offset);
			offset += 4;
			writeInt(arrayOfByte, localAppEntry.icon.length, offset);
			offset += 4;
			System.arraycopy(localAppEntry.icon, 0, arrayOfByte, offset,
					localAppEntry.icon.length);
			offset += localAppEntry.icon.length;
		}
		return arrayOfByte;
	}
}
