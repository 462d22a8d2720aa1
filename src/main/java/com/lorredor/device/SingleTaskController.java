/*
 * Drives one device by building fixed-format ASCII commands and sending them through a
 * UdpDeviceClient, each with a checksum written into its last byte. Replies reach
 * mDeviceOrderListener on the client's receiving thread. There each valid message is tested
 * against every response header, and results are posted to the Handler's thread for the
 * DeviceListener. A one-at-a-time order slot (orderQueue, currentOrder, sendOrderByQueue) is
 * shared with the HeartBeat thread, which reports a failure and frees the slot once the order has
 * waited longer than mTimeOut seconds. connect() must come first: it starts the client's listener
 * and the HeartBeat.
 */
package com.lorredor.device;

import android.os.Handler;

import com.lorredor.utils.LogUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * this controller is created for control send and receive data
 * all the response or request should send by the queue,and permit contains a single request data in a time
 */
public class SingleTaskController {

    public static final String PROCTOL_TCP = "tcp";
    public static final String PROCTOL_UDP = "udp";
    /**
     * Timeout in seconds for the order held in currentOrder; HeartBeat compares it with whole
     * seconds elapsed since that order's send time.
     */
    private int mTimeOut = 60;// default time out is 60s
    /**
     * True from connect() until the first status-headed reply arrives; only that reply reports
     * onConnected, and later ones report status alone.
     */
    private boolean isConnecting = false;

    private DeviceClient mDeviceClient;

    private DeviceListener mDeviceListener;
    private HeartBeat mHeartBeat;

    /**
     * Orders waiting to be sent, oldest first; guarded by this controller's monitor, and push
     * refuses a byte-for-byte duplicate of any order already queued.
     */
    private List<Message> orderQueue;
    /**
     * The single order sent and not yet answered or timed out; null means the next queued order
     * may go. HeartBeat reads it without the lock, while setting and clearing happen under it.
     */
    private Message currentOrder;

    /**
     * new Handler() binds to the looper of the thread running the constructor, so the controller
     * must be built on a looper thread; every DeviceListener callback in this class runs there.
     */
    private Handler mHandler;

    /**
     * Selects the status reply header: Constant.DEVICE_TYPE_S9 uses RESPONSE_STATUS_HEADS, any
     * other value RESPONSE_STATUS_HEADC.
     */
    private int deviceType;

    public SingleTaskController(String proctol, String ip, int deviceType){
        this.deviceType = deviceType;
        // the protocol argument is ignored, udp is always used
        mDeviceClient = new UdpDeviceClient(ip);
        orderQueue = new ArrayList<Message>();
        // Registered before connect() starts listening, so replies from the first packet on reach
        // onMessageReceived.
        mDeviceClient.setDeviceListener(mDeviceOrderListener);
        mHandler = new Handler();
    }

    public void setDeviceListener(DeviceListener deviceListener){
        mDeviceListener = deviceListener;
    }

    /**
     * set time out of connection,default is 60s
     * @param timeOut
     */
    public void setTimeOut(int timeOut){
        mTimeOut = timeOut;
    }

    public void connect(){
        // Set before the first request goes out so that its status reply is taken as the
        // connection confirmation.
        isConnecting = true;
        mDeviceClient.startListening();
        // The status request is sent directly, not through the order queue, so it gets no timeout
        // tracking.
        connectDevice();
        mHeartBeat = new HeartBeat();
        // Each call starts a further HeartBeat thread, which loops until mDeviceClient.isStopped()
        // returns true.
        mHeartBeat.start();
    }

    public void disconnect(){
        // HeartBeat is not stopped here; it ends only through its own polling of
        // mDeviceClient.isStopped().
        mDeviceClient.stopListening();
    }

