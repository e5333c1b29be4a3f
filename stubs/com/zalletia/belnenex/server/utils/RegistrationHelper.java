/*
 * Stand-in for the vendor's licence module (com.zalletia.belnenex.server.utils.RegistrationHelper),
 * which is not part of this project. The licence server cannot be had here: this stand-in ALWAYS
 * refuses (checkStatus and syncRegistration never return 0, the "registered" answer).
 */
package com.zalletia.belnenex.server.utils;

import android.content.Context;
import android.provider.Settings;

import com.belnenex.registration.NetworkUtil;

public class RegistrationHelper {

	private static final String PREFS = "registration";

	/** 0 means registered; the stand-in never answers 0. */
	public static int checkStatus(Context context) {
		return -1;
	}

	/** 0 means the series was registered with the licence server; the stand-in always refuses. */
	public static int syncRegistration(String series) {
		return -1;
	}

	public static String getSeries(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getAppMode(Context context) {
		return "";
	}

	public static String getMacAddress() {
		return NetworkUtil.getLocalIpAndMac(null)[1];
	}

	public static void saveMac(Context context, String mac) {
		context.getSharedPreferences(PREFS, 0).edit().putString("mac", mac).commit();
	}

	public static void saveChipMsg(Context context, String msg) {
		context.getSharedPreferences(PREFS, 0).edit().putString("chip", msg).commit();
	}
}
