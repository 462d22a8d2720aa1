/*
 * Drives one device over a UdpDeviceClient. Each public command builds an ASCII order that starts
 * with '$', writes a checksum into its last byte, puts it in orderQueue and sends it. Replies come
 * in through mDeviceOrderListener, which matches each reply by its header, drops the matching
 * orders from the queue and posts the result to the DeviceListener on mHandler's thread. Once the
 * client reports a link, a HeartBeat thread ticks every second: it polls status every fifth tick,
 * expires orders older than mTimeOut seconds and reports a disconnect after 120 silent ticks.
 * connect() must come first, and setDeviceListener belongs before it, because the timeout and
 * heartbeat paths call the listener directly.
 */
package com.lorredor.device;

import android.os.Handler;

import com.lorredor.utils.LogUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * 多任务控制
 */
public class MultipleTaskController {
    /*
     * 设备控制客户端
     */
    private DeviceClient mDeviceClient;

    /*
     * 回调接口
     */
    private DeviceListener mDeviceListener;

    /*
     * 指令队列
     */
    private List<Message> orderQueue;

    /*
     * 回调执行的线程
     */
    private Handler mHandler;

    /*
     * 指令超时时间，单位为秒
     */
    private int mTimeOut = 60;

    /*
     * 是否正在连接设备
     */
    private boolean isConnecting = false;

    /*
     * 是否已经连接设备
     */
    private boolean isConnected = false;

    /*
     * 设备类型
     */
    private int deviceType;

    /*
     * 心跳包，用于判断设备是否在线。
     */
    private HeartBeat mHeartBeat;

    /*
     * 设备状态获取超时次数
     */
    private int timeOutStatusCount = 0 ;

    /*
     * 设备状态获取超时的最大次数
     */
    private int MAX_TIMEOUT_COUNT = 3;

    public static final String PROCTOL_TCP = "tcp";
    public static final String PROCTOL_UDP = "udp";

    /*
     * 无返回数据的秒数
     */
    private int disconnectTimeCount = 0;

    /*
     * 无数据返回最大超时时间
     */
    private static final int MAX_TIME_COUNT = 120;

    /*
     * 构造函数
     * @param proctol 通信协议，tcp,udp
     * @param ip IP地址
     * @param deviceType 设备类型，viewc:0,views:1;
     */
    public MultipleTaskController(String proctol, String ip, int deviceType) {
        // deviceType chooses the status order and the status request and reply headers. Only
        // Constant.DEVICE_TYPE_S9 selects the S variants; any other value selects the C ones.
        this.deviceType = deviceType;
        // testOrder casts mDeviceClient to UdpDeviceClient, and that cast holds because this is
        // the client built here.
        mDeviceClient = new UdpDeviceClient(ip);

        // Holds orders that have been sent but not yet answered or expired. push, remove and
        // removeTimeoutTask all lock the controller, and remove and removeTimeoutTask swap in a
        // new list rather than editing this one.
        orderQueue = new ArrayList<Message>();
        // mDeviceOrderListener is a field initializer, so it is already assigned when the
        // constructor body reaches this line.
        mDeviceClient.setDeviceListener(mDeviceOrderListener);

        // The no-argument Handler binds to the Looper of the constructing thread. The controller
        // must therefore be built on a thread with a Looper, and every DeviceListener callback
        // runs on that thread.
        mHandler = new Handler();
    }


    /*
     * 设置回调接口
     * @param listener 回调接口
     */
    public void setDeviceListener(DeviceListener listener) {
        // Reply callbacks are posted only while this is non-null. Timeout and heartbeat callbacks
        // are posted to it whether or not it is set.
        this.mDeviceListener = listener;
    }


    /*
     * 设置指令超时时长，单位为秒
     * @param timeout 超时时长，单位为秒
     */
    public void setTimeOut(int timeout){
        // removeTimeoutTask compares this against each order's send time on every heartbeat tick,
        // so a change also applies to orders already queued.
        this.mTimeOut = timeout;
    }

    /*
     * 连接设备
     */
    public void connect() {
        // Set before listening so that the first status reply counts as the connect reply and the
        // first status timeout counts as a connect failure.
        this.isConnecting = true;
        // Connection then continues in the client's onConnectSuccess callback, which sends the
        // first status order and starts HeartBeat.
        mDeviceClient.startListening();
    }

