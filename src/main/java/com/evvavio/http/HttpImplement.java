/*
 * Sends HTTP requests to three configurable base URLs and one partner actions endpoint, and
 * returns each response as a String. Each public method builds a URL and, where needed, a
 * form-encoded or JSON body, then hands off to doHttpRequest. doHttpRequest sets the method and
 * timeouts, writes the body, and maps status codes and network exceptions to short markers of the
 * form {'error_result':N}. Callers therefore receive the raw body on HTTP 200, one of these
 * markers, or null from the methods whose JSON body cannot be built. The form builders share the
 * sb buffer and clear it before each use.
 */
package com.evvavio.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpImplement implements HttpInterface {
    /**
     * Base addresses prepended to request paths; they are public and non-final, so other code can
     * repoint them before any call is made.
     */
    public static String cpnsURL = "https://cpns.example";
    public static String vigilcloudURL = "https://mailer.example";
    public static String camserverURL = "https://devices.example";

    /**
     * Request-type selectors for doHttpRequest; any other value leaves the connection's default
     * method, which HttpURLConnection treats as GET.
     */
    private static final int POST = 0;
    private static final int GET = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;

    // connect timeout, ms
    private static final int TIMEOUT_CONN = 30000;
    // read timeout, ms
    private static final int TIMEOUT_READ = 30000;

    /**
     * Longer limits that only DELETE requests use, replacing the 30 s defaults.
     */
    private static final int TIMEOUT_CONN60 = 60000;

    private static final int TIMEOUT_READ60 = 60000;

    /**
     * Credential pair that is encoded into the Authorization header for partners/v1 requests.
     */
    private static final String BASIC_TOKEN = "YOUR_API_KEY:YOUR_API_SECRET";

    private static final String TAG = "HttpImplement";

    /**
     * Shared form-body buffer; each form builder sets its length to zero first, so no text from
     * the previous request carries into the next body.
     */
    private StringBuffer sb = new StringBuffer();
    MyX509TrustManager xtm = new MyX509TrustManager();

    /**
     * Fetches a URL with GET and returns the bytes only on HTTP 200, otherwise null. Only the
     * connect timeout is set here. getInputStream throws on error statuses, so those also end in
     * the catch and return null.
     */
    private byte[] getImage(String url) {
        try {
            URL target = new URL(url);
            HttpURLConnection httpConn;
            if (url.startsWith("https")) {
                httpConn = (HttpsURLConnection) target.openConnection();
            } else {
                httpConn = (HttpURLConnection) target.openConnection();
            }

            httpConn.setConnectTimeout(TIMEOUT_CONN);
            httpConn.setRequestMethod("GET");
            InputStream inputStream = httpConn.getInputStream();

            int retcode = httpConn.getResponseCode();

            if (retcode == HttpURLConnection.HTTP_OK) {
                return readStream(inputStream);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the stream through a 1 KB buffer, at most 1024 bytes per read, until read returns -1,
     * then closes both streams; an empty stream yields a zero-length array.
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Performs one request and returns either the body or an {'error_result':N} marker. req_type
     * selects POST, GET, PUT or DELETE; params is written as the body only for POST and PUT, and
     * isHaveReturn decides whether a 200 body is read. The steps run in order: configure, connect,
     * write, read status, then disconnect in finally.
     */
    private String doHttpRequest(String serverSuffix, int req_type,
                                 final String params, final String content_type, final boolean isHaveReturn) {
        Log.d(TAG, "doHttpRequest() called with: serverSuffix = ["
                + serverSuffix + "], requestType = [" + req_type
                + "], content_type = ["
                + content_type + "], isHaveReturn = [" + isHaveReturn + "]");
        // This default stays when the status matches none of the branches below (a 403 or 201,
        // say) or a plain IOException occurs, so all of those come back as 202.
        String result = "{'error_result':202}";
        // Only spaces are escaped here: "/a b?c" becomes "/a%20b?c"; any other character that
        // needs escaping must already be encoded by the caller.
        String requestUrl = serverSuffix.replaceAll(" ", "%20");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            Log.i(TAG, "doHttpRequest: " + url);
            if (requestUrl.startsWith("https")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setRequestProperty("Content-Type", content_type);
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setReadTimeout(TIMEOUT_READ);
            conn.setConnectTimeout(TIMEOUT_CONN);

            if (req_type == POST) {
                // Content-Length is taken from the same default-charset bytes that are written
                // after connect, so header and body agree; empty params give 0.
                conn.setRequestProperty("Content-Length",
                        String.valueOf(params.getBytes().length));
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
            } else if (req_type == PUT) {
                conn.setRequestProperty("Content-Length",
                        String.valueOf(params.getBytes().length));
                conn.setRequestMethod("PUT");
                conn.setDoInput(true);
                conn.setDoOutput(true);
            } else if (req_type == GET) {
                conn.setRequestMethod("GET");
            }
            else if (req_type == DELETE)
            {
                // This branch runs after the 30 s values were set, so a DELETE ends up with 60 s
                // limits.
                conn.setReadTimeout(TIMEOUT_READ60);
                conn.setConnectTimeout(TIMEOUT_CONN60);
                conn.setRequestMethod("DELETE");
            }

            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);

            // Only URLs with this partner prefix get an Authorization header, built from
            // BASIC_TOKEN by the Base64 helper and trimmed; all other hosts get none.
            if (requestUrl.startsWith("https://api.scoutalarm.com/partners/v1")) {
                conn.addRequestProperty("Authorization", Base64.encodeForScout(BASIC_TOKEN).trim());
            }

            conn.connect();
            // PUT or POST
            if ((req_type == POST) || (req_type == PUT)) {
                // The body has to be written after connect and before getResponseCode, because
                // asking for the status sends the request.
                OutputStream os = conn.getOutputStream();
                os.write(params.getBytes());
                os.flush();
                os.close();
            }
            int code = conn.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                if (isHaveReturn) {
                    // Lines are joined without separators, so a body of "{\n}" comes back as "{}";
                    // the reader uses the platform default charset.
                    InputStreamReader isr = new InputStreamReader(conn
                            .getInputStream());
                    BufferedReader bufferedReader = new BufferedReader(isr);

                    String resultData = "";
                    String readLine = null;

                    while ((readLine = bufferedReader.readLine()) != null) {
                        resultData += readLine;
                    }

                    isr.close();
                    result = resultData;
                } else {
                    // With isHaveReturn false, a 200 is reported as -1 and no body is read.
                    result = "{'error_result':-1}";
                }
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                result = "{'error_result':401}";
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                result = "{'error_result':404}";
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                result = "{'error_result':500}";
            } else if (code == 101) {
                result = "{'error_result':101}";
            } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                result = "{'error_result':400}";
            }

        } catch (MalformedURLException e) {
            // These IOException subclasses are caught before the plain IOException so each gets
            // its own code: 1003 malformed URL, 1002 unknown host, 100 protocol, 101 timeout, 1004
            // connect failure; IllegalArgumentException gets 1001.
            result = "{'error_result':1003}";
            e.printStackTrace();
        } catch (UnknownHostException e) {
            result = "{'error_result':1002}";
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            result = "{'error_result':1001}";
            e.printStackTrace();
        } catch (ProtocolException e) {
            result = "{'error_result':100}";
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            result = "{'error_result':101}";
            e.printStackTrace();
        } catch (ConnectException e) {
            result = "{'error_result':1004}";
            e.printStackTrace();
        } catch (IOException e) {
            // A generic IOException, including one thrown while reading the body, keeps the
            // current result, normally the 202 default.
            e.printStackTrace();
        } finally {
            try {
                // Runs on every path; conn is still null if the URL could not be built or opened.
                if (conn != null)
                    conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Except on the account-check path, an empty body or the literal text Index becomes 1000,
        // so CheckAccount can receive an empty string unchanged.
        if (!requestUrl.contains("api/v1/devices/accounts/check")) {
            if (result.isEmpty() || result.equals("Index")) {
                Log.i("MMMM", "result = " + result);
                result = "{'error_result':1000}";
            }
        }

        Log.i("MMMM", "URL = " + requestUrl);
        Log.i("MMMM", "JsonString = " + result);

        return result;
    }

    // Form and query values are URL-encoded, so '&', '=', '+' or '%' in a name or password reach the server as typed.
    private static String formValue(String value) {
        // UTF-8 form encoding turns spaces into '+' and '&' into %26, so "a b&c" becomes
        // "a+b%26c"; the platform always supports UTF-8, so the fallback branch does not run.
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Posts action=checkOnline with the encoded mac, username and password to the camserverURL
     * network handler; for example, mac "AA:BB" is sent as mac=AA%3ABB.
     */
    @Override
    public String checkCameraOnline(String mac, String username, String password) {
        sb.setLength(0);
        sb.append("action=");
        sb.append("checkOnline");
        sb.append("&");
        sb.append("mac=");
        sb.append(formValue(mac));
        sb.append("&");
        sb.append("username=");
        sb.append(formValue(username));
        sb.append("&");
        sb.append("password=");
        sb.append(formValue(password));

        return doHttpRequest(camserverURL + "/webclient/modules/handlers/network_handler.php",
                POST, sb.toString(), "application/x-www-form-urlencoded", true);
    }

    /**
     * Uses the same endpoint and field order as checkCameraOnline, but with action=updateWiFi and
     * the added ssid and sharedKey; all five values are form-encoded.
     */
    @Override
    public String configCameraWifi(String mac, String username, String password,
                                   String ssid, String sharedKey) {
        sb.setLength(0);
        sb.append("action=");
        sb.append("updateWiFi");
        sb.append("&");
        sb.append("mac=");
        sb.append(formValue(mac));
        sb.append("&");
        sb.append("username=");
        sb.append(formValue(username));
        sb.append("&");
        sb.append("password=");
        sb.append(formValue(password));
        sb.append("&");
        sb.append("ssid=");
        sb.append(formValue(ssid));
        sb.append("&");
        sb.append("sharedKey=");
        sb.append(formValue(sharedKey));

        return doHttpRequest(camserverURL + "/webclient/modules/handlers/network_handler.php",
                POST, sb.toString(), "application/x-www-form-urlencoded", true);
    }

    /**
     * Posts to the partners actions URL, which gets the Authorization header in doHttpRequest;
     * hub_id, protocol and type are appended as given, and protocol must be non-null because
     * equals is called on it.
     */
    @Override
    public String pairDevice(String hub_id, String zdid, String protocol, String type) {
        sb.setLength(0);
        sb.append("action=");
        sb.append(protocol);
        sb.append("&");
        sb.append("hub_id=");
        sb.append(hub_id);
        sb.append("&");
        // "zigbee" sends pair=true and the type; any other protocol sends both inclusion and
        // exclusion flags, for example "action=zwave&hub_id=H1&inclusion=true&exclusion=true".
        if (protocol.equals("zigbee")) {
            sb.append("pair=");
            sb.append(true);
            sb.append("&");
            sb.append("type=");
            sb.append(type);
        } else {
            sb.append("inclusion=");
            sb.append(true);
            sb.append("&");
            sb.append("exclusion=");
            sb.append(true);
        }
        return doHttpRequest("https://api.scoutalarm.com/partners/v1/actions",
                POST, sb.toString(), "application/x-www-form-urlencoded", true);
    }

    /**
     * Builds one {Email, FullName} entry per recipient, each with the same fullName, and posts the
     * JSON to the mailer's sendext path. A JSONException returns null instead of a marker, and an
     * empty list still sends an empty Recipients array.
     */
    @Override
    public String sendMail(List<String> recipients, String fullName, String messageSubject, String messageBody) {
        /* params */
        JSONArray jsonArrayRecipients = new JSONArray();

        for( int i = 0; i < recipients.size(); i++) {
            JSONObject jsonObjectRecipient = new JSONObject();

            try {
                jsonObjectRecipient.put("Email", recipients.get(i));
                jsonObjectRecipient.put("FullName", fullName);
            } catch (JSONException e) {
                return null;
            }
            jsonArrayRecipients.put(jsonObjectRecipient);
        }

        JSONObject jsonObjectRequest = new JSONObject();

        try {
            jsonObjectRequest.put("IsHtmlMail", 1);
            jsonObjectRequest.put("Recipients", jsonArrayRecipients);
            jsonObjectRequest.put("Subject", messageSubject);
            jsonObjectRequest.put("Message", messageBody);
        } catch (JSONException e) {
            return null;
        }

        String params = jsonObjectRequest.toString();

        return doHttpRequest(vigilcloudURL + "/api/email/sendext/",
                POST, params, "application/json", true);
    }

    /**
     * Posts a JSON account record with the serial prefixed by "SC" ("123" becomes "SC123") and
     * AppID as the string "99"; returns null if the JSON cannot be built.
     */
    @Override
    public String createAccount(String deviceSerialNumber, String deviceId, String userName, String password) {
        String createAccountSuffix = "/api/v1/devices/accounts";
        createAccountSuffix = cpnsURL + createAccountSuffix;
        /* params */
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("DeviceSerialNumber", "SC"+deviceSerialNumber);
            jsonObject.put("DeviceId", deviceId);
            jsonObject.put("UserName", userName);
            jsonObject.put("Password", password);
            jsonObject.put("AppID", "99");
        } catch (JSONException e) {
            return null;
        }

        String params = jsonObject.toString();

        return doHttpRequest(createAccountSuffix,
                POST, params, "application/json", true);
    }

    /**
     * Everything travels in the query string, with deviceId as the token, through a POST with an
     * empty body and Content-Length 0; the values are concatenated unencoded, so only their spaces
     * are escaped later.
     */
    @Override
    public String logIn(String deviceSerialNumber, String deviceId)
    {
        String resource = "/api/v1/devices/accounts/login?appId=99&deviceNumber=SC"+deviceSerialNumber+"&token="+deviceId;
        resource = cpnsURL + resource;
        String params = "";

        return doHttpRequest(resource,
                POST, params, "application/json", true);

    }

    /**
     * Reads the device information resource, addressed by the SC-prefixed serial with deviceId as
     * the token.
     */
    public String GetDevicesInfo(String deviceSerialNumber, String deviceId)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/information?appId=99&token="+deviceId;
        resource = cpnsURL + resource;
        String params = "";

        return doHttpRequest(resource, GET, params,  "application/json", true);
    }

    /**
     * Removes one sensor; as a DELETE, this request gets the 60 s timeouts.
     */
    public String deleteSensor(String deviceSerialNumber, String sensorId, String deviceId)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/sensors/"+sensorId+"?appId=99&token="+deviceId;
        resource = cpnsURL + resource;
        String params = "";

        return doHttpRequest(resource, DELETE, params,  "application/json", true);
    }

    /**
     * The new name goes in the query, not the body. It is form-encoded first, so "Front Door"
     * becomes name=Front+Door and the later space replacement leaves it alone; the PUT body is
     * empty.
     */
    public String RenameSensor(String deviceSerialNumber, String sensorId, String deviceId, String newName)
    {
        String encodedSensorName = formValue(newName);
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/sensors/"+sensorId+"?appId=99&token="+deviceId+"&name="+encodedSensorName;
        resource = cpnsURL + resource;
        String params = "";

        return doHttpRequest(resource, PUT, params,  "application/json", true);
    }

    /**
     * Deletes the whole device resource, with the same 60 s timeouts as deleteSensor.
     */
    public String Unregister(String deviceSerialNumber, String deviceId)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"?appId=99&token="+deviceId;
        resource = cpnsURL + resource;
        String params = "";
        return doHttpRequest(resource, DELETE, params,  "application/json", true);
    }

    /**
     * Unlike the other device calls, deviceId is sent as a deviceId parameter rather than as the
     * token, in an empty-bodied POST.
     */
    public String Correspond(String deviceSerialNumber, String deviceId)
    {
        String resource = "/api/v1/devices/accounts/corresponding?appId=99&deviceNumber=SC"+deviceSerialNumber+"&deviceId="+deviceId;
        resource = cpnsURL + resource;
        String params = "";
        return doHttpRequest(resource, POST, params,  "application/json", true);
    }

    /**
     * Sends no token. Its path is the one exempt from the empty-or-Index rewrite, so an empty 200
     * body is returned as an empty string.
     */
    public String CheckAccount(String deviceSerialNumber)
    {
        String resource = "/api/v1/devices/accounts/check/SC"+deviceSerialNumber+"?appId=99";
        resource = cpnsURL + resource;
        String params = "";
        return doHttpRequest(resource, GET, params,  "application/json", true);
    }

    /**
     * Uses the same URL as deleteSensor; only the GET method makes it a read.
     */
    public String GetSensorInfo(String deviceSerialNumber, String sensorId, String deviceId)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/sensors/"+sensorId+"?appId=99&token="+deviceId;
        resource = cpnsURL + resource;
        String params = "";
        return doHttpRequest(resource, GET, params,  "application/json", true);
    }

    /**
     * Reads the wifi resource that SaveWifiInfo posts to.
     */
    public String GetWifiSettingInfo(String deviceSerialNumber, String deviceId)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/wifi?appId=99&token="+deviceId;
        resource = cpnsURL + resource;
        String params = "";
        return doHttpRequest(resource, GET, params,  "application/json", true);
    }

    /**
     * Posts the settings as a JSON body. EnableWifi is passed on as the caller's string, not
     * converted to a boolean, and a JSON failure returns null.
     */
    public String SaveWifiInfo(String deviceSerialNumber, String deviceId, String wifiSsid, String wifiPassword, String enableWifi)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/wifi?appId=99&token="+deviceId;
        resource = cpnsURL + resource;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("WifiSsid", wifiSsid);
            jsonObject.put("WifiPassword", wifiPassword);
            jsonObject.put("EnableWifi", enableWifi);
        } catch (JSONException e) {
            return null;
        }
        String params = jsonObject.toString();
        return doHttpRequest(resource, POST, params,  "application/json", true);
    }

    /**
     * cellularAsPrimary is sent twice with the same string: unencoded in the query and as a field
     * of the JSON body.
     */
    public String SaveCellularInfo(String deviceSerialNumber, String deviceId, String cellularAsPrimary)
    {
        String resource = "/api/v1/devices/SC"+deviceSerialNumber+"/cellular?appId=99&token="+deviceId+"&cellularAsPrimary="+cellularAsPrimary;
        resource = cpnsURL + resource;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cellularAsPrimary", cellularAsPrimary);
        } catch (JSONException e) {
            return null;
        }
        String params = jsonObject.toString();
        return doHttpRequest(resource, POST, params,  "application/json", true);
    }
}
