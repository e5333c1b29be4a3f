/*
 * Runnable that calls ShellUtil.installEclnetfs with the server as context, then prints a line to
 * standard output.
 */
package com.belnenex.emedia.server;

class NetFsInstallTask implements Runnable
{
	NetFsInstallTask(CifsServer cifsServer)
	{
		this.server = cifsServer;
	}

	@Override
	public void run() {
		com.belnenex.emedia.server.utils.ShellUtil.installEclnetfs(server);
		System.out.println("NetFsHelper.install");
	}

	final CifsServer server;
}
