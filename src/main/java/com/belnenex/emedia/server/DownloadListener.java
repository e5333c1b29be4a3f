package com.belnenex.emedia.server;

/**
 * Callbacks from FileDownloader. fileName is the last path segment with '+' as a space;
 * onError's path is the local file or directory.
 */
public interface DownloadListener {
	/**
	 * Call Back on start to download
	 */
	public void onStart(String fileName);
	/**
	 * Call Back on current progress to download
	 */
    public void onProgress(String fileName,int currentPercent);
    /**
	 * Call Back on failed to download
	 */
    public void onError(String path,Exception e);
    /**
	 * Call Back on successful to download
	 */
    public void onSuccess(String fileName);
    /**
	 * Call Back on cancel to download
	 */
    public void onCancel(String fileName);
}
