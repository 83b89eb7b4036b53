/*
 * Holds the shared constants of the HTTP layer, all compile-time values with no state. BaseConst
 * gives the numeric error codes that JsonUtil.getErrMsg turns into user messages. URL gives base
 * addresses, request paths and action names, and its Params class gives the parameter keys used in
 * requests.
 */
package com.evvavio.http;

public class HttpParametersDefine {
    public static class BaseConst {
        public static final String RESULT = "error_result";
        //用户定义的错误码
        static final int ERR_USER_DEFINE = -2;
        //网络错误
        static final int ERR_NET_ERROR = 100;
        //网络请求超时
        static final int ERR_NET_TIMEOUT = 101;
        //请求数据为空
        static final int ERR_DATA_EMPTY = 201;
        //未知问题
        static final int ERR_UNKNOWN = 202;
        //解析除问题
        static final int ERR_UNKNOWN_API = 1000;
        //URL错误
        static final int ERR_URL_FORMAT = 1001;
        /**
         * These three codes, like ERR_URL_FORMAT and ERR_URL_CONNECT, all map to the same network
         * message in JsonUtil.getErrMsg, so a user sees no difference between them.
         */
        static final int ERR_URL_INVALID = 1002;
        static final int ERR_URL_MALFORMED = 1003;
        static final int ERR_URL_CONNECT = 1004;
        //服务器问题
        static final int ERR_SERVER = 500;
        //未授权
        static final int ERR_UNAUTHORIZED = 401;

        /**
         * 400 has its own message in JsonUtil.getErrMsg, while 404 has no case there and falls to
         * the default server message.
         */
        static final int ERR_400_BAD_REQUEST = 400;

        static final int ERR_404_NOT_FOUND = 404;
    }

    public static class URL {



        public static final boolean isTestVersion = false;

        public static final String BASE_URL_DEV = "https://push-dev.example";

        public static final String BASE_URL_QRT = "https://push-qrt.example";

        public static final String BASE_URL_STAGIN = "https://push-staging.example";

        public static final String BASE_URL_RELEASE = "https://push.example";

        /**
         * CPNS_LINK resolves to the release base at compile time.
         */
        public static final String CPNS_LINK = BASE_URL_RELEASE;

        public static final String SCOUT_HOST = "https://api.scoutalarm.com/partners/v1";

        static final String PAIR_HUB = "/actions";

        public static final String SCOUT_URI = "/install?authorization=YOUR_SCOUT_AUTHORIZATION";

        public static final String SCOUT_LINK = SCOUT_HOST + SCOUT_URI;

        static final String PATH_HOST = "https://www.camera-portal.example";

        /**
         * PATH_CONFIG and PATH_CHECK are the same string, so both kinds of request go to one
         * handler path.
         */
        static final String PATH_CONFIG = "/webclient/modules/handlers/network_handler.php";

        static final String PATH_CHECK = "/webclient/modules/handlers/network_handler.php";

        public static final String ACTION_ZIGBEE = "zigbee";

        public static final String ACTION_ZWAVE = "zwave";

        static final String ACTION_CHECK_ONLINE = "checkOnline";

        static final String ACTION_UPDATE_WIFI = "updateWiFi";


        static class Params {

            static final String TYPE = "type";

            static final String USERNAME = "username";

            static final String PASSWORD = "password";

            static final String SSID = "ssid";

            static final String ACTION = "action";

            static final String INCLUSION = "inclusion";

            static final String EXCLUSION = "exclusion";

            static final String SHARED_KEY = "sharedKey";

            static final String HUB_ID = "hub_id";

            static final String MAC = "mac";

            static final String PAIR = "pair";
            static final String UNPAIR="UNpair";

        }
    }
}
