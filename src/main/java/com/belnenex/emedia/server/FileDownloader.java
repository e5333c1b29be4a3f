package com.belnenex.emedia.server;

import android.os.Environment;
import android.os.StatFs;

import com.belnenex.emedia.server.utils.UrlCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads files over HTTP and mirrors a remote tree locally. The optional listener gets the last
 * path segment with '+' shown as a space.
 */
public class FileDownloader {
	private boolean stopped;
	private DownloadListener listener;

	@SuppressWarnings("deprecation")
	private long getAvailableStorage() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long blockSize = fs.getBlockSize();
		long availableBlocks = fs.getAvailableBlocks();
		// Free bytes on external storage. The product is computed as a long, so large volumes do
		// not overflow.
		return availableBlocks * blockSize;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void downloadFile(String url, String path) {
		String[] pathSub = path.split("/");
		DefaultHttpClient client = new DefaultHttpClient();
		FileOutputStream fos = null;
		try {
			HttpGet request = new HttpGet(url);
			HttpConnectionParams
					.setConnectionTimeout(client.getParams(), 5000);
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				long contentLength = response.getEntity().getContentLength();
				// A local file whose length already equals Content-Length counts as done and is
				// not fetched. An unknown length (-1) never matches.
				if (new File(path).exists() && new File(path).length() == contentLength) {
					if (this.listener != null) {
						this.listener.onSuccess(pathSub[pathSub.length - 1]
								.replace("+", " "));
					}
				} else {
					// Too little space sets stopped, which also ends any copyDirectory loop on
					// this instance.
					if (contentLength > getAvailableStorage()) {
						stopped = true;
						if (this.listener != null) {
							this.listener.onCancel(pathSub[pathSub.length - 1]
									.replace("+", " "));
						}
					} else {
						fos = new FileOutputStream(path);

						byte[] b = new byte[4 * 1024];
						long downloaded = 0;
						if (this.listener != null) {
							this.listener.onStart(pathSub[pathSub.length - 1]
									.replace("+", " "));
						}
						while (true) {
							int len = is.read(b);
							if (len != -1) {
								downloaded += len;
								fos.write(b, 0, len);
							} else {
								break;
							}
							if (this.listener != null) {
								// Example: 1,536 of 4,096 bytes reports 37. With an unknown length
								// (-1) the value is negative.
								this.listener.onProgress(
										pathSub[pathSub.length - 1].replace("+",
												" "), (int) (downloaded * 100.0F / contentLength));
							}
						}
						if (this.listener != null) {
							// Success means the length on disk equals Content-Length. A short file
							// is reported by its full path and deleted.
							if (new File(path).length() == contentLength) {
								this.listener.onSuccess(pathSub[pathSub.length - 1]
										.replace("+", " "));
							} else {
								this.listener.onError(path, new Exception());
								new File(path).delete();
							}
						}
						fos.close();
						is.close();
						response.getEntity().consumeContent();
					}
				}
			} else {
				if (this.listener != null) {
					this.listener.onError(path, new Exception("unknow--"));
				}
			}
		} catch (MalformedURLException e) {
			if (this.listener != null) {
				this.listener.onError(path, e);
			}
		} catch (IOException e) {
			if (this.listener != null) {
				this.listener.onError(path, e);
			}
		} finally {
			// Closes the file and, with the connection manager, the response stream and socket,
			// also after a failed or non-OK download.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Recursively downloads every file under sourceDir into targetDir. Each URL is path plus the
	 * encoded part from "/mnt" on.
	 */
	public void copyDirectory(String path, String sourceDir, String targetDir) {
		try {
			sourceDir.split("/");
			new File(targetDir).mkdirs();
			File source = new File(sourceDir);
			String[] files = source.list();
			for (int i = 0; i < files.length; i++) {
				if (!stopped) {
					// An entry with the same name as sourceDir's parent directory is skipped.
					if (new File(files[i]).getName().equals(
							source.getParentFile().getName())) {
						continue;
					} else {
						File file = null;
						if (sourceDir.endsWith(File.separator)) {
							file = new File(sourceDir + files[i]);
						} else {
							file = new File(sourceDir + File.separator
									+ files[i]);
						}
						if (file.isFile()) {
							// Only the text after the last "/mnt" is kept. Example:
							// /mnt/sdcard/a.jpg becomes path + "/mnt/sdcard/a.jpg", encoded.
							String[] sub = file.getAbsolutePath().split("/mnt");
							String url = path + UrlCodec.encodePath(("/mnt" + sub[sub.length - 1]).replace("+", " "));
							downloadFile(url, targetDir + "/"
									+ file.getName().toString());
						}
						if (file.isDirectory()) {
							copyDirectory(path, sourceDir + "/" + files[i],
									targetDir + "/" + files[i]);
						}
					}
				} else {
					// Nothing clears stopped, so later copies on this instance stop at once.
					break;
				}
			}
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onError(targetDir, e);
			}
		}

	}
}
