/*
 * Checks how ParseJson turns cloud answers into hub, device and Wi-Fi beans. Each test feeds one
 * parser a full answer first, then answers that must give null. Answers are written with single
 * quotes and turned into JSON by json, while message nests a payload as text inside a device
 * envelope, which is the form getJSONObject reads.
 */
package com.evvavio.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvavio.hub.BeanDevices;
import com.evvavio.hub.BeanHub;
import com.evvavio.hub.Device;
import com.evvavio.hub.WifiSettingBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ParseJsonTest {

    /**
     * Swapping every single quote for a double quote keeps the JSON readable in Java source, so no
     * value written here can hold an apostrophe.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    /**
     * The payload is put in as a JSON string, not a nested object, so getJSONObject has to parse
     * that text a second time; the 'not json' case below tests that second parse.
     */
    private static String message(String payload) throws Exception {
        return new JSONObject().put("type", "device").put("payload", payload.replace('\'', '"')).toString();
    }

    @Test
    public void pageMessagesGiveTheirPayloadTypeIdAndName() throws Exception {
        // The Vector holds the parsed payload at index 0, then the type, id and name; a payload
        // with no name ends after the id, so this sublist has two items.
        Vector hub = ParseJson.getJSONObject(message("{'type':'hub','id':'hub_5e6f7a8b','serial_number':'7654321CD0123'}"));
        assertEquals(Arrays.asList("hub", "hub_5e6f7a8b"), hub.subList(1, hub.size()));
        assertEquals("7654321CD0123", ((JSONObject) hub.get(0)).getString("serial_number"));
        // A payload with no type still yields 'device' at index 1, while an explicit type such as
        // smoke_alarm on the next check takes its place.
        Vector device = ParseJson.getJSONObject(message("{'id':'s1008','name':'SA02 - Porch'}"));
        assertEquals(Arrays.asList("device", "s1008", "SA02 - Porch"), device.subList(1, device.size()));
        assertEquals("smoke_alarm", ParseJson.getJSONObject(message("{'type':'smoke_alarm','id':'s9','name':'S'}")).get(1));

        // A payload that isn't JSON, and one carrying only an id, both give null rather than a
        // short Vector.
        assertNull(ParseJson.getJSONObject(message("not json")));
        assertNull(ParseJson.getJSONObject(message("{'id':'s1010'}")));
    }

    @Test
    public void hubInfoReadsTheReportedFields() throws Exception {
        // The serial is read at the top level and the rest under reported: strength from
        // cellular.strength.rssi, ip and port from connection.remote, with the numeric port handed
        // back as the string "51820"; chirp and siren are ignored.
        BeanHub hub = ParseJson.getHubInfo(json("{'serial_number':'7654321CD0123','reported':{'fw_version':'2.3.9',"
                + "'status':'Offline','mac_address':'00:1E:C0:4A:3B:C2','cellular':{'strength':{'rssi':'-83'}},"
                + "'connection':{'remote':{'ip':'198.51.100.23','port':51820}},'chirp':2,'siren':true}}"));
        assertEquals(Arrays.asList("7654321CD0123", "2.3.9", "Offline", "00:1E:C0:4A:3B:C2", "-83", "198.51.100.23", "51820"),
                Arrays.asList(hub.getSerialNumber(), hub.getFwVersion(), hub.getStatus(), hub.getMacAddress(),
                        hub.getStrength(), hub.getIp(), hub.getPort()));

        // An answer with no serial and with strength as a bare number instead of an object gives
        // null.
        assertNull(ParseJson.getHubInfo(json("{'reported':{'cellular':{'strength':5}}}")));
    }

    @Test
    public void devicesInfoReadsTheHubAndEverySensor() throws Exception {
        String sensor = "{'Id':'s1001','Name':'DW01','Type':'access_sensor','Status':'Closed','Trigger':'Tamper',"
                + "'FwVersion':'1.0.7','Rssi':'-58'}";
        String answer = "{'Id':'hub_1a2b3c4d','FwVersion':'2.4.1','Status':'Online','MacAddress':'00:1E:C0:4A:12:7F',"
                + "'SerialNumber':'SC1234567AB8901','Port':'51820','Ip':'203.0.113.17','Strength':'4',"
                + "'LastContactedTime':'2024-05-14T09:31:07Z','Rssi':'-61','Devices':[" + sensor + "]}";
        BeanDevices devices = ParseJson.getDevicesInfo(json(answer));
        BeanHub hub = devices.getHub();
        // The serial comes back without its leading "SC", so SC1234567AB8901 becomes
        // 1234567AB8901, and the top-level Rssi becomes the hub's rssi.
        assertEquals(Arrays.asList("hub_1a2b3c4d", "1234567AB8901", "2.4.1", "Online", "00:1E:C0:4A:12:7F", "-61", "4",
                "203.0.113.17", "51820"), Arrays.asList(hub.getHubId(), hub.getSerialNumber(), hub.getFwVersion(),
                hub.getStatus(), hub.getMacAddress(), hub.getRssi(), hub.getStrength(), hub.getIp(), hub.getPort()));
        assertEquals(1, devices.getSensors().size());
        Device door = devices.getSensors().get(0);
        assertEquals(Arrays.asList("s1001", "DW01", "access_sensor", "Closed", "Tamper", "1.0.7", "-58"),
                Arrays.asList(door.getId(), door.getName(), door.getType(), door.getStatus(), door.getTrigger(),
                        door.getFwVersion(), door.getRssi()));

        // An error_result answer gives null, and so does a full answer whose only sensor lacks
        // Rssi: one incomplete sensor voids the whole result, not just its own entry.
        assertNull(ParseJson.getDevicesInfo(json("{'error_result':401}")));
        assertNull(ParseJson.getDevicesInfo(json(answer.replace("'Rssi':'-58'", "'Signal':'-58'"))));
    }

    @Test
    public void wifiSettingsReadCellularOnlyWhenGiven() throws Exception {
        WifiSettingBean office = ParseJson.getWifiSettingInfo(json(
                "{'WifiSsid':'Office Guest','WifiPassword':'visitor2024','EnableWifi':1,'CellularAsPrimary':1}"));
        assertEquals(Arrays.asList("Office Guest", "visitor2024", 1, 1), Arrays.asList(office.getWifiSsid(),
                office.getWifiPassword(), office.getEnableWifi(), office.getEnableCellular()));
        String home = "{'WifiSsid':'HomeNet','WifiPassword':'greenhouse42','EnableWifi':0";
        // A missing CellularAsPrimary and an explicit null both read as 0.
        for (String noCellular : new String[]{home + "}", home + ",'CellularAsPrimary':null}"}) {
            WifiSettingBean bean = ParseJson.getWifiSettingInfo(json(noCellular));
            assertEquals("HomeNet", bean.getWifiSsid());
            assertEquals(0, bean.getEnableCellular());
        }
        // EnableWifi must be a number; the string 'on' makes the whole parse give null.
        assertNull(ParseJson.getWifiSettingInfo(json("{'WifiSsid':'HomeNet','WifiPassword':'x','EnableWifi':'on'}")));
    }
}
