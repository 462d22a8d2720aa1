/*
 * Reassembles device replies from byte chunks that may arrive split or joined. push appends bytes
 * to a fixed-size buffer and, whenever the buffer holds a header's length of bytes (three by
 * default), drops the first byte until a known header leads. getMessages then cuts complete
 * messages off the front; each one ends three bytes after the first 0x7C found at index 6 or
 * later. push(byte[], int) and getMessages are synchronized on the instance, so a push and a read
 * never interleave.
 */
package com.lorredor.device;

import com.lorredor.utils.LogUtility;

import java.util.ArrayList;
import java.util.List;

public class MessageQueue {
	private byte[] messageBuffer;
	private int currentPoint;
	private byte[] protocolHeader1 = new byte[] { '$', 'A', '2' };
	private byte[] protocolHeader2 = new byte[] { '$', 'B', '2' };
	private byte[] protocolHeader3 = new byte[] {'$','C','|'};
	
	public MessageQueue() {
		messageBuffer = new byte[2048];
		currentPoint = 0;
	}
	
	public MessageQueue(int max) {
		messageBuffer = new byte[max];
		currentPoint = 0;
	}
	
	public MessageQueue(byte[] data1, byte[] data2, int max) {
		protocolHeader1 = data1;
		protocolHeader2 = data2;
		messageBuffer = new byte[max];
		currentPoint = 0;
	}

	public void push(byte[] data) {
		push(data, data.length);
	}

	public synchronized void push(byte[] data, int length) {
		for (int i = 0; i < length; i++) {
			// After a reset, the header check below runs again once a header's length of bytes is
			// back in the buffer.
			if (currentPoint >= messageBuffer.length) {
				// 缓冲区已满仍未收到完整消息，丢弃已缓存内容
				currentPoint = 0;
			}
			messageBuffer[currentPoint] = data[i];
			currentPoint++;
			// A wrong start drops only its first byte, so a header behind a junk byte is kept.
			if (currentPoint == protocolHeader1.length) {
				if (!matchHeader())
					pop(1);
			}
		}
	}

	private boolean matchHeader() {
		return matcherHeader(protocolHeader1) || matcherHeader(protocolHeader2)|| matcherHeader(protocolHeader3);
	}

	private boolean matcherHeader(byte[] header) {
		for (int i = 0; i < header.length; i++) {
			if (messageBuffer[i] != header[i])
				return false;
		}
		return true;
	}

	/**
	 * Returns an empty list when no complete message is buffered; an incomplete tail stays in the
	 * buffer for later pushes.
	 */
	public synchronized List<Message> getMessages() {
		List<Message> result = new ArrayList<Message>();
		Message m;
		while ((m = constructMessage()) != null) {
			result.add(m);
		}
		return result;
	}

	private Message constructMessage() {
		// Ten bytes is the shortest possible message: the marker at index 6 plus three trailing
		// bytes.
		if (currentPoint > 9 ) {
			int operateEndPoint = 0;//返回值+操作码结束点
			for(int i  = 6; i < currentPoint;i++){
				if(messageBuffer[i] == 0x7c){
					operateEndPoint = i;
					break;
				}
			}
			LogUtility.LOGI("MsgQueue", "****************获取内容结束标记:"+operateEndPoint+"*****************");
			// 消息需完整到达（含末尾标志位）后才取出
			if (operateEndPoint == 0 || operateEndPoint +3 >= currentPoint) {
				return null;
			}
			
			// Example: a marker at index 8 gives a 12-byte message covering indexes 0 to 11, taken
			// only once currentPoint reached 12. While no marker has arrived, the bytes wait until
			// push discards them when the buffer is full.
			int subLegnth = operateEndPoint+3 + 1;//多一个后续开关标志位
			byte[] dataSub = new byte[subLegnth];
			
			for (int i = 0; i < dataSub.length; i++) {
				dataSub[i] = messageBuffer[i];
			}
			
			LogUtility.LOGI("MsgQueue", "****************获取返回消息:"+new String(dataSub)+"*****************");
			pop(dataSub.length);
			// Drops bytes one at a time until a header leads again or fewer bytes than a header are
			// left; those wait for push to complete them.
			while (currentPoint >= protocolHeader1.length && !matchHeader()) {
				pop(1);
			}
			
			LogUtility.LOGI("MsgQueue", "****************校准协议头*****************");
			Message m = new Message();

			m.setData(dataSub);

			LogUtility.LOGI("MsgQueue", "****************返回数据*****************");

			return m;
		}
		return null;
	}

	/**
	 * Shifts the remaining bytes to the front of a new array of the same capacity. This keeps the
	 * candidate message at index 0, where matcherHeader and constructMessage read it.
	 */
	private void pop(int length) {
		byte[] data = new byte[messageBuffer.length];
		for (int i = 0; i < currentPoint - length; i++) {
			data[i] = messageBuffer[length + i];
		}
		messageBuffer = data;
		currentPoint = currentPoint - length;
	}
}
