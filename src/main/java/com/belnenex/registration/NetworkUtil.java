/*
 * Finds the device's IPv4 address and MAC from its network interfaces, and tells whether the
 * active network is a connected Wi-Fi network.
 */
package com.belnenex.registration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

	/** [0] the IPv4 address of the first up, non-loopback interface, [1] its MAC. */
	public static String[] getLocalIpAndMac(Context context) {
		// These defaults are returned unchanged when no interface qualifies or when enumeration
		// throws.
		String[] result = { "0.0.0.0", "00:00:00:00:00:00" };
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						// The method returns at the first IPv4 address of the first interface that
						// is up, is not loopback and has one; interfaces with only IPv6 addresses
						// are passed over.
						result[0] = address.getHostAddress();
						byte[] mac = ni.getHardwareAddress();
						if (mac != null && mac.length == 6) {
							// %02X prints a byte as unsigned, so -1 becomes FF; a MAC that is null
							// or not 6 bytes long leaves the zero default.
							result[1] = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
									mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
						}
						return result;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network counts as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
