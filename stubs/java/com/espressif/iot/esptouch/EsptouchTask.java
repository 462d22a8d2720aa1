// Stand-in for the Espressif ESP-Touch library: sends the Wi-Fi name and password in one UDP
// datagram to the device at system property esptouch.device (port 18266); the device answers its MAC.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
	private final String apSsid;
	private final String apPassword;
	private IEsptouchListener listener;
	private volatile boolean cancelled;
	private volatile DatagramSocket socket;

	/**
	 * apBssid goes unused here; the Espressif task also sends the BSSID.
	 */
	public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
		this.apSsid = apSsid;
		this.apPassword = apPassword;
	}

	/**
	 * Ignored here; in the library it chooses broadcast or multicast sending.
	 */
	@Override
	public void setPackageBroadcast(boolean broadcast) {
	}

	@Override
	public void setEsptouchListener(IEsptouchListener esptouchListener) {
		this.listener = esptouchListener;
	}

	@Override
	public void interrupt() {
		cancelled = true;
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
		}
	}

	/**
	 * expectTaskResultCount is ignored: always one result, where the library can gather several
	 * devices.
	 */
	@Override
	public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
		Result result = new Result();
		String device = System.getProperty("esptouch.device");
		if (device != null) {
			try {
				socket = new DatagramSocket();
				if (cancelled) {
					socket.close();
				}
				byte[] data = (apSsid + "\n" + apPassword).getBytes("UTF-8");
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(device), 18266));
				socket.setSoTimeout(Integer.getInteger("esptouch.timeout", 20) * 1000);
				DatagramPacket answer = new DatagramPacket(new byte[64], 64);
				socket.receive(answer);
				result.bssid = new String(answer.getData(), 0, answer.getLength(), "UTF-8").trim();
				result.inetAddress = answer.getAddress();
				result.suc = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				socket.close();
			}
		}
		result.cancelled = cancelled;
		if (result.suc && !cancelled) {
			listener.onEsptouchResultAdded(result);
		}
		List<IEsptouchResult> results = new ArrayList<IEsptouchResult>();
		results.add(result);
		return results;
	}

	private static class Result implements IEsptouchResult {
		boolean suc;
		boolean cancelled;
		String bssid;
		InetAddress inetAddress;

		@Override
		public boolean isSuc() {
			return suc;
		}

		@Override
		public String getBssid() {
			return bssid;
		}

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public InetAddress getInetAddress() {
			return inetAddress;
		}
	}
}
