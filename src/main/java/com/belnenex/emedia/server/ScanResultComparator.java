package com.belnenex.emedia.server;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Orders Wi-Fi scan results by signal level, strongest first, by subtracting the first level from
 * the second. For example, levels -40 and -70 give -70 - (-40) = -30, so -40 sorts first.
 */
class ScanResultComparator implements Comparator
{
	ScanResultComparator(CifsServer cifsServer)
	{
		this.server = cifsServer;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		ScanResult r1 = (ScanResult)o1;
		ScanResult r2 = (ScanResult)o2;
		return r2.level - r1.level;
	}
	
	final CifsServer server;
}
