/*
 * Sends and receives the device's datagrams over one UDP socket, which the DataReceiver thread
 * creates on local port 1112. Each sendData call spawns a short thread that resolves ip and sends
 * to port. The receiver loops on receive(), hands each packet's bytes to mMessageQueue and posts
 * the parsed messages. Sends made before the socket exists are only logged. stopListening sets the
 * stop flag, closes the socket to wake the receiver and waits for that thread to end.
 */
package com.lorredor.device;

import com.lorredor.utils.LogUtility;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * An implementation of udp about the {@link DeviceClient}
 */
public class UdpDeviceClient extends DeviceClient {

    /**
     * Volatile because the receiver thread writes it while send and stop threads read it.
     */
    private volatile DatagramSocket mDatagramSocket;
    private DataReceiver mDataReceiver;

    public UdpDeviceClient(String ip){
        super(ip);
    }

    public UdpDeviceClient(String ip, int port){
        super(ip,port);
    }

    @Override
    public void sendData(final byte[] content) {
        // Also true between startListening and the receiver binding, since the socket is created
        // on that thread.
        if(mDatagramSocket == null){
            LogUtility.LOGI("DeviceClient","**********发送数据失败，未初始化连接**********");
        }else {
            new Thread() {
                @Override
                public void run() {
                    InetAddress inetAddress;
                    try {
                        LogUtility.LOGI("DeviceClient","发送数据："+new String(content));
                        // The name is resolved on each send, on the spawned thread, so the lookup
                        // never blocks the caller; a failed lookup is reported as a connect error.
                        inetAddress = InetAddress.getByName(ip);
                        DatagramPacket dp = new DatagramPacket(content, content.length,
                                inetAddress, port);
                        mDatagramSocket.send(dp);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        postConnectError();
                    } catch (IOException e) {
                        e.printStackTrace();
                        postSendError();
                    }

                }
            }.start();
        }
    }

    @Override
    public void startListening(){
        mDataReceiver = new DataReceiver();
        mDataReceiver.startListening();
    }

    /**
     * Feeds bytes through the same queue-and-post path as a received packet, but on the caller's
     * thread and without the onGetRawData call.
     */
    public void testOrder(byte[] data){
        String order = new String(data,0,data.length);
        LogUtility.LOGI("chenfei","****************收到返回数据:" + order + "*****************");

        mMessageQueue.push(data,data.length);
        List<Message> result = mMessageQueue.getMessages();
        postData(result);
    }

    @Override
    public void stopListening() {
        // The flag is set before interrupt and close, so the receiver sees it whether it wakes
        // from receive() or has only just bound.
        setReceiverStopped(true);
        setConnected(false);
        if(mDataReceiver == null){
            return;
        }
        mDataReceiver.interrupt();
        // Before the receiver has bound, there is no socket yet; it closes its own on seeing the flag.
        if(mDatagramSocket != null){
            mDatagramSocket.close();
        }
        try {
            // Port 1112 is free again only once the receiver has left receive().
            mDataReceiver.join();
        } catch (InterruptedException e) {
        }
    }

    private class DataReceiver extends Thread{

        @Override
        public void run() {
            try {
                mDatagramSocket = new DatagramSocket(1112);
                if(isReceiverStopped){
                    mDatagramSocket.close();
                    return;
                }
                setConnected(true);
                postConnected();
                while(true){
                    // A fresh 1024-byte buffer each pass; receive() cuts a longer datagram to 1024
                    // bytes, and dp.getLength() gives the part actually filled.
                    byte[] receMsg = new byte[1024];
                    DatagramPacket dp = new DatagramPacket(receMsg,receMsg.length);
                    mDatagramSocket.receive(dp);
                    if(isReceiverStopped){
                        mDatagramSocket.close();
                        break;
                    }

                    String order = new String(dp.getData(),0,dp.getLength());
                    // Raw text goes to the listener on this thread, before the bytes are parsed
                    // into messages.
                    if(mDeviceListener != null){
                        mDeviceListener.onGetRawData(order);
                    }

                    LogUtility.LOGI("chenfei","****************收到返回数据:" + order + "*****************");

                    mMessageQueue.push(dp.getData(),dp.getLength());
                    List<Message> result = mMessageQueue.getMessages();
                    postData(result);
                }
            } catch (SocketException e) {
                // stopListening closes the socket to end receive(); that is no send error.
                if(!isReceiverStopped){
                    e.printStackTrace();
                    postSendError();
                }
            } catch (IOException e) {
                e.printStackTrace();
                postSendError();
            }
        }

        public void startListening(){
            start();
        }
    }
}
