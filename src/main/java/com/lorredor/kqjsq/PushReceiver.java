package com.lorredor.kqjsq;

import cn.jpush.android.service.JPushMessageReceiver;

/**
 * 自定义 JPush 消息接收器
 */
public class PushReceiver extends JPushMessageReceiver {

}