    /**
     * Runs on the client's thread; only onMessageReceived acts, and the other callbacks are empty.
     */
    private DeviceClient.DeviceOrderListener mDeviceOrderListener = new DeviceClient.DeviceOrderListener() {
        @Override
        public void onConnectSuccess() {

        }

        @Override
        public void onConnectError() {

        }

        @Override
        public void onSendError() {

        }

        @Override
        public void onGetRawData(String data) {
        }

        @Override
        public void onMessageReceived(List<Message> messages) {
            for(final Message message : messages){
                if(message.validateData()){
                    // A reply frees the single send slot only when currentOrder recognises it as
                    // its own response; unrelated replies leave the slot taken until HeartBeat
                    // times it out.
                    if(currentOrder != null && currentOrder.isResponse(message.getData())){//clear current order
                        clearCurrentOrder();
                    }
                    String order = new String(message.getData());
                    LogUtility.LOGI("chenfei","****************收到返回指令:" +order + "*****************");

                    byte[] head = deviceType == Constant.DEVICE_TYPE_S9 ? Constant.RESPONSE_STATUS_HEADS : Constant.RESPONSE_STATUS_HEADC;
                    if(message.startWith(head)) {//device connect success
                        // Only the first status reply after connect() counts; clearing
                        // isConnecting sends later replies to the status branch alone.
                        if(isConnecting){
                            LogUtility.LOGI("chenfei","***************收到连接返回*****************");
                            isConnecting = false;
                            mDeviceClient.setConnected(true);
                            if(mDeviceListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDeviceListener.onConnected();
                                    }
                                });
                            }
                        }
                    }

                    if(message.startWith(head)){
                        LogUtility.LOGI("chenfei","***************收到设备状态返回******************");
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onGetStatus(message.getData());
                                }
                            });
                        }
                    }

                    if(message.startWith(Constant.RESPONSE_POWER_HEAD)){
                        LogUtility.LOGI("chenfei","***************收到电源状态返回******************");
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onSetPowerSuccess(true);
                                }
                            });
                        }
                    }

                    // hasLength(message, 6) guards the read of index 5, so a short reply is
                    // skipped instead of throwing; a '1' there means lock on, and any other byte
                    // means off.
                    if(message.startWith(Constant.RESPONSE_LOCK_HEAD) && hasLength(message, 6)){
                        LogUtility.LOGI("chenfei","***************收到童锁操作返回******************");
                        final byte flag = message.getData()[5];
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(flag == '1'){
                                        mDeviceListener.onSetLockSuccess(true);
                                    }else{
                                        mDeviceListener.onSetLockSuccess(false);
                                    }
                                }
                            });
                        }
                    }

                    if(message.startWith(Constant.RESPONSE_MUTE_HEAD)){
                        LogUtility.LOGI("chenfei","***************收到静音操作返回******************");
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onSetMuteSuucess(true);
                                }
                            });
                        }
                    }

                    // Messages that also start with RESPONSE_MUTE_HEAD are excluded, so a mute
                    // reply fires only the branch above; any other speed reply passes the raw byte
                    // at index 5 on as the speed and reports mute as off.
                    if(message.startWith(Constant.RESPONSE_SPEED_HEAD) && !message.startWith(Constant.RESPONSE_MUTE_HEAD) && hasLength(message, 6)){
                        LogUtility.LOGI("chenfei","***************收到风速操作返回******************");
                        final byte flag = message.getData()[5];
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onSetSpeedSuccess(flag);
                                    mDeviceListener.onSetMuteSuucess(false);
                                }
                            });
                        }
                    }

                    if(message.startWith(Constant.RESPONSE_LIGHT_HEAD) && hasLength(message, 6)){
                        LogUtility.LOGI("chenfei","***************收到灯光开关操作返回******************");
                        // The raw byte at index 5 is passed on as the on/off flag, with -1 and an
                        // empty string filling the brightness and colour parts this reply does not
                        // carry.
                        final byte flag = message.getData()[5];
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(flag == '1'){
                                        mDeviceListener.onSetLightSuccess(flag,-1,"");
                                    }else{
                                        mDeviceListener.onSetLightSuccess(flag,-1,"");
                                    }
                                }
                            });
                        }
                    }

                    if(message.startWith(Constant.RESPONSE_BRIGHTNESS_HEAD) && hasLength(message, 8)){
                        LogUtility.LOGI("chenfei","***************收到灯光亮度操作操作返回******************");
                        byte[] b;
                        // A '0' at index 5 means a two-digit value in bytes 6..7, otherwise three
                        // digits in 5..7; for example '0','7','5' gives "75" and so 75, while
                        // '1','0','0' gives 100.
                        if(message.getData()[5] == '0'){
                            b = copy(message.getData(),6,8);
                        }else{
                            b = copy(message.getData(),5,8);
                        }
                        String result = new String(b);
                        Integer parsed = null;
                        try {
                            parsed = Integer.parseInt(result);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // A non-numeric field leaves parsed null, and then no callback is posted
                        // at all; the -1 fallback only gives the final local a value.
                        final int brightness = parsed != null ? parsed : -1;
                        if(parsed != null && mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                mDeviceListener.onSetLightSuccess(-1,brightness,"");
                                }
                            });
                        }
                    }

                    if(message.startWith(Constant.RESPONSE_COLOR_HEAD) && hasLength(message, 12)){
                        LogUtility.LOGI("chenfei","***************收到灯光颜色操作操作返回******************");
                        // Bytes 5..11, seven characters, are passed on unparsed as the colour
                        // text.
                        byte[] b = copy(message.getData(),5,12);
                        final String result = new String(b);
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onSetLightSuccess(-1,-1,result);
                                }
                            });
                        }
                    }

                    if(message.startWith(Constant.RESPONSE_TIMER_HEAD) && hasLength(message, 6)){
                        LogUtility.LOGI("chenfei","***************收到定时操作操作返回******************");
                        // The raw byte is passed on unconverted, so a digit '3' reaches
                        // onSetTimerSuccess as 51, not 3.
                        final byte flag = message.getData()[5];
                        if(mDeviceListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceListener.onSetTimerSuccess(flag);
                                }
                            });
                        }
                    }
                }
            }
            // Runs once per batch, after all replies are handled, so a slot freed above is
            // refilled with the next queued order.
            sendOrderByQueue();
        }
    };

    /**
     * Compares length and every byte against each queued order and returns early on a match; the
     * order in currentOrder is not compared, so the same order can be queued again while it is in
     * flight.
     */
    private synchronized void push(Message message){
        for(Message tmpOrder : orderQueue){
            boolean isSameOrder = true;

            byte[] messageData = message.getData();
            byte[] tmpOrderData = tmpOrder.getData();

            if(messageData.length == tmpOrderData.length){
                for(int i = 0;i < tmpOrderData.length;i++){
                    if(messageData[i] != tmpOrderData[i]) {
                        isSameOrder = false;
                        break;
                    }
                }
            }else{
                isSameOrder = false;
            }

            if(isSameOrder){
                return;
            }
        }

        orderQueue.add(message);
    }

    /**
     * Frees the send slot; callers follow it with sendOrderByQueue so that the next order goes
     * out.
     */
    public synchronized void clearCurrentOrder(){
        currentOrder = null;
    }

    /**
     * Sends only when no order is outstanding, so at most one queued order is in flight; the send
     * time stamped here is what HeartBeat measures from. An empty queue leaves currentOrder null.
     */
    public synchronized void sendOrderByQueue(){
        if(currentOrder == null){
            Message message = pop();
            currentOrder = message;
            if(currentOrder != null) {
                currentOrder.setSendTime(System.currentTimeMillis());
                mDeviceClient.sendData(message.getData());
            }
        }
    }

    /**
     * Removes and returns the head of the queue, or null when it is empty; it takes no lock itself
     * and relies on the lock held by sendOrderByQueue, its caller.
     */
    private Message pop(){
        Message result = null;
        if(orderQueue.size() != 0) {
            result = orderQueue.get(0);
            orderQueue.remove(0);
        }
        return result;
    }

    private void connectDevice(){
        // The constant is copied so that writing the checksum does not change the shared array;
        // every command method below follows the same copy, checksum and send steps.
        byte[] order = Arrays.copyOf(Constant.ORDER_VIEWS_STATUS,Constant.ORDER_VIEWS_STATUS.length);
        byte check = Message.checkSum(order,1,order.length - 1);
        // The checksum overwrites the last byte, so that byte's initial value in each template is
        // only a placeholder.
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        // None of these direct commands enters orderQueue or currentOrder, so they are neither
        // deduplicated nor timed out.
        mDeviceClient.sendData(m.getData());
    }

    /**
     * get the status of device
     */
    public void getDeviceStatus(){
        // Builds the same status request as connectDevice but leaves isConnecting alone, so its
        // reply reports only status unless a connect is still pending.
        byte[] order = Arrays.copyOf(Constant.ORDER_VIEWS_STATUS,Constant.ORDER_VIEWS_STATUS.length);
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * start the device
     */
    public void powerOn(){
        byte[] order = Arrays.copyOf(Constant.ORDER_POWER_ON,Constant.ORDER_POWER_ON.length);
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * stop the device
     */
    public void powerOff(){
        byte[] order = Arrays.copyOf(Constant.ORDER_POWER_OFF,Constant.ORDER_POWER_OFF.length);
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * on the device child lock
     */
    public void childLockOn(){
        byte[] order = Arrays.copyOf(Constant.ORDER_CHILD_LOCK_ON,Constant.ORDER_CHILD_LOCK_ON.length);
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * off the device child lock
     */
    public void childLockOff(){
        byte[] order = Arrays.copyOf(Constant.ORDER_CHILD_LOCK_OFF,Constant.ORDER_CHILD_LOCK_OFF.length);
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * on the device mute
     */
    public void muteOn(){
        // Mute shares the A14 command with setSpeed: value '1' here, '2'..'5' for the speeds.
        byte[] order = {'$','A','1','4','|','1','|','0','0','0'};
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * set timer of the device,time unit is h
     * @param hour
     */
    public void setTimer(int hour){
        // The hour becomes a single ASCII digit, so it fits 0..9; for example 3 becomes '3'.
        byte timer = (byte)(hour + '0');
        byte[] order = {'$','A','1','8','|',timer,'|','0','0','0'};
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * on the device light
     */
    public void lightOn(){
        byte[] order = {'$','A','1','9','|','1','|','0','0','0'};
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * set light brigntness of the device
     * @param intensity
     */
    public void setLightIndensity(int intensity){
        // Digits go into indices 6..8 while index 5 stays '0'; 75 gives "0075" and 100 gives
        // "0100". Only the last digit of the hundreds is kept, so 1234 is sent as "0234".
        byte[] order = {'$','B','1','1','|','0','0','0','0','|','0','0','0'};
        int hundreds = intensity / 100;
        order[6] = (byte)(hundreds % 10 + '0');
        int lastTwoDigits = intensity % 100;
        order[7] = (byte)(lastTwoDigits / 10 + '0');
        order[8] = (byte)(lastTwoDigits % 10 + '0');
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * set light color of the device
     * @param color
     */
    public void setLightColor(String color){
        byte[] order = {'$','B','1','2','|','0','0','0','0','0','0','0','|','0','0','0'};
        // The colour's bytes are copied from index 6 on, so up to six bytes fill 6..11 without
        // touching the '|' at 12, and index 5 stays '0'. getBytes() uses the platform default
        // charset.
        byte[] b = color.getBytes();
        for(int i = 0;i < b.length;i++){
            order[i + 6] = b[i];
        }
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * set speed of the device
     * @param speed [1,4]
     */
    public void setSpeed(int speed){
        // Speed 1..4 maps to '2'..'5', so 3 selects '4'; a value outside 1..4 makes speedTag[speed
        // - 1] throw ArrayIndexOutOfBoundsException.
        byte[] speedTag = {'2','3','4','5'};
        byte[] order = {'$','A','1','4','|',speedTag[speed - 1],'|','0','0','0'};
        byte check = Message.checkSum(order,1,order.length - 1);
        order[order.length - 1] = check;
        Message m = new Message();
        m.setData(order);
        mDeviceClient.sendData(m.getData());
    }

    /**
     * Also returns false for null data; every indexed read of a reply above is preceded by this
     * check with a length past the highest index read.
     */
    private boolean hasLength(Message message, int length){
        byte[] data = message.getData();
        return data != null && data.length >= length;
    }

    /**
     * Returns bytes start to end - 1; the caller must keep end within data, which hasLength
     * ensures for each use here.
     */
    private byte[] copy(byte[] data,int start,int end){
        byte[] result = new byte[end - start];
        for(int i = start;i < end;i++){
            result[i - start] = data[i];
        }
        return result;
    }

    /**
     * Polls once a second on its own thread; currentOrder is copied to a local first because the
     * receive thread may clear it between reads.
     */
    private class HeartBeat extends Thread{
        private int time = 0;
        private int FREQUENCY = 60;

        @Override
        public void run() {
            while(!mDeviceClient.isStopped()){
                try {
                    Thread.sleep(1000);
                    time++;
                    if(time % FREQUENCY == 0){
                        time = 0;
                    }

                    //check the next order need to send
                    final Message order = currentOrder;
                    if(order != null) {
                        long tmpTime = System.currentTimeMillis();
                        // Uses integer division of elapsed milliseconds, so with mTimeOut 60 the
                        // order fails only once 61000 ms have passed, since 60999 / 1000 is still
                        // 60.
                        if ((tmpTime - order.getSendTime()) / 1000 > mTimeOut) {//Time out status error
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mDeviceListener != null) {
                                        mDeviceListener.onOperationFailed(order.getOpeartionType());
                                    }
                                }
                            });

                            // Only the failure notice is posted; the clear and the next send run
                            // at once on this thread, under the controller's lock.
                            clearCurrentOrder();
                            sendOrderByQueue();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
