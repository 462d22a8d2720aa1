// Stand-in for the S9, C7 and C9 air purifiers on the home network: UDP orders on port 1112 (a frame with a bad checksum is ignored), ESP-Touch on 18266.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Purifiers {
	private final String address;
	private final String type;
	private final String mac;
	private final String pin;
	private final Map<String, String> state = new HashMap<String, String>();
	private final DatagramSocket orders;
	private final DatagramSocket esptouch;

	Purifiers(String address, String type, String mac, String pin) throws Exception {
		this.address = address;
		this.type = type;
		this.mac = mac;
		this.pin = pin;
		state.put("A11", "1");
		state.put("A12", "0");
		state.put("A13", "1");
		state.put("A14", "2");
		state.put("A18", "0");
		state.put("A19", "1");
		state.put("B11", "050");
		state.put("B12", "0FFFFFF");
		orders = new DatagramSocket(new InetSocketAddress(address, 1112));
		esptouch = new DatagramSocket(new InetSocketAddress(address, 18266));
	}

	public static void main(String[] args) throws Exception {
		for (int i = 0; i + 3 < args.length; i += 4) {
			final Purifiers device = new Purifiers(args[i], args[i + 1], args[i + 2], args[i + 3]);
			new Thread() {
				public void run() {
					device.serveOrders();
				}
			}.start();
			new Thread() {
				public void run() {
					device.serveEsptouch();
				}
			}.start();
			System.out.println(device.address + " " + device.type + " " + device.mac + " " + device.pin);
		}
	}

	private void serveOrders() {
		byte[] buf = new byte[1024];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				orders.receive(packet);
				String order = new String(buf, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
				int sum = 0;
				for (int i = 1; i < packet.getLength() - 1; i++) {
					sum += buf[i];
				}
				boolean ck = packet.getLength() > 1 && (byte) sum == buf[packet.getLength() - 1];
				System.out.println(address + " < " + order.substring(0, order.length() - 1) + (ck ? " ck ok" : " ck bad"));
				if (!ck) {
					continue;
				}
				for (String reply : answer(order)) {
					byte[] data = reply.getBytes(StandardCharsets.ISO_8859_1);
					orders.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
					System.out.println(address + " > " + reply);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String[] answer(String order) {
		int first = order.indexOf('|');
		int second = order.indexOf('|', first + 1);
		if (!order.startsWith("$") || first < 0 || second < 0) {
			return new String[0];
		}
		String value = order.substring(first + 1, second);
		if (order.startsWith("$C|")) {
			return new String[] {"$C|" + pin + "|000"};
		}
		String op = order.substring(1, first);
		if (op.equals("A17") || op.equals("B17")) {
			return new String[] {status()};
		}
		if (!state.containsKey(op)) {
			return new String[0];
		}
		state.put(op, value);
		if (op.equals("A14") && value.equals("1")) {
			return new String[] {"$A24|1|000", "$B23|1|000"};
		}
		return new String[] {"$" + op.charAt(0) + "2" + op.charAt(2) + "|" + value + "|000"};
	}

	private String status() {
		String pm25 = type.equals("S9") ? "035" : type.equals("C7") ? "080" : "160";
		String head = state.get("A11") + state.get("A12") + "0" + state.get("A14") + "0" + pm25;
		if (type.equals("S9")) {
			return "$B27|" + head + "0000" + "080" + state.get("A18") + "00" + state.get("B11") + "|000";
		}
		return "$A27|" + head + "00000000" + "45" + "0" + "060" + "0" + "080" + state.get("A19") + state.get("A18") + "0" + "|000";
	}

	private void serveEsptouch() {
		byte[] buf = new byte[1024];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				esptouch.receive(packet);
				SocketAddress from = packet.getSocketAddress();
				System.out.println(address + " esptouch from " + from + ": "
						+ new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).replace('\n', ' '));
				byte[] data = mac.getBytes(StandardCharsets.US_ASCII);
				esptouch.send(new DatagramPacket(data, data.length, from));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
