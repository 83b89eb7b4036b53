/*
 * Turns JSON replies into the app's bean objects, with one static method for each reply shape.
 * Most methods return null when a required key is missing or has the wrong type, so callers must
 * check for null. Lookups guarded by has or isNull are optional and leave the bean's default value
 * when absent. getJSONObject differs in shape: it returns a Vector whose elements are read by
 * position instead of a bean.
 */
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
        // A missing or non-numeric code becomes -1 instead of failing, so this method never
        // returns null.
        result.setCode(jsonObject.optInt("code", -1));
        return result;
    }

    public static BeanPairResult getPairResult(JSONObject jsonObject) {
        BeanPairResult result = new BeanPairResult();
        // A missing jid gives an empty string.
        result.setJID(jsonObject.optString("jid", ""));
        return result;
    }

    public static Vector getJSONObject(String json) {
        Vector vec = new Vector();

        try {
            JSONObject jsonObject = new JSONObject(json);
            String type = jsonObject.optString("type", "");
            // payload is read as a string and parsed again, so it may arrive as JSON-encoded text;
            // an absent payload cannot be parsed, and the method returns null.
            String payload = jsonObject.optString("payload", "");
            JSONObject paramJsonObject = new JSONObject(payload);

            // id is required, and a non-empty type inside the payload overrides the outer type.
            String id = paramJsonObject.getString("id");
            String payloadType = paramJsonObject.optString("type", "");
            if (!payloadType.isEmpty()) {
                type = paramJsonObject.getString("type");
            }
            // The element order is fixed: the payload object, type, id, and for any type other
            // than "hub" the name as a fourth element. For example, outer type "sensor" with
            // payload id "7", name "Door" and no inner type gives [payload, "sensor", "7",
            // "Door"].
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
                // Empty strings are skipped, so the bean keeps its existing value.
                if (!StringUtils.isEmpty(serialNumber)) {
                    hub.setSerialNumber(serialNumber);
                }
            }

            // Each nested level (reported, cellular.strength, connection.remote) is read as a
            // string and parsed again. A present level that does not parse makes the whole method
            // return null, discarding fields already set.
            if (jsonObject.has("reported")) {
                String reportedStr = jsonObject.getString("reported");
                JSONObject reportedObj = new JSONObject(reportedStr);
                if (reportedObj.has("chirp")) {
                    // chirp must be readable as an int and siren as a boolean; any other value
                    // also ends in null.
                    hub.setChirp(reportedObj.getInt("chirp"));
                }
                if (reportedObj.has("siren")) {
                    hub.setSiren(reportedObj.getBoolean("siren"));
                }
                if (reportedObj.has("fw_version")) {
                    String fw = reportedObj.getString("fw_version");
                    if (!StringUtils.isEmpty(fw)) {
                        hub.setFwVersion(fw);
                    }
                }

                if (reportedObj.has("status")) {
                    String status = reportedObj.getString("status");
                    if (!StringUtils.isEmpty(status)) {
                        hub.setStatus(status);
                    }
                }

                if (reportedObj.has("mac_address")) {
                    String macAddress = reportedObj.getString("mac_address");
                    if (!StringUtils.isEmpty(macAddress)) {
                        hub.setMacAddress(macAddress);
                    }
                }
                if (reportedObj.has("cellular")) {
                    String jsCellular = reportedObj.getString("cellular");
                    JSONObject cellularObj = new JSONObject(jsCellular);
                    if (cellularObj.has("strength")) {
                        String jsStrength = cellularObj.getString("strength");
                        JSONObject strengthObj = new JSONObject(jsStrength);
                        if (strengthObj.has("rssi")) {
                            String strength = strengthObj.getString("rssi");
                            if (!StringUtils.isEmpty(strength)) {
                                hub.setStrength(strength);
                            }
                        }
                    }
                }

                if (reportedObj.has("connection")) {
                    String jsConnection = reportedObj.getString("connection");
                    JSONObject connectionObj = new JSONObject(jsConnection);
                    if (connectionObj.has("remote")) {
                        String jsRemote = connectionObj.getString("remote");
                        JSONObject remoteObj = new JSONObject(jsRemote);
                        if (remoteObj.has("ip")) {
                            String ip = remoteObj.getString("ip");
                            if (!StringUtils.isEmpty(ip)) {
                                hub.setIp(ip);
                            }
                        }
                        if (remoteObj.has("port")) {
                            String port = remoteObj.getString("port");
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

        BeanDevices devices = new BeanDevices();
        BeanHub hub = new BeanHub();
        hub.setType("hub");

        try {

            // Every key here and in each device is required, and any one missing returns null for
            // the whole result. The hub is attached only after all devices have parsed.
            hub.setHubId(jsonObject.getString("Id"));
            hub.setFwVersion(jsonObject.getString("FwVersion"));
            hub.setStatus(jsonObject.getString("Status"));
            hub.setMacAddress(jsonObject.getString("MacAddress"));
            // substring(2) drops the first two characters, so "AB1234" becomes "1234". A value
            // shorter than two characters throws StringIndexOutOfBoundsException, which this catch
            // does not handle.
            hub.setSerialNumber(jsonObject.getString("SerialNumber").substring(2));
            hub.setPort(jsonObject.getString("Port"));
            hub.setIp(jsonObject.getString("Ip"));
            hub.setStrength(jsonObject.getString("Strength"));
            hub.setLastContactedTime(jsonObject.getString("LastContactedTime"));
            hub.setRssi(jsonObject.getString("Rssi"));

            JSONArray deviceArray = jsonObject.getJSONArray("Devices");
            for (int i = 0; i < deviceArray.length(); i++) {
                Device sensor = new Device();
                // Each array element must be an object; otherwise the cast fails with
                // ClassCastException, not JSONException.
                JSONObject sensorObject = (JSONObject) deviceArray.get(i);
                sensor.setId(sensorObject.getString("Id"));
                sensor.setName(sensorObject.getString("Name"));
                sensor.setType(sensorObject.getString("Type"));
                sensor.setStatus(sensorObject.getString("Status"));
                sensor.setTrigger(sensorObject.getString("Trigger"));
                sensor.setFwVersion(sensorObject.getString("FwVersion"));
                sensor.setRssi(sensorObject.getString("Rssi"));

                devices.getSensors().add(sensor);
            }
        } catch (JSONException e) {
            return null;
        }
        devices.setHub(hub);

        return devices;
    }

    /**
     * Reads the same keys as a device inside getDevicesInfo, except Rssi, which is not read here.
     */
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
            // isNull is true both for an absent key and for JSON null, so CellularAsPrimary is
            // optional while WifiSsid, WifiPassword and EnableWifi are required.
            if (!jsonObject.isNull("CellularAsPrimary")) {
                bean.setEnableCellular(jsonObject.getInt("CellularAsPrimary"));
            }
            return bean;
        } catch (JSONException e) {
            return null;
        }
    }
}
