/*
 * Exposes one private static flag, never assigned in this class, through a static getter.
 */
package com.example.af_flutter_ceshi;

/**
 * 悬浮窗服务 - 此处仅有YOLOBridge读取的调试开关
 */
public class NativeOverlayService {
    // 悬浮窗调试开关，默认关闭
    private static boolean debugMode = false;

    /**
     * 是否处于调试模式
     */
    public static boolean isDebugMode() {
        return debugMode;
    }
}
