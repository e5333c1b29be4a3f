package com.belnenex.emedia.server;

/**
 * Calls into the server: the volume and the Wi-Fi list as JSON, Wi-Fi joins, player commands and
 * key presses; the device id, name, title and URL calls do nothing.
 */
public interface FileTransferCallback {
	public String getDeviceIdString();

	public String getVolumeJson();

	public String getDeviceName();

	public String getWifiListJson();

	public void connectWifi(String action, String ssid, String password,
			String username, String security);

	public void connectWifi(String action, String ssid, String password);

	public void controlPlayer(String type, String message);

	public void setTitle(String text);

	public void setUrl(String url);

	public void sendKey(int keyCode);
}
