/*
 * Only the local interfaces are checked, not whether any server can be reached, so true can still
 * come with an unusable network.
 */
package com.weltero.soolking;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection.
 */
public final class Connectivity
{
	private Connectivity()
	{
	}

	public static boolean isOnline()
	// True when a network interface other than loopback is up.
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when no interface is found, which counts as
			// offline.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
