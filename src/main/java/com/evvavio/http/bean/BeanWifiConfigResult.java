package com.evvavio.http.bean;

/**
 * The camera portal's answer code; 0 is success.
 */
public class BeanWifiConfigResult {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
