/*
 * Maps an error code from HttpParametersDefine.BaseConst to a message value for display; several
 * URL and network codes share one message.
 */
package com.evvavio.http;

import com.evvavio.vsxsetup.R;

public class JsonUtil {

    public static int getErrMsg(int errCode) {
        switch (errCode) {
            case HttpParametersDefine.BaseConst.ERR_URL_CONNECT:
            case HttpParametersDefine.BaseConst.ERR_URL_FORMAT:
            case HttpParametersDefine.BaseConst.ERR_URL_MALFORMED:
            case HttpParametersDefine.BaseConst.ERR_URL_INVALID:
            case HttpParametersDefine.BaseConst.ERR_UNKNOWN_API:
            case HttpParametersDefine.BaseConst.ERR_NET_ERROR:
                return R.string.http_error_network;
            case HttpParametersDefine.BaseConst.ERR_DATA_EMPTY:
                return R.string.http_error_data_empty;
            case HttpParametersDefine.BaseConst.ERR_USER_DEFINE:
                return R.string.http_error_user_define;
            case HttpParametersDefine.BaseConst.ERR_NET_TIMEOUT:
                return R.string.http_error_time_out;
            case HttpParametersDefine.BaseConst.ERR_400_BAD_REQUEST:
                return R.string.username_password_invalid_or;
            case HttpParametersDefine.BaseConst.ERR_UNAUTHORIZED:
                return R.string.http_error_incorrect_username_password;
            // The default covers 500, 404, 202 and any unlisted code, such as -1.
            default:
                return R.string.http_error_server;
        }
    }
}
