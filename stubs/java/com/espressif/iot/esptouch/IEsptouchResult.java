// Stand-in for the Espressif ESP-Touch library: the outcome for one device.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
	boolean isSuc();

	String getBssid();

	boolean isCancelled();

	InetAddress getInetAddress();
}
