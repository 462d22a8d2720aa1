/*
 * Integer codes for order types, 0 through 5, where 0 stands for all types.
 */
package com.lorredor.utils;

public class JHOrderType {

    public static final int TYPE_ALL = 0;

    public static final int TYPE_TP = 1;

    public static final int TYPE_TD = 2;

    public static final int TYPE_DELIVERING = 3;

    public static final int TYPE_TC = 4;

    public static final int TYPE_TK = 5;

}
