package com.evvavio.http;

import java.nio.charset.StandardCharsets;

public class Base64 {

    // Base64 text of the UTF-8 bytes, as the Basic header and the login token use it.
    public static String encode(String text) {
        return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    // The whole Authorization header value for the pairing API: Basic with "key:secret".
    public static String encodeForScout(String keyAndSecret) {
        return "Basic " + encode(keyAndSecret);
    }
}
