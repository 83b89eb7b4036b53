/*
 * Filters repeated clicks by comparing each call with the last accepted one, held in one static
 * timestamp.
 */
package com.evvavio.common;

public class FastDoubleClickUtil {
    private static long lastclickTime;
    public static boolean isFastDoubleClick() {
        long currentClickTime = System.currentTimeMillis();
        long timeInterval = currentClickTime - lastclickTime;
        // A rejected click leaves lastclickTime unchanged, so the 800 ms window is counted from
        // the last accepted click. An interval of 0 or below is accepted.
        if (0<timeInterval && timeInterval < 800) {
            return true;
        }
        lastclickTime = currentClickTime;
        return false;
    }

    public static void resetTime(){
        lastclickTime = 0;
    }
}
