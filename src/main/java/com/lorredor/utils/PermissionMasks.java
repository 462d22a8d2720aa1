/*
 * Single-bit int flags for permission masks, bits 4 through 31, four per group in the order view,
 * update, create, delete; bits 0 to 3 are left unassigned. A mask is built with | and tested with
 * (mask & FLAG) != 0, e.g. PERMISSION_UNIT_VIEW | PERMISSION_UNIT_UPDATE is 256 | 512 = 768.
 */
package com.lorredor.utils;

/**
 * The last flag, 1 << 31, is the sign bit and equals Integer.MIN_VALUE, so a mask containing it is
 * negative. Tests must compare with != 0 rather than > 0, and the int has no room left for another
 * flag.
 */
public class PermissionMasks {
    /**
     * 水管权限查看位
     */
    public static final int PERMISSION_WATER_VIEW = 1 << 4;
    /**
     * 水管权限更新位
     */
    public static final int PERMISSION_WATER_UPDATE = 1 << 5;
    /**
     * 水管权限新建位
     */
    public static final int PERMISSION_WATER_CREATE = 1 << 6;
    /**
     * 水管权限删除位
     */
    public static final int PERMISSION_WATER_DELETE = 1 << 7;

    /**
     * 表具权限查看位
     */
    public static final int PERMISSION_UNIT_VIEW = 1 << 8;
    /**
     * 表具权限更新位
     */
    public static final int PERMISSION_UNIT_UPDATE = 1 << 9;
    /**
     * 表具权限新建位
     */
    public static final int PERMISSION_UNIT_CREATE = 1 << 10;
    /**
     * 表具权限删除位
     */
    public static final int PERMISSION_UNIT_DELETE = 1 << 11;
    /**
     * 圆权限查看位
     */
    public static final int PERMISSION_YUAN_VIEW = 1 << 12;
    /**
     * 圆权限更新位
     */
    public static final int PERMISSION_YUAN_UPDATE = 1 << 13;
    /**
     * 圆权限新建位
     */
    public static final int PERMISSION_YUAN_CREATE = 1 << 14;
    /**
     * 圆权限删除位
     */
    public static final int PERMISSION_YUAN_DELETE = 1 << 15;
    /**
     * 团购单权限查看位
     */
    public static final int PERMISSION_ORDER_VIEW = 1 << 16;
    /**
     * 团购单权限更新位
     */
    public static final int PERMISSION_ORDER_UPDATE = 1 << 17;
    /**
     * 团购单权限新建位
     */
    public static final int PERMISSION_ORDER_CREATE = 1 << 18;
    /**
     * 团购单权限删除位
     */
    public static final int PERMISSION_ORDER_DELETE = 1 << 19;

    /**
     * 军团权限查看位
     */
    public static final int PERMISSION_UNION_VIEW = 1 << 20;
    /**
     * 军团权限更新位
     */
    public static final int PERMISSION_UNION_UPDATE = 1 << 21;
    /**
     * 军团权限新建位
     */
    public static final int PERMISSION_UNION_CREATE = 1 << 22;
    /**
     * 军团权限删除位
     */
    public static final int PERMISSION_UNION_DELETE = 1 << 23;

    /**
     * 灾情权限查看位
     */
    public static final int PERMISSION_DISASTER_VIEW = 1 << 24;
    /**
     * 灾情权限更新位
     */
    public static final int PERMISSION_DISASTER_UPDATE = 1 << 25;
    /**
     * 灾情权限新建位
     */
    public static final int PERMISSION_DISASTER_CREATE = 1 << 26;
    /**
     * 灾情权限删除位
     */
    public static final int PERMISSION_DISASTER_DELETE = 1 << 27;
    /**
     * 设备类型权限查看位
     */
    public static final int PERMISSION_EQUIPMENT_VIEW = 1 << 28;
    /**
     * 设备类型权限更新位
     */
    public static final int PERMISSION_EQUIPMENT_UPDATE = 1 << 29;
    /**
     * 设备类型权限新建位
     */
    public static final int PERMISSION_EQUIPMENT_CREATE = 1 << 30;
    /**
     * 设备类型权限删除位
     */
    public static final int PERMISSION_EQUIPMENT_DELETE = 1 << 31;

}
