/*
 * Shared string constants: a device code and an app id, plus key names grouped under Sp and a log
 * tag under TAG.
 */
package com.evvavio.common;

public interface Constant {

    String DEVICE_NUMBER = "SC";
    String APP_ID = "99";

    class Sp{
        public static final String TOKEN = "TOKEN";
        public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
        public static final String WIFI_SSID = "WIFI_SSID";
        public static final String WIFI_PASSWORD = "WIFI_PASSWORD";
    }

    class TAG{
        public static final String FCM_TAG = "FCM_TAG";
    }
}
