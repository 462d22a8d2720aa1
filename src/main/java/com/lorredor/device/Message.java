/*
 * Holds one command or reply frame as raw bytes and checks it. A valid frame starts with '$' and
 * ends with a checksum byte over everything in between. isResponse pairs a sent order with a reply
 * by comparing fixed header positions, and getOpeartionType reads index 3, the byte those
 * positions share.
 */
package com.lorredor.device;

/**
 * 一条指令或返回帧
 */
public class Message {
	private byte[] data;
	private long sendTime;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	/**
	 * 校验和：data[start]..data[end-1] 之和的低8位
	 */
	public static byte checkSum(byte[] data, int start, int end) {
		// Bytes are signed, so the int sum can go negative. The cast keeps only the low 8 bits
		// either way.
		int sum = 0;
		for (int i = start; i < end; i++) {
			sum += data[i];
		}
		return (byte) sum;
	}

	public boolean startWith(byte[] head) {
		if (data == null || data.length < head.length) {
			return false;
		}
		for (int i = 0; i < head.length; i++) {
			if (data[i] != head[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean validateData() {
		if (data == null || data.length < 2 || data[0] != '$') {
			return false;
		}
		return data[data.length - 1] == checkSum(data, 1, data.length - 1);
	}

	/**
	 * 判断reply是否为本指令的返回
	 */
	public boolean isResponse(byte[] reply) {
		if (data == null || reply == null || data.length < 4 || reply.length < 4) {
			return false;
		}
		if (data[1] == 'C' && reply[1] == 'C') {
			return true;
		}
		// Example: order "$A11|..." matches reply "$A21|..." because '$', 'A' and the '1' at index
		// 3 agree, and the indexes at position 2 are '1' and '2'. A reply of "$A22|..." fails on
		// index 3.
		return reply[0] == data[0] && reply[1] == data[1] && reply[3] == data[3]
				&& data[2] == '1' && reply[2] == '2';
	}

	public byte getOpeartionType() {
		if (data == null || data.length < 4) {
			return 0;
		}
		return data[3];
	}
}