    /*
     * 断开连接
     */
    public void disconnect() {
        // Stopping the client also ends the HeartBeat loop, which polls isStopped. The next
        // connect reports onConnected again on its first reply.
        isConnected = false;
        mDeviceClient.stopListening();
    }

    /*
     * 消息入队
     * @param message 消息
     */
    private synchronized void push(Message message) {
        //若对应的指令在队列中已存在，则不添加
        boolean isContain = false;
        // Two orders count as duplicates only if they have equal length and equal bytes. For
        // example, muteOff and setSpeed(0) build the same ten bytes, so whichever comes second is
        // skipped while the first is queued.
        for (Message tmpMessage : orderQueue) {
            byte[] newMessage = message.getData();
            byte[] oldMessage = tmpMessage.getData();
            if (newMessage.length != oldMessage.length) {
                isContain = false;
                continue;
            }
            // isContain is set to true for each candidate of the same length and back to false at
            // the first differing byte. The loop stops at the first full match.
            isContain = true;
            for (int i = 0; i < oldMessage.length; i++) {
                if (newMessage[i] != oldMessage[i]) {
                    isContain = false;
                    break;
                }
            }
            if (isContain) {
                break;
            }
        }

        // A duplicate keeps its first send time, so resending it does not extend its timeout, but
        // the caller still sends the bytes.
        if (isContain) {
            return;
        }

        // The send time is stamped here, before the caller's sendData, and removeTimeoutTask
        // measures an order's age from it.
        message.setSendTime(System.currentTimeMillis());
        orderQueue.add(message);
    }

    /*
     * 移除指令，操作成功后移除指令
     * @param data 移除指令的指令码
     */
    private synchronized void remove(byte[] data) {
        // A new list is built instead of removing inside the for-each loop, which would throw
        // ConcurrentModificationException.
        List<Message> newQueue = new ArrayList<>();
        for (Message tmpMessage : orderQueue) {
            byte[] oldData = tmpMessage.getData();
            // An order is dropped when both arrays have 'C' at index 1, or when they agree at
            // indexes 1 and 3. For example, a head with 'A' at 1 and '4' at 3 clears the queued
            // muteOn, muteOff and setSpeed orders, which all start with "$A14". Both arrays need
            // at least four bytes.
            if ((data[1] != 'C' || oldData[1] != 'C') && (data[1] != oldData[1] || data[3] != oldData[3])) {
                newQueue.add(tmpMessage);
            }
        }
        this.orderQueue = newQueue;
    }

