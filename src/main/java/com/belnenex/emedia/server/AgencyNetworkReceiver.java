package com.belnenex.emedia.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.belnenex.registration.NetworkUtil;

/**
 * Turns Wi-Fi, hotspot and connectivity broadcasts into messages on the agency's handler. It posts
 * only codes and may start AppDownloadServer. It never touches views itself.
 */
class AgencyNetworkReceiver extends BroadcastReceiver {

    final AgencyActivity agency;

    AgencyNetworkReceiver(AgencyActivity agency) {
        this.agency = agency;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // The extra may be absent. The broadcast is then ignored rather than treated as a
            // disconnect.
            Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (parcelableExtra != null) {
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                if (networkInfo.isConnected()) {
                    agency.handler.sendEmptyMessageDelayed(1, 100);
                } else {
                    agency.handler.sendEmptyMessage(2);
                }
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // The default, WIFI_STATE_UNKNOWN, matches no case, so a missing state does nothing.
            int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (extra) {
                case WifiManager.WIFI_STATE_ENABLED:
                    agency.handler.sendEmptyMessageDelayed(1, 1000);
                    if (!NetworkUtil.getLocalIpAndMac(agency)[0].equals("0.0.0.0") && !agency.isServiceRunning("com.belnenex.cvt.server.AppDownloadServer")) {
                        agency.startService(new Intent(agency, AppDownloadServer.class));
                    }
                    break;
            }
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // The default of 0 matches neither case, so a missing state is ignored.
            int extra = intent.getIntExtra("wifi_state", 0);
            switch (extra) {
                case WifiManager.WIFI_AP_STATE_DISABLED:
                    agency.handler.sendEmptyMessageDelayed(2, 1000);
                    break;
                case WifiManager.WIFI_AP_STATE_ENABLED:
                    agency.handler.sendEmptyMessageDelayed(1, 1000);
                    if (!NetworkUtil.getLocalIpAndMac(agency)[0].equals("0.0.0.0") && !agency.isServiceRunning("com.belnenex.cvt.server.AppDownloadServer")) {
                        agency.startService(new Intent(agency, AppDownloadServer.class));
                    }
                    break;
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // getExtras() must be non-null here. A null NetworkInfo counts as disconnected.
            NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                agency.handler.sendEmptyMessageDelayed(1, 100);
                if (!NetworkUtil.getLocalIpAndMac(agency)[0].equals("0.0.0.0") && !agency.isServiceRunning("com.belnenex.cvt.server.AppDownloadServer")) {
                    agency.startService(new Intent(agency, AppDownloadServer.class));
                }
            } else {
                agency.handler.sendEmptyMessageDelayed(2, 1000);
            }
        }
    }
}
