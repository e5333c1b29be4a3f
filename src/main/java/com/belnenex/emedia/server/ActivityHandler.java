package com.belnenex.emedia.server;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.belnenex.emedia.server.utils.WifiApManager;
import com.belnenex.registration.NetworkUtil;

class ActivityHandler extends Handler {

    /**
     * Activity whose views and fields every message reads or updates; held for the whole lifetime
     * of this handler.
     */
    final AgencyActivity activity;

    ActivityHandler(AgencyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: {
            String ip = NetworkUtil.getLocalIpAndMac(activity)[0];
            // An all-zero address counts as having no network yet. Message 1 is reposted on
            // activity.handler after one second, so this case repeats until a real address
            // appears.
            if (ip.equals("0.0.0.0")) {
                activity.handler.sendEmptyMessageDelayed(1, 1000);
                break;
            }
            // The connected network's SSID is the default; null becomes an empty string so the
            // HTML below never contains the word null.
            String ssid = activity.wifiManager.getConnectionInfo().getSSID();
            if (ssid == null) {
                ssid = "";
            }
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // While the device's own hotspot is enabled or enabling, the hotspot name replaces the
            // client SSID and the hotspot variant of the install string is used. Both variants
            // insert the hotspot name from WifiApManager.
            if (wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED
                    || wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLING) {
                ssid = WifiApManager.getSsid(activity);
                TextView appInstallinstruction = (TextView) activity.findViewById(R.id.app_install_title);
                appInstallinstruction.setText(Html.fromHtml(String.format(activity.getString(R.string.app_install_title),
                        activity.deviceName,
                        "<font color=\"#DB881B\">" + WifiApManager.getSsid(activity) + "</font>",
                        activity.deviceName)));
            } else {
                TextView appInstallinstruction = (TextView) activity.findViewById(R.id.app_install_title);
                appInstallinstruction.setText(Html.fromHtml(String.format(activity.getString(R.string.app_install_title1),
                        activity.deviceName,
                        "<font color=\"#DB881B\">" + WifiApManager.getSsid(activity) + "</font>",
                        activity.deviceName)));
            }
            // Only the name is wrapped in a font tag, so after Html.fromHtml just the name appears
            // coloured.
            ssid = "<font color=\"#DB881B\">" + ssid + "</font>";
            TextView network = (TextView) activity.findViewById(R.id.ssid);
            network.setText(Html.fromHtml(String.format(activity.getString(R.string.network_setting_title),
                    ssid)));

            String clientIpInstruction1 = String.format(
                    activity.getString(R.string.app_download_title),
                    "<font color=\"#DB881B\">http://" + ip + "</font>",
                    activity.deviceName, activity.deviceName, activity.deviceName);

            activity.clientIpView.setText(Html
                    .fromHtml(clientIpInstruction1));
            
            // Plain URL text, with no markup.
            activity.httpTextView.setText("http://" + ip);	
            break;
        }
        case 2:
            String nip = NetworkUtil.getLocalIpAndMac(activity)[0];
            if (nip.equals("0.0.0.0")) {
                TextView network = (TextView) activity.findViewById(R.id.ssid);
                network.setText(String.format(
                        activity.getString(R.string.network_setting_title), ""));
                String clientIpInstruction1 = String.format(
                        activity.getString(R.string.app_download_title), "",
                        activity.deviceName, activity.deviceName, activity.deviceName);
                activity.clientIpView.setText(clientIpInstruction1);
                activity.httpTextView.setText("");
            }
            break;
        case 3:
            activity.finish();
            break;
        default:
            break;
        }
    }
}