    /*
     * 移除超时的指令
     */
    private synchronized void removeTimeoutTask() {
        // Expired orders are left out of newQueue, so each one is reported at most once.
        List<Message> newQueue = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (final Message tmpMessage : orderQueue) {
            final byte operationType = tmpMessage.getOpeartionType();
            // Age in whole seconds, truncated. With mTimeOut at 60, an order expires only after
            // 61000 ms, because 60999 ms gives 60 and 60 is not greater than 60.
            long diff = (currentTime - tmpMessage.getSendTime()) / 1000;
            if (diff > mTimeOut) {
                // Chosen by deviceType in the same way getDeviceStatus chooses its status order.
                byte[] requestStatusHead = Constant.REQUEST_STATUS_HEADS;
                if(this.deviceType != Constant.DEVICE_TYPE_S9) {
                    requestStatusHead = Constant.REQUEST_STATUS_HEADC;
                }

                // A status request that times out while still connecting is reported once as a
                // connect failure, because isConnecting is cleared here. After that, status
                // timeouts add to timeOutStatusCount, which a status reply resets, and
                // onDisconnected is posted on every timeout once the count reaches MAX_TIMEOUT_COUNT.
                if(tmpMessage.startWith(requestStatusHead) && isConnecting) {
                    isConnecting = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // isConnected is cleared on the handler thread, after this sweep has
                            // already returned.
                            isConnected = false;
                            mDeviceListener.onConnectedFailed();
                        }
                    });
                } else if(tmpMessage.startWith(requestStatusHead)){
                    timeOutStatusCount ++;
                    if(timeOutStatusCount >= MAX_TIMEOUT_COUNT){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                isConnected = false;
                               mDeviceListener.onDisconnected();
                            }
                        });
                    }
                } else {
                    // operationType and the order text are read here, on the heartbeat thread
                    // under the lock; the Runnable captures only these final locals.
                    final String data = new String(tmpMessage.getData());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtility.LOGI("chenfei", "指令超时:" + data);
                            mDeviceListener.onOperationTimeOut(operationType);
                        }
                    });
                }
            } else {
                newQueue.add(tmpMessage);
            }
        }

        // The list is replaced under the lock, so a push from another thread waits and then adds
        // to the new list.
        this.orderQueue = newQueue;
    }



    /*
     * 连接设备
     */
    private void connectDevice() {
        // Builds the same bytes as getDeviceStatus. A heartbeat poll made while this order is
        // still queued is therefore sent again but not re-queued, and its timeout is not
        // restarted.
        byte[] tmpOrder ;
        if(this.deviceType == Constant.DEVICE_TYPE_S9) {
            // Arrays.copyOf leaves the shared Constant array unchanged when the checksum is
            // written into the last byte below.
            tmpOrder = Arrays.copyOf(Constant.ORDER_VIEWS_STATUS, Constant.ORDER_VIEWS_STATUS.length);

        } else {
            tmpOrder = Arrays.copyOf(Constant.ORDER_VIEWC_STATUS, Constant.ORDER_VIEWC_STATUS.length);
        }
        // checkSum gets 1 and tmpOrder.length - 1 as bounds, and its result overwrites the
        // placeholder in the last byte.
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        // push runs before sendData, so the send time is stamped even if the reply arrives at
        // once.
        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 获取设备状态
     */
    public void getDeviceStatus() {
        byte[] tmpOrder ;
        if(this.deviceType == Constant.DEVICE_TYPE_S9) {
            tmpOrder = Arrays.copyOf(Constant.ORDER_VIEWS_STATUS, Constant.ORDER_VIEWS_STATUS.length);

        } else {
            tmpOrder = Arrays.copyOf(Constant.ORDER_VIEWC_STATUS, Constant.ORDER_VIEWC_STATUS.length);
        }
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        // HeartBeat also calls this every fifth second. A poll whose order is still queued goes
        // out again but keeps its original send time.
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 开机
     */
    public void powerOn() {
        // The constant is copied so the checksum write does not change it.
        byte[] tmpOrder = Arrays.copyOf(Constant.ORDER_POWER_ON, Constant.ORDER_POWER_ON.length);
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());

    }

    /*
     * 关机
     */
    public void powerOff() {
        byte[] tmpOrder = Arrays.copyOf(Constant.ORDER_POWER_OFF, Constant.ORDER_POWER_OFF.length);
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 开始童锁
     */
    public void childLockOn() {
        byte[] tmpOrder = Arrays.copyOf(Constant.ORDER_CHILD_LOCK_ON, Constant.ORDER_CHILD_LOCK_ON.length);
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 关闭童锁
     */
    public void childLockOff() {
        byte[] tmpOrder = Arrays.copyOf(Constant.ORDER_CHILD_LOCK_OFF, Constant.ORDER_CHILD_LOCK_OFF.length);
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 静音开始
     */
    public void muteOn() {
        // An array literal is a new array on each call, so no copy is needed. The last of the
        // three '0' bytes is replaced by the checksum.
        byte[] tmpOrder = {'$', 'A', '1', '4', '|', '1', '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 静音结束
     */
    public void muteOff() {
        // Differs from muteOn only in byte 5.
        byte[] tmpOrder = {'$', 'A', '1', '4', '|', '0', '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 设置定时
     */
    public void setTimer(int timer) {
        // The digit is an offset from '0': values 0 to 9 give '0' to '9', so 3 becomes '3' (51).
        byte tmpTimer = (byte) (timer + '0');
        byte[] tmpOrder = {'$', 'A', '1', '8', '|', tmpTimer, '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 设置模式
     */
    public void setMode(int mode) {
        // The offset is from '1', so mode 0 is sent as '1' and mode 2 as '3'.
        byte tmpMode = (byte) (mode + '1');

        byte[] tmpOrder = {'$', 'A', '1', '3', '|', tmpMode, '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 灯光开始
     */
    public void lightOn() {
        byte[] tmpOrder = {'$', 'A', '1', '9', '|', '1', '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 灯光结束
     */
    public void lightOff() {
        byte[] tmpOrder = {'$', 'A', '1', '9', '|', '0', '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }



    /*
     * 设置灯光亮度
     */
    public void setLightIndensity(int indensity) {
        // Bytes 5 to 7 carry the intensity as three decimal digits.
        byte[] tmpOrder = {'$', 'B', '1', '1', '|', '0', '0', '0', '|', '0', '0', '0'};
        int factor = 100;
        int i = 0, tmp = indensity;
        // Writes hundreds, tens and units. For 75: 75/100 = 0 gives '0', then 75/10 = 7 gives '7',
        // then 5/1 = 5 gives '5', so the field reads "075". Values from 0 to 999 fill exactly
        // three digits.
        while (factor > 0 && i < 3) {
            tmpOrder[5 + i] = (byte) (tmp / factor + '0');
            tmp %= factor;
            factor /= 10;
            i++;
        }

        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 设置灯光颜色
     */
    public void setLightColor(String color) {
        LogUtility.LOGI("chenfei", "*************灯光颜色为：" + color + "*************");
        byte[] tmpOrder = {'$', 'B', '1', '2', '|', '0', '0', '0', '0', '0', '0', '0',
                '|', '0', '0', '0'};

        // Color bytes go in from index 6, after the leading '0' at 5. Six bytes, such as "FF8800",
        // fill 6..11 up to the '|' at 12. Longer text overwrites the separators, and more than 10
        // bytes runs past the array. Encoding uses the platform default charset.
        byte[] tmpColor = color.getBytes();
        for (int i = 0; i < tmpColor.length; i++) {
            tmpOrder[6 + i] = tmpColor[i];
        }

        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 设置风力
     * @param speed 风速档位
     */
    public void setSpeed(int speed) {
        // speed indexes this table, so only 0 to 5 are valid; any other value throws
        // ArrayIndexOutOfBoundsException.
        byte speeds[] = {'0', '1', '2', '3', '4', '5'};
        // Same "$A14" head as muteOn and muteOff: setSpeed(1) builds the same bytes as muteOn, so
        // push treats the two as one order.
        byte[] tmpOrder = {'$', 'A', '1', '4', '|', speeds[speed], '|', '0', '0', '0'};
        byte checkSum = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        tmpOrder[tmpOrder.length - 1] = checkSum;

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }

    /*
     * 获取设备名称
     */
    public void getDeviceName() {
        // Unlike the other orders, this one has '|' at index 2. remove treats any reply head with
        // 'C' at index 1 as answering it.
        byte[] tmpOrder = {'$', 'C', '|', '1', '0', '1', '0', '|', '0', '0', '0',};
        tmpOrder[tmpOrder.length - 1] = Message.checkSum(tmpOrder, 1, tmpOrder.length - 1);

        Message message = new Message();
        message.setData(tmpOrder);

        push(message); //消息入队
        mDeviceClient.sendData(message.getData());
    }


    /*
     * 设备事件监听
     */
    private DeviceClient.DeviceOrderListener mDeviceOrderListener = new DeviceClient.DeviceOrderListener() {

        // Each call starts a new HeartBeat thread, which ends only once mDeviceClient reports that
        // it has stopped.
        @Override
        public void onConnectSuccess() {
            // connectDevice queues the status order while isConnecting is still true, so that
            // order's reply or timeout settles the connect state.
            connectDevice();
            mHeartBeat = new HeartBeat();
            mHeartBeat.start();
        }

        @Override
        public void onConnectError() {
        }

        @Override
        public void onSendError() {
        }

        @Override
        public void onMessageReceived(List<Message> messages) {
            // disconnectTimeCount is reset under the lock HeartBeat uses. Any reply, recognised or
            // not, therefore restarts the 120-second silence count.
            synchronized (MultipleTaskController.this){
                disconnectTimeCount = 0;
            }
            // Each message is tested against every header with separate if statements, not
            // else-if, so one message can match more than one branch.
            for (final Message message : messages) {
                String msg = new String(message.getData());
                LogUtility.LOGI("chenfei", "****************收到返回指令:" + msg + "*****************");
                // Chosen per message by deviceType, as in removeTimeoutTask.
                byte[] responseStatusHead = Constant.RESPONSE_STATUS_HEADS;
                if(deviceType != Constant.DEVICE_TYPE_S9) {
                    responseStatusHead = Constant.RESPONSE_STATUS_HEADC;
                }
                // While connecting, a status reply also ends the connect phase, and the next
                // branch then handles it as an ordinary status reply too.
                if (message.startWith(responseStatusHead) && isConnecting) {
                    LogUtility.LOGI("chenfei", "***************收到连接返回*****************");
                    remove(responseStatusHead);
                    isConnecting = false;
                }

                if (message.startWith(responseStatusHead)) {
                    LogUtility.LOGI("chenfei", "***************收到设备状态返回******************");
                    remove(responseStatusHead);
                    // Resets the count of timed-out status requests kept by removeTimeoutTask.
                    timeOutStatusCount = 0;
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // message is final in the loop, so each posted Runnable captures
                                // its own message.
                                mDeviceListener.onGetStatus(message.getData());
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_POWER_HEAD)) {
                    LogUtility.LOGI("chenfei", "***************收到电源状态返回******************");
                    remove(Constant.RESPONSE_POWER_HEAD);
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetPowerSuccess(true);
                            }
                        });
                    }
                }

                // The length check guards the read of the flag at index 5.
                if (message.startWith(Constant.RESPONSE_LOCK_HEAD) && message.getData().length > 5) {
                    LogUtility.LOGI("chenfei", "***************收到童锁操作返回******************");
                    remove(Constant.RESPONSE_LOCK_HEAD);
                    final byte flag = message.getData()[5];
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only '1' reports true; any other byte reports false.
                                if (flag == '1') {
                                    mDeviceListener.onSetLockSuccess(true);
                                } else {
                                    mDeviceListener.onSetLockSuccess(false);
                                }
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_MUTE_HEAD)) {
                    LogUtility.LOGI("chenfei", "***************收到静音操作返回******************");
                    remove(Constant.RESPONSE_MUTE_HEAD);
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetMuteSuucess(true);
                            }
                        });
                    }
                }

                // Messages that start with RESPONSE_MUTE_HEAD are left to the mute branch, even
                // when they also start with RESPONSE_SPEED_HEAD.
                if (message.startWith(Constant.RESPONSE_SPEED_HEAD) && !message.startWith(Constant.RESPONSE_MUTE_HEAD)
                        && message.getData().length > 5) {
                    LogUtility.LOGI("chenfei", "***************收到风速操作返回******************");
                    remove(Constant.RESPONSE_SPEED_HEAD);
                    final byte flag = message.getData()[5];
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetSpeedSuccess(flag);
                                //设置风速后取消静音状态
                                mDeviceListener.onSetMuteSuucess(false);
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_LIGHT_HEAD) && message.getData().length > 5) {
                    LogUtility.LOGI("chenfei", "***************收到灯光开关操作返回******************");
                    remove(Constant.RESPONSE_LIGHT_HEAD);
                    final byte flag = message.getData()[5];
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (flag == '1') {
                                    mDeviceListener.onSetLightSuccess(flag, -1, "");
                                } else {
                                    mDeviceListener.onSetLightSuccess(flag, -1, "");
                                }
                            }
                        });
                    }
                }

                // A length of at least 8 ensures bytes 5 to 7 exist for copy.
                if (message.startWith(Constant.RESPONSE_BRIGHTNESS_HEAD) && message.getData().length >= 8) {
                    LogUtility.LOGI("chenfei", "***************收到灯光亮度操作返回******************");
                    remove(Constant.RESPONSE_BRIGHTNESS_HEAD);
                    byte tmpFlag = message.getData()[5];
                    byte tmpBrightness[];
                    if (tmpFlag == '0') {//首位为0时只取后两位
                        // copy stops before index 8, so only bytes 6 and 7 are taken. For example,
                        // "075" parses as "75", or 75, while "100" takes bytes 5 to 7 and gives
                        // 100.
                        tmpBrightness = copy(message.getData(), 6, 8);
                    } else {
                        tmpBrightness = copy(message.getData(), 5, 8);
                    }
                    final int brightness;
                    try {
                        brightness = Integer.parseInt(new String(tmpBrightness));
                    } catch (NumberFormatException e) {
                        // A non-numeric value skips the rest of the loop body for this message: no
                        // brightness callback, none of the later header checks and no isConnected
                        // check.
                        continue;
                    }
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetLightSuccess(-1, brightness, "");
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_COLOR_HEAD) && message.getData().length >= 12) {
                    LogUtility.LOGI("chenfei", "***************收到灯光颜色操作返回******************");
                    remove(Constant.RESPONSE_COLOR_HEAD);
                    // Takes the seven bytes at indexes 5 to 11; the length check of at least 12
                    // ensures they exist.
                    final byte[] tmpColor = copy(message.getData(), 5, 12);
                    final String strColor = new String(tmpColor);
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetLightSuccess(-1, -1, strColor);
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_TIMER_HEAD) && message.getData().length > 5) {
                    LogUtility.LOGI("chenfei", "***************收到定时操作返回******************");
                    remove(Constant.RESPONSE_TIMER_HEAD);
                    final byte flag = message.getData()[5];
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetTimerSuccess(flag);
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_MODE_HEAD) && message.getData().length > 5) {
                    LogUtility.LOGI("chenfei", "***************收到模式操作返回******************");
                    remove(Constant.RESPONSE_MODE_HEAD);
                    final byte flag = message.getData()[5];
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onSetModeSuccess(flag);
                            }
                        });
                    }
                }

                if (message.startWith(Constant.RESPONSE_DEVICE_NAME_HEAD)) {
                    LogUtility.LOGI("chenfei", "***************收到获取设备名称操作返回******************");
                    remove(Constant.RESPONSE_DEVICE_NAME_HEAD);
                    String tmpMsg = new String(message.getData());
                    // The name runs from index 3 up to the next '|'. For "$C|Fan|12", the '|' is
                    // found at 6 and the name is "Fan".
                    int nameEndIndex = tmpMsg.indexOf('|', 3);
                    // The search starts at 3, so any hit is at least 3 and this test fails only on
                    // -1. A missing '|' gives no name and no callback.
                    final String name = nameEndIndex >= 3 ? tmpMsg.substring(3, nameEndIndex) : null;
                    if (name != null && mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onGetDeviceName(name);
                            }
                        });
                    }
                }

                // Any message, even one no branch recognised, marks the link as up. onConnected is
                // posted once for each change from false to true, and disconnect clears the flag
                // for the next connect.
                if (!isConnected) {
                    isConnected = true;
                    mDeviceClient.setConnected(true);
                    if (mDeviceListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceListener.onConnected();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public void onGetRawData(final String data){
            // Raw data is forwarded, and counts as a connection, only while a listener is set.
            if (mDeviceListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceListener.onGetRawData(data);
                        LogUtility.LOGI("chenfei", "获取到返回数据:" + data);
                        // This check runs on the handler thread, after onGetRawData has been
                        // delivered.
                        if (!isConnected) {
                            isConnected = true;
                            mDeviceClient.setConnected(true);
                            if (mDeviceListener != null) {
                                // onConnected is posted again rather than called, so it runs in a
                                // later handler turn than the raw-data callback.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDeviceListener.onConnected();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

    };

    /**
     * 心跳包，判断设备是否在线
     */
    private class HeartBeat extends Thread{
        /**
         * Ticks since the last status poll; set back to 0 whenever a poll is sent.
         */
        private int time = 0;

        /**
         * With the one-second sleep, a status poll goes out every five seconds.
         */
        private int FREQUENCY = 5;

        @Override
        public void run() {
            // Checked once per tick, so the thread can keep running for up to a second after the
            // client stops.
            while(!mDeviceClient.isStopped()){
                try {
                    // The sleep comes first, so the first poll goes out five seconds after the
                    // connect order.
                    Thread.sleep(1000);
                    time ++;
                    synchronized (MultipleTaskController.this){
                        disconnectTimeCount++;
                        // Equality, not >=, makes this fire once per silent stretch. At tick 120
                        // it posts onDisconnected, the count keeps rising past 120, and only a
                        // received message sets it back to 0.
                        if(disconnectTimeCount == MAX_TIME_COUNT){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onDisconnected();
                                }
                            });
                            // Skips the poll and the timeout sweep for this tick. time has already
                            // been incremented, so if it reached 5 here, no poll is sent and the
                            // next one waits until time reaches 10.
                            continue;
                        }
                    }

                    if(time % FREQUENCY == 0) {
                        // Called outside the controller lock; push takes that lock itself.
                        getDeviceStatus();//发送获取设备状态指令
                        time = 0;
                    }
                    // The sweep runs every tick, so an order is reported within about a second of
                    // passing mTimeOut.
                    removeTimeoutTask();
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop goes on, so only isStopped ends the
                    // thread.
                    e.printStackTrace();
                }
            }
        }
    }

    //------------------------------测试接口--------------------------
    public void testOrder(byte[] order){
        ((UdpDeviceClient)mDeviceClient).testOrder(order);
    }

    //-----------------------------辅助函数-----------------------------------------
    private byte[] copy(byte[] src, int begin, int end) {
        // Returns src[begin] up to but not including src[end], so copy(data, 6, 8) gives two
        // bytes. end must not exceed src.length.
        byte[] tmp = new byte[end - begin];
        for (int i = begin; i < end; i++) {
            tmp[i - begin] = src[i];
        }

        return tmp;
    }
}
