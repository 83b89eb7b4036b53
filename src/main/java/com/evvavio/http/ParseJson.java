package com.evvavio.http;

import com.blankj.utilcode.util.StringUtils;
import com.evvavio.http.bean.BeanPairResult;
import com.evvavio.http.bean.BeanWifiConfigResult;
import com.evvavio.hub.BeanDevices;
import com.evvavio.hub.BeanHub;
import com.evvavio.hub.Device;
import com.evvavio.hub.WifiSettingBean;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {
    public static BeanWifiConfigResult getWifiConfigResult(JSONObject jsonObject) {
        BeanWifiConfigResult result = new BeanWifiConfigResult();
        result.setCode(jsonObject.optInt("code", -1));
        return result;
    }

    public static BeanPairResult getPairResult(JSONObject jsonObject) {
        BeanPairResult result = new BeanPairResult();
        result.setJID(jsonObject.optString("jid", ""));
        return result;
    }

    public static Vector getJSONObject(String json) {
        Vector vec = new Vector();

        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type", "");
            String str = jsonObject.optString("payload", "");
            JSONObject paramJsonObject = new JSONObject(str);

            String id = paramJsonObject.getString("id");
            String mType = paramJsonObject.optString("type", "");
            if (!mType.isEmpty()) {
                type = paramJsonObject.getString("type");
            }
            vec.add(paramJsonObject);
            vec.add(type);
            vec.add(id);
            if (!"hub".equals(type)) {
                String name = paramJsonObject.getString("name");
                vec.add(name);
            }
        } catch (JSONException e) {
            return null;
        }

        return vec;
    }


    public static BeanHub getHubInfo(JSONObject jsonObject) {

        try {
            BeanHub hub = new BeanHub();
            if (jsonObject.has("serial_number")) {
                String serialNumber = jsonObject.getString("serial_number");
                if (!StringUtils.isEmpty(serialNumber)) {
                    hub.setSerialNumber(serialNumber);
                }
            }

            if (jsonObject.has("reported")) {
                String reportedStr = jsonObject.getString("reported");
                JSONObject rObj = new JSONObject(reportedStr);
                if (rObj.has("chirp")) {
                    hub.setChirp(rObj.getInt("chirp"));
                }
                if (rObj.has("siren")) {
                    hub.setSiren(rObj.getBoolean("siren"));
                }
                if (rObj.has("fw_version")) {
                    String fw = rObj.getString("fw_version");
                    if (!StringUtils.isEmpty(fw)) {
                        hub.setFwVersion(fw);
                    }
                }

                if (rObj.has("status")) {
                    String status = rObj.getString("status");
                    if (!StringUtils.isEmpty(status)) {
                        hub.setStatus(status);
                    }
                }

                if (rObj.has("mac_address")) {
                    String macAddress = rObj.getString("mac_address");
                    if (!StringUtils.isEmpty(macAddress)) {
                        hub.setMacAddress(macAddress);
                    }
                }
                if (rObj.has("cellular")) {
                    String jsCellular = rObj.getString("cellular");
                    JSONObject cObj = new JSONObject(jsCellular);
                    if (cObj.has("strength")) {
                        String jsStrength = cObj.getString("strength");
                        JSONObject sObj = new JSONObject(jsStrength);
                        if (sObj.has("rssi")) {
                            String strength = sObj.getString("rssi");
                            if (!StringUtils.isEmpty(strength)) {
                                hub.setStrength(strength);
                            }
                        }
                    }
                }

                if (rObj.has("connection")) {
                    String jsConnection = rObj.getString("connection");
                    JSONObject cObj = new JSONObject(jsConnection);
                    if (cObj.has("remote")) {
                        String jsRemote = cObj.getString("remote");
                        JSONObject rObj2 = new JSONObject(jsRemote);
                        if (rObj2.has("ip")) {
                            String ip = rObj2.getString("ip");
                            if (!StringUtils.isEmpty(ip)) {
                                hub.setIp(ip);
                            }
                        }
                        if (rObj2.has("port")) {
                            String port = rObj2.getString("port");
                            if (!StringUtils.isEmpty(port)) {
                                hub.setPort(port);
                            }
                        }
                    }
                }
            }
            return hub;
        } catch (JSONException e) {
            return null;
        }
    }


    public static BeanDevices getDevicesInfo(JSONObject jsonObject) {

        BeanDevices trueDevice = new BeanDevices();
        BeanHub hub = new BeanHub();
        hub.setType("hub");

        try {

            hub.setHubId(jsonObject.getString("Id"));
            hub.setFwVersion(jsonObject.getString("FwVersion"));
            hub.setStatus(jsonObject.getString("Status"));
            hub.setMacAddress(jsonObject.getString("MacAddress"));
            hub.setSerialNumber(jsonObject.getString("SerialNumber").substring(2));
            hub.setPort(jsonObject.getString("Port"));
            hub.setIp(jsonObject.getString("Ip"));
            hub.setStrength(jsonObject.getString("Strength"));
            hub.setLastContactedTime(jsonObject.getString("LastContactedTime"));
            hub.setRssi(jsonObject.getString("Rssi"));

            JSONArray deviceArray = jsonObject.getJSONArray("Devices");
            for (int i = 0; i < deviceArray.length(); i++) {
                Device sensor = new Device();
                JSONObject sensorObject = (JSONObject) deviceArray.get(i);
                sensor.setId(sensorObject.getString("Id"));
                sensor.setName(sensorObject.getString("Name"));
                sensor.setType(sensorObject.getString("Type"));
                sensor.setStatus(sensorObject.getString("Status"));
                sensor.setTrigger(sensorObject.getString("Trigger"));
                sensor.setFwVersion(sensorObject.getString("FwVersion"));
                sensor.setRssi(sensorObject.getString("Rssi"));

                trueDevice.getSensors().add(sensor);
            }
        } catch (JSONException e) {
            return null;
        }
        trueDevice.setHub(hub);

        return trueDevice;
    }

    public static Device getSensorInfo(JSONObject sensorObject) {

        Device sensor = new Device();

        try {
            sensor.setId(sensorObject.getString("Id"));
            sensor.setName(sensorObject.getString("Name"));
            sensor.setType(sensorObject.getString("Type"));
            sensor.setStatus(sensorObject.getString("Status"));
            sensor.setTrigger(sensorObject.getString("Trigger"));
            sensor.setFwVersion(sensorObject.getString("FwVersion"));
        } catch (JSONException e) {
            return null;
        }

        return sensor;
    }

    /**
     * 获取关于wifi 的设置
     */
    public static WifiSettingBean getWifiSettingInfo(JSONObject jsonObject) {
        WifiSettingBean bean = new WifiSettingBean();
        try {
            bean.setWifiSsid(jsonObject.getString("WifiSsid"));
            bean.setWifiPassword(jsonObject.getString("WifiPassword"));
            bean.setEnableWifi(jsonObject.getInt("EnableWifi"));
            if (!jsonObject.isNull("CellularAsPrimary")) {
                bean.setEnableCellular(jsonObject.getInt("CellularAsPrimary"));
            }
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }
}
