/*
 * Handles server messages on the thread of the server's handler, mostly working on shared state
 * held in static CifsServer fields. Several codes reschedule themselves: 1 every 5 seconds until
 * the server is destroyed, 7 every 30 seconds while a companion service is down, and 11 every 2
 * seconds while the SSID is missing or registration is incomplete. Work that waits on the network,
 * joining Wi-Fi and opening the hotspot, is moved to new looper threads. The widget codes build a
 * fresh RemoteViews each time and replace the widget's whole layout with it.
 */
package com.belnenex.emedia.server;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalletia.belnenex.server.utils.RegistrationHelper;
import com.belnenex.emedia.server.utils.VendorApi;
import com.belnenex.emedia.server.utils.WifiApManager;
import com.belnenex.registration.NetworkUtil;

import java.net.DatagramSocket;
import java.util.ArrayList;

/**
 * Main-thread dispatcher for the server. Codes: 0 hide pointer, 1 broadcast loop, 2/3/6 toasts,
 * 4 join a Wi-Fi network, 5 open the hotspot, 7 companion check, 10 stop capture, 11/12 widget refresh.
 */
class ServerHandler extends Handler {
    final CifsServer server;

    ServerHandler(CifsServer cifsServer) {
        this.server = cifsServer;
    }

    @Override
    public void handleMessage(Message message) {
        // Reset to 1 on every message; only code 7 uses it.
        int allRunning = 1;
        switch (message.what) {
            case 0:
                try {
                    // Any failure of the vendor call is ignored.
                    VendorApi.call(this.server.windowManager, "setMouseShowEnable", false);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1:
                try {
                    // A send failure is ignored so the 5-second cycle keeps running.
                    this.server.sendBroadcastPacket();
                } catch (Exception e) {
                }
                // The socket is rebuilt when the server is alive and either the receiver has
                // stopped or the socket is missing or closed. Example: an open socket with a
                // running receiver means no rebuild, while a stopped receiver means a rebuild even
                // with an open socket.
                if (!(this.server.destroyed || !this.server.receiverStopped && CifsServer.broadcastSocket != null && !CifsServer.broadcastSocket.isClosed())) {
                    if (CifsServer.broadcastSocket != null) {
                        // The old socket is closed first because the new one binds the same fixed
                        // port.
                        CifsServer.broadcastSocket.disconnect();
                        CifsServer.broadcastSocket.close();
                        CifsServer.broadcastSocket = null;
                    }
                    // If binding fails, broadcastSocket stays null and the next cycle tries again.
                    try {
                        CifsServer.broadcastSocket = new DatagramSocket(48689);
                        CifsServer.broadcastSocket.setReuseAddress(true);
                        if (this.server.receiverStopped) {
                            // The receiver task is reset before it is resubmitted to the shared
                            // executor, and this happens only when it had stopped.
                            CifsServer.udpTask.reset();
                            CifsServer.executor.execute(CifsServer.udpTask);
                        }
                    } catch (Exception e) {
                    }
                }
                if (!this.server.destroyed) {
                    this.server.handler.sendEmptyMessageDelayed(1, 5000);
                    return;
                }
                return;
            case 2:
                // For codes 2, 3 and 6, message.obj is appended by string concatenation, so any
                // object works and null shows as "null".
                Toast.makeText(this.server, this.server.getString(R.string.welcome) + " " + message.obj, Toast.LENGTH_LONG).show();
                return;
            case 3:
                Toast.makeText(this.server, this.server.getString(R.string.streaming) + " \"" + message.obj + "\"", Toast.LENGTH_SHORT).show();
                return;
            case 4:
                // The sender packs the network list in obj and two flags in arg1 and arg2, each
                // non-zero meaning true.
                ArrayList arrayList = (ArrayList) message.obj;
                boolean open = message.arg1 != 0;
                boolean wep = message.arg2 != 0;
                // The join runs on its own looper thread so this handler is not blocked.
                new Thread(new PlaylistRunner(this, arrayList, open, wep)).start();
                return;
            case 5:
                // Hotspot setup likewise gets its own looper thread.
                new Thread(new WorkerRunnable(this)).start();
                return;
            case 6:
                Toast.makeText(this.server, this.server.getString(R.string.byebye) + " " + message.obj, Toast.LENGTH_LONG).show();
                return;
            case 7:
                // Ask the companion services that are not running to start, and check again later
                if (!this.server.isServiceRunning("com.zalletia.eairplay.AirplayServer")) {
                    try {
                        // Each start request is an explicit broadcast aimed at the companion app's
                        // boot receiver by class name.
                        Intent intent = new Intent("com.zalletia.intent.EAIRPLAY_SERVER");
                        intent.setClassName("com.zalletia.eairplay", "com.zalletia.eairplay.BootReceiver");
                        this.server.sendBroadcast(intent);
                        // allRunning drops to 0 once any start broadcast was sent. The check then repeats
                        // after 30 seconds until both services report running.
                        allRunning = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!this.server.isServiceRunning("com.zalletia.emedia.DlnaServer")) {
                    try {
                        Intent intent2 = new Intent("com.zalletia.intent.START_DLNA");
                        intent2.setClassName("com.zalletia.emedia", "com.zalletia.emedia.BootReceiver");
                        this.server.sendBroadcast(intent2);
                        allRunning = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (allRunning == 0) {
                    this.server.handler.sendEmptyMessageDelayed(7, 30000);
                    return;
                }
                return;
            case 10:
                // Stops frame capture; the print goes to standard output.
                this.server.frameUpdater.stop();
                System.out.println("frameUpdater.stop()");
                return;
            case 11:
                // Wi-Fi info is refreshed first so the static icon and summary read below are
                // current.
                this.server.updateWifiInfo();
                AppWidgetManager instance = AppWidgetManager.getInstance(this.server.appContext);
                RemoteViews remoteViews = new RemoteViews(this.server.appContext.getPackageName(), R.layout.widget);
                // Tapping anywhere on the widget opens CifsClientActivity; FLAG_UPDATE_CURRENT
                // keeps one PendingIntent and updates its extras.
                remoteViews.setOnClickPendingIntent(R.id.widget_all, PendingIntent.getActivity(this.server.appContext, 0, new Intent(this.server.appContext, CifsClientActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                remoteViews.setImageViewResource(R.id.wifi_signal, CifsServer.wifiSignalIcon);
                remoteViews.setTextViewText(R.id.wordcup, "www.vendor.example/downloads");
                // Without an SSID, the share name is left out of this update and the refresh is
                // retried after 2 seconds, with no cap on these retries.
                if (WifiApManager.getSsid(this.server.appContext) != null) {
                    remoteViews.setTextViewText(R.id.sharename, "ID: " + WifiApManager.getSsid(this.server.appContext));
                } else {
                    sendEmptyMessageDelayed(11, 2000);
                }
                if (!"www.vendor.example/downloads".equals("0.0.0.0")) {
                    remoteViews.setImageViewBitmap(R.id.qc, CifsClientActivity.createQrBitmap("www.vendor.example/downloads"));
                    Spannable spannable = new SpannableString(this.server.getString(R.string.EMedia));
                    // A status of 0 hides the registration tip. Any other value shows it and
                    // retries while refreshCount is below 10.
                    if (RegistrationHelper.checkStatus(this.server.appContext) == 0) {
                        remoteViews.setViewVisibility(R.id.widget_reg_tip, View.GONE);
                    } else {
                        if (this.server.refreshCount < 10) {
                            sendEmptyMessageDelayed(11, 2000);
                        }
                        remoteViews.setViewVisibility(R.id.widget_reg_tip, View.VISIBLE);
                    }
                    if (CifsServer.wifiSummary != null) {
                        remoteViews.setTextViewText(R.id.wifi_ssid, CifsServer.wifiSummary);
                    }
                    if (CifsServer.welcomeTextSize != 0 && CifsServer.welcomeTextSize == 38) {
                        // Size 38 is applied to the first 11 characters, so the R.string.EMedia
                        // text must be at least 11 characters long.
                        spannable.setSpan(new AbsoluteSizeSpan(CifsServer.welcomeTextSize), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        remoteViews.setCharSequence(R.id.welcome_text, "setText", spannable);
                    }
                    // Index 1 of getLocalIpAndMac holds the MAC, while index 0, the address, is
                    // what code 12 and ClientHandler use.
                    remoteViews.setTextViewText(R.id.wifi_mac, "MAC:" + NetworkUtil.getLocalIpAndMac(this.server.appContext)[1]);
                } else if (this.server.refreshCount < 10) {
                    sendEmptyMessageDelayed(11, 2000);
                }
                // The update targets every instance of the Widget provider, replacing its views
                // with this RemoteViews.
                instance.updateAppWidget(new ComponentName(this.server.appContext, Widget.class), remoteViews);
                // Counts every code-11 pass, so the registration retries stop after ten updates in
                // total.
                this.server.refreshCount++;
                return;
            // Lighter refresh: only the signal icon, the fixed text and the Wi-Fi summary are set,
            // and nothing is rescheduled.
            case 12:
                String ipAddress = NetworkUtil.getLocalIpAndMac(this.server.appContext)[0];
                this.server.updateWifiInfo();
                AppWidgetManager instance2 = AppWidgetManager.getInstance(this.server.appContext);
                RemoteViews remoteViews2 = new RemoteViews(this.server.appContext.getPackageName(), R.layout.widget);
                remoteViews2.setOnClickPendingIntent(R.id.widget_all, PendingIntent.getActivity(this.server.appContext, 0, new Intent(this.server.appContext, CifsClientActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                // An all-zero address shows the empty signal icon instead of the stored strength.
                if (ipAddress.equals("0.0.0.0")) {
                    remoteViews2.setImageViewResource(R.id.wifi_signal, R.drawable.ic_wifi_signal_none);
                } else {
                    remoteViews2.setImageViewResource(R.id.wifi_signal, CifsServer.wifiSignalIcon);
                }
                remoteViews2.setTextViewText(R.id.wordcup, "www.vendor.example/downloads");
                remoteViews2.setTextViewText(R.id.wifi_ssid, CifsServer.wifiSummary);
                instance2.updateAppWidget(new ComponentName(this.server.appContext, Widget.class), remoteViews2);
                return;
            default:
                return;
        }
    }
}
