/*
 * Declares the client operations, each returning the response as a String. They cover device
 * account, sensor, Wi-Fi and cellular calls keyed by device serial and device id; camera online
 * checks and Wi-Fi setup keyed by MAC and credentials; pairing a sensor with a hub; and sending
 * email to a list of recipients.
 */
package com.evvavio.http;

import java.util.List;

public interface HttpInterface {
    /*---CPNS---begin---*/
    public String createAccount(String deviceSerialNumber, String deviceId, String userName, String password);
    /**
     * In HttpImplement, the deviceId given here is sent as the token query value, as it is on most
     * of the device calls below.
     */
    public String logIn(String deviceSerialNumber, String deviceId);
    public String GetDevicesInfo(String deviceSerialNumber, String deviceId);
    public String deleteSensor(String deviceSerialNumber, String sensorId, String deviceId);
    public String RenameSensor(String deviceSerialNumber, String sensorId, String deviceId, String newName);
    public String Unregister(String deviceSerialNumber, String deviceId);
    public String Correspond(String deviceSerialNumber, String deviceId);
    /**
     * Takes only the serial; no token or device id is involved.
     */
    public String CheckAccount(String deviceSerialNumber);
    public String GetSensorInfo(String deviceSerialNumber, String sensorId, String deviceId);
    public String GetWifiSettingInfo(String deviceSerialNumber, String deviceId);
    public String SaveWifiInfo(String deviceSerialNumber, String deviceId, String wifiSsid, String wifiPassword, String enableWifi);
    public String SaveCellularInfo(String deviceSerialNumber, String deviceId, String cellularAsPrimary);
    /*---CPNS---end---*/

    public String checkCameraOnline(String mac, String username, String password);
    public String configCameraWifi(String mac, String username, String password, String ssid, String sharedKey);

    /* pairing a sensor/device to a panel */
    public String pairDevice(String hub_id, String zdid, String protocol, String type);

    /* send Email */
    public String sendMail(List<String> recipients, String fullName, String messageSubject, String messageBody);
}
