/*
 * Level wrappers that forward to LOG while a compile-time debug flag is on, so every message
 * follows LOG's mode, which is file output as shown.
 */
package com.lorredor.utils;

/**
 * 日志工具类。
 *
 */
public class LogUtility {
    /**
     * Because this is static final, setting it to false turns each wrapper into an empty call.
     */
    private static final boolean IS_DEBUG_VERSION = true;

    public static final String TEST_TAG = "test";

    public static final void LOGI(String tag, String msg) {
        if (IS_DEBUG_VERSION) {
            LOG.i(tag, msg);
        }
    }

    public static final void LOGW(String tag, String msg) {
        if (IS_DEBUG_VERSION) {
            LOG.w(tag, msg);
        }
    }

    public static final void LOGE(String tag, String msg) {
        if (IS_DEBUG_VERSION) {
            LOG.e(tag, msg);
        }
    }

    public static final void LOGV(String tag, String msg) {
        if (IS_DEBUG_VERSION) {
            LOG.v(tag, msg);
        }
    }

    public static final void LOGD(String tag, String msg) {
        if (IS_DEBUG_VERSION) {
            LOG.d(tag, msg);
        }
    }

}
