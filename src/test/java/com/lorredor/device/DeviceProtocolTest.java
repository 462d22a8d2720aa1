/*
 * Robolectric tests for the device protocol. They cover MessageQueue cutting a byte stream into
 * frames, Message checksums and reply matching, and a MultipleTaskController driven through Wire
 * in place of the network link. Wire records each sent frame without its checksum byte and feeds
 * replies through a real queue. A proxy listener turns each controller callback into an event
 * string. The tests compare sent frames and events, in order, with the expected lists, and every
 * test's controller is disconnected afterwards.
 */
package com.lorredor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorredor.kqjsq.Stand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {
	/**
	 * The reply to the opening status request, which the first test expects to come before
	 * onConnected.
	 */
	private static final String S9_STATUS = "$B27|100300350000080200050|000";
	/**
	 * Synchronized because the proxy adds events from the controller's callback threads while the
	 * test thread reads and filters them.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private MultipleTaskController controller;

	/** The link to the device: records the frames the controller sends and feeds it replies through its MessageQueue. */
	static class Wire extends DeviceClient {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		Wire() {
			super("10.211.77.11");
		}

		public void startListening() {
			// Reports the link as up at once, with no socket, so the controller goes on to send
			// its first frame.
			postConnected();
		}

		public void stopListening() {
			setReceiverStopped(true);
		}

		public void sendData(byte[] frame) {
			// Each outgoing frame must end with the checksum over the bytes after '$'. The stored
			// text drops that byte so the expected lists stay readable.
			assertEquals("checksum in the last byte", frame[frame.length - 1], Message.checkSum(frame, 1, frame.length - 1));
			sent.add(text(Arrays.copyOf(frame, frame.length - 1)));
		}

		void reply(String frame) {
			// Going through push and getMessages gives replies the same frame cutting as real
			// traffic.
			mMessageQueue.push(frame.getBytes(StandardCharsets.ISO_8859_1));
			postData(mMessageQueue.getMessages());
		}
	}

	static String text(byte[] b) {
		// ISO-8859-1 maps each byte to one char and back, so frames round-trip byte for byte.
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	/**
	 * One queue serves every datagram passed in, so leftover bytes from one carry into the next.
	 */
	static List<String> frames(MessageQueue q, String... datagrams) {
		List<String> out = new ArrayList<String>();
		for (String d : datagrams) {
			q.push(d.getBytes(StandardCharsets.ISO_8859_1));
			for (Message m : q.getMessages()) {
				out.add(text(m.getData()));
			}
		}
		return out;
	}

	Wire connect(int type, int timeout) {
		MultipleTaskController c = new MultipleTaskController("udp", "10.211.77.11", type);
		Wire wire = new Wire();
		// Wire gets the controller's private order listener and replaces its client, so frames
		// flow both ways without a network.
		wire.setDeviceListener(ReflectionHelpers.<DeviceClient.DeviceOrderListener>getField(c, "mDeviceOrderListener"));
		ReflectionHelpers.setField(c, "mDeviceClient", wire);
		c.setDeviceListener((DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DeviceListener.class },
				(proxy, method, args) -> {
					String e = method.getName();
					for (Object a : args == null ? new Object[0] : args) {
						// Byte arrays print as text. Any other argument is concatenated, so a byte
						// shows as its number, e.g. '1' as 49.
						e += " " + (a instanceof byte[] ? text((byte[]) a) : a);
					}
					events.add(e);
					return null;
				}));
		// With 60 the replies below arrive in time. The timeout test passes 0, so unanswered
		// orders time out.
		c.setTimeOut(timeout);
		c.connect();
		controller = c;
		return wire;
	}

	@After
	public void disconnect() {
		if (controller != null) {
			controller.disconnect();
		}
	}

	@Test
	public void messageQueueCutsFramesFromTheStream() {
		MessageQueue q = new MessageQueue();
		assertEquals("a frame split over datagrams, then two frames in one datagram",
				Arrays.asList(S9_STATUS, "$A21|1|000", "$C|S90011|000"),
				frames(q, "$B27|10030035000", "0080200050|000", "$A21|1|000$C|S90011|000"));
		assertEquals("the 3 bytes after the first '|' from index 6 end the frame; the rest waits",
				Arrays.asList("$A28|3|000"), frames(q, "$A28|3|00", "0$A2"));
		assertEquals(Arrays.asList("$A22|1|000"), frames(q, "2|1|000"));
		assertEquals("three bytes that are no header are dropped", Arrays.asList("$A24|2|000"), frames(q, "xyz", "$A24|2|000"));
		assertEquals("a stray byte before a header, and a header's start after a frame",
				Arrays.asList("$A21|1|000", "$A24|2|000", "$A28|3|000"), frames(q, "x$A21|1|000", "$A24|2|000$A", "28|3|000"));
	}

	@Test
	public void messageChecksumAndReplyMatching() {
		Message order = new Message();
		byte[] frame = "$A11|1|000".getBytes(StandardCharsets.ISO_8859_1);
		frame[9] = Message.checkSum(frame, 1, 9);
		// Worked checksum: the low 8 bits of the sum of every byte between '$' and the checksum
		// position.
		assertEquals((byte) ('A' + '1' + '1' + '|' + '1' + '|' + '0' + '0'), frame[9]);
		order.setData(frame);
		assertTrue(order.validateData());
		// Changing one covered byte is enough to fail validation.
		frame[5] = '0';
		assertFalse(order.validateData());
		assertTrue(order.isResponse("$A21|1|000".getBytes()));
		assertFalse(order.isResponse("$A22|1|000".getBytes()));
		assertFalse(order.isResponse("$B21|1|000".getBytes()));
		order.setData("$C|1010|000".getBytes());
		// Two 'C' frames match whatever they contain.
		assertTrue(order.isResponse("$C|S90011|000".getBytes()));
	}

	@Test
	public void controllerSendsEachOrderFrameAndMatchesTheReplies() {
		Wire wire = connect(1, 60);
		Stand.waitFor(() -> !wire.sent.isEmpty());
		controller.powerOn();
		controller.powerOff();
		controller.childLockOn();
		controller.childLockOff();
		controller.setMode(0);
		controller.muteOn();
		controller.muteOff();
		controller.setSpeed(3);
		controller.setTimer(2);
		controller.lightOn();
		controller.lightOff();
		controller.setLightIndensity(75);
		controller.setLightColor("FF8800");
		controller.getDeviceName();
		// For type 1 the first frame is the "$B17" status request sent on connect. The timeout
		// test's type 2 sends "$A17" instead.
		assertEquals(Arrays.asList("$B17|0|00", "$A11|1|00", "$A11|0|00", "$A12|1|00", "$A12|0|00", "$A13|1|00", "$A14|1|00",
				"$A14|0|00", "$A14|3|00", "$A18|2|00", "$A19|1|00", "$A19|0|00", "$B11|075|00", "$B12|0FF8800|00", "$C|1010|00"),
				wire.sent);
		for (String r : new String[] { S9_STATUS, "$A21|1|000", "$A22|1|000", "$A23|1|000", "$B23|1|000", "$A24|3|000",
				"$A28|2|000", "$A29|0|000", "$B21|075|000", "$B22|0FF8800|000", "$C|S90011|000" }) {
			wire.reply(r);
		}
		// The name reply is fed last, so its event shows that every earlier reply has been
		// handled.
		Stand.waitFor(() -> events.contains("onGetDeviceName S90011"));
		assertEquals(Arrays.asList("onGetStatus " + S9_STATUS, "onConnected", "onSetPowerSuccess true", "onSetLockSuccess true",
				"onSetModeSuccess " + (int) '1', "onSetMuteSuucess true", "onSetSpeedSuccess " + (int) '3', "onSetMuteSuucess false",
				"onSetTimerSuccess " + (int) '2', "onSetLightSuccess " + (int) '0' + " -1 ", "onSetLightSuccess -1 75 ",
				"onSetLightSuccess -1 -1 0FF8800", "onGetDeviceName S90011"), events);
		controller.disconnect();
		// A reconnect must give a second onConnected once the status reply arrives again.
		controller.connect();
		wire.reply(S9_STATUS);
		Stand.waitFor(() -> Collections.frequency(events, "onConnected") == 2);
	}

	@Test
	public void unansweredOrdersTimeOut() {
		Wire wire = connect(2, 0);
		Stand.waitFor(() -> !wire.sent.isEmpty());
		assertEquals("$A17|0|00", wire.sent.get(0));
		Stand.waitFor(() -> events.contains("onConnectedFailed"));
		controller.setTimer(1);
		controller.muteOn();
		controller.setSpeed(2);
		controller.lightOn();
		controller.getDeviceName();
		// "$A24" answers both mute and speed because matching compares index 3, the '4' shared by
		// "$A14|1" and "$A14|2". The 'C' reply answers the name request and "$A29" the light.
		wire.reply("$A24|2|000");
		wire.reply("$C|C70012|000");
		wire.reply("$A29|1|000");
		// The timed-out order is reported by its type byte, '8' for the timer, which got no reply.
		Stand.waitFor(() -> events.contains("onOperationTimeOut " + (byte) '8'));
		events.removeIf(e -> !e.startsWith("onOperationTimeOut"));
		assertEquals("only the timer had no reply; the speed reply also answers mute",
				Arrays.asList("onOperationTimeOut " + (byte) '8'), events);
	}

	@Test
	public void udpClientStopsBeforeOrRightAfterItStarts() {
		// A client that never started must still stop without error.
		new UdpDeviceClient("10.211.77.11").stopListening();
		UdpDeviceClient client = new UdpDeviceClient("10.211.77.11");
		client.startListening();
		client.stopListening();
		assertTrue(client.isStopped());
	}
}
