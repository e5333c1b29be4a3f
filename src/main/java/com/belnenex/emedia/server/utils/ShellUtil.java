package com.belnenex.emedia.server.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shell commands and the eclnetfs tool that mounts a phone's HTTP share as a folder. A missing tool
 * or mount is tolerated: nothing here throws.
 */
public class ShellUtil {

	private static final String TOOL = "eclnetfs";
	private static String toolPath = TOOL;

	/** Runs the command, as root through su when asked; returns its exit code, -1 when it could not run. */
	public static int execCommand(String command, boolean asRoot) {
		try {
			String[] cmd = asRoot ? new String[] { "su", "-c", command } : new String[] { "sh", "-c", command };
			Process process = Runtime.getRuntime().exec(cmd);
			return process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static boolean isEclnetfsInstalled(Context context) {
		File local = new File(context.getFilesDir(), TOOL);
		if (local.exists()) {
			toolPath = local.getAbsolutePath();
			return true;
		}
		return new File("/system/bin/" + TOOL).exists() || new File("/system/xbin/" + TOOL).exists();
	}

	/** Copies the tool from the app's assets into its files folder. */
	public static void installEclnetfs(Context context) {
		File local = new File(context.getFilesDir(), TOOL);
		try {
			InputStream in = context.getAssets().open(TOOL);
			OutputStream out = new FileOutputStream(local);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			local.setExecutable(true, false);
			toolPath = local.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void mountEclnetfs(String url, String dir) {
		new File(dir).mkdirs();
		execCommand(toolPath + " " + url + " " + dir, true);
	}

	public static void unmountAndRemove(String dir) {
		execCommand("umount " + dir, true);
		FileUtils.deleteDirectory(dir);
	}
}
