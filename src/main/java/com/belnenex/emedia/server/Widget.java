/*
 * App widget that rebuilds its RemoteViews on each update. A tap opens CifsClientActivity. It
 * shows the hotspot name as an ID, the Wi-Fi summary and signal icon kept in CifsServer statics,
 * the MAC address, a registration tip when the status is non-zero, and a QR code of the fixed link
 * text. It also sets CifsServer.welcomeTextSize from the locale's country.
 */
package com.belnenex.emedia.server;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.belnenex.emedia.server.utils.WifiApManager;
import com.belnenex.registration.NetworkUtil;
import com.zalletia.belnenex.server.utils.RegistrationHelper;

import java.util.Locale;

public class Widget extends AppWidgetProvider{
	private RemoteViews remoteViews;
	private ComponentName componentName;
	private String macAddress;
	private String ssid;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		try {
			// A failure while reading the MAC address or the summary is ignored, leaving these
			// fields as they were.
			macAddress = NetworkUtil.getLocalIpAndMac(context)[1];
			ssid = CifsServer.wifiSummary;
			
		} catch (Exception e1) {
		}
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		componentName = new ComponentName(context, Widget.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,CifsClientActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	
		remoteViews.setOnClickPendingIntent(R.id.widget_all, pendingIntent);
    
		
		remoteViews.setTextViewText(R.id.sharename, 
				"ID: "+ WifiApManager.getSsid(context));
		Spannable text = new SpannableString(context.getString(R.string.EMedia));
		Locale locale = context.getResources().getConfiguration().locale;
		String country = locale.getCountry();
		// For country codes CN and TW, the first 11 characters of the welcome string get size 38,
		// so that string must have at least 11 characters or setSpan throws. Other countries only
		// set the size to 30 and leave the welcome text untouched.
		if (country.equalsIgnoreCase("cn") || country.equalsIgnoreCase("tw")) {
			CifsServer.welcomeTextSize = 38;
			
			text.setSpan(new AbsoluteSizeSpan(CifsServer.welcomeTextSize), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			remoteViews.setCharSequence(R.id.welcome_text, "setText", text);	
		} else {
			CifsServer.welcomeTextSize = 30;
		}
		remoteViews.setImageViewResource(R.id.wifi_signal, CifsServer.wifiSignalIcon);
		if (RegistrationHelper.checkStatus(context) != 0) {
			remoteViews.setViewVisibility(R.id.widget_reg_tip, View.VISIBLE);
		}
		

		remoteViews.setTextViewText(R.id.wordcup,"www.vendor.example/multicenters/windows-ios-andoid");

		try {
			// The QR image is 155 by 155 pixels; on WriterException it is logged and the image is
			// left unchanged.
			remoteViews.setImageViewBitmap(R.id.qc, CifsClientActivity.encodeBitmap("www.vendor.example/multicenters/windows-ios-andoid",BarcodeFormat.QR_CODE, 155, 155));

		} catch (WriterException e) {
			e.printStackTrace();
		}
		// The SSID text is kept as it was when no summary is available.
		if (ssid!=null)
			remoteViews.setTextViewText(R.id.wifi_ssid, ssid);
		remoteViews.setTextViewText(R.id.wifi_mac, "MAC:"+macAddress);
		// Updates every instance of this provider through its component name rather than only the
		// given appWidgetIds.
		appWidgetManager.updateAppWidget(componentName, remoteViews);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	
}
