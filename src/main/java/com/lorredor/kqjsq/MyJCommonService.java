/*
 * Subclasses the JPush common service without adding or overriding anything.
 */
package com.lorredor.kqjsq;

import cn.jpush.android.service.JCommonService;

public class MyJCommonService extends JCommonService {

}
