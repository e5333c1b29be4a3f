/*
 * Runnable that runs /system/bin/prescript.sh through ShellUtil.execCommand, passing false as the
 * second argument.
 */
package com.belnenex.emedia.server;

class PreScriptRunner implements Runnable
{
	PreScriptRunner(CifsServer cifsServer)
	{
		this.server = cifsServer;
	}

	@Override
	public void run() {
		com.belnenex.emedia.server.utils.ShellUtil.execCommand("/system/bin/prescript.sh", false);
	}
	 
	final CifsServer server;
}
