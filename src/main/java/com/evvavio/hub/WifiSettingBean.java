/*
 * Carries the network name and password the hub should join, together with its Wi-Fi and cellular
 * switches. The setters store what they are given without checks, so a new instance has null
 * strings and both switches at 0, meaning off.
 */
package com.evvavio.hub;

/**
 * The hub's Wi-Fi settings; the two flags are 1 for on and 0 for off.
 */
public class WifiSettingBean {
    private String wifiSsid;
    private String wifiPassword;
    private int enableWifi;
    private int enableCellular;

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsid) {
        this.wifiSsid = wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public int getEnableWifi() {
        return enableWifi;
    }

    public void setEnableWifi(int enableWifi) {
        this.enableWifi = enableWifi;
    }

    public int getEnableCellular() {
        return enableCellular;
    }

    public void setEnableCellular(int enableCellular) {
        this.enableCellular = enableCellular;
    }
}
