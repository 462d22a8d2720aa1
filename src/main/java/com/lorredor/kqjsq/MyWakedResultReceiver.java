package com.lorredor.kqjsq;

import cn.jpush.android.service.WakedResultReceiver;

/*此为JPush接收服务的接收器*/

public class MyWakedResultReceiver extends WakedResultReceiver{

}
