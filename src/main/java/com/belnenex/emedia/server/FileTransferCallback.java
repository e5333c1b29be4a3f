package com.belnenex.emedia.server;

/**
 * Host-side hooks for a transfer. Device identity and the server URL go out; start, file and
 * detail events come back.
 */
public interface FileTransferCallback {
	public String getDeviceIdString();

	public String getDeviceType();

	public String getDeviceName();

	public String getServerUrl();

	public void onTransferDetail(String id, String title, String msg,
			String path, String message);

	public void onTransferFile(String id, String title, String path);

	public void onTransferStart(String id, String title);

	public void setTitle(String text);

	public void setUrl(String url);

	public void setMode(int mode);
}
