package com.velvevia.laguwali.fulloffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
final class ConnectivityUtil {

	private ConnectivityUtil() {
	}

	/**
	 * True while a network interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			// No interface can be read: no network.
		}
		return false;
	}
}
