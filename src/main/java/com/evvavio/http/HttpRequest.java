/*
 * Performs one authenticated GET over HTTP or HTTPS and returns the response stream. The scheme
 * prefix, password and HTTP-only flag come from a VigilDvr. getInputStream joins the current
 * prefix to the caller's URL and installs MyX509TrustManager as the process-wide HTTPS default. On
 * a timeout or I/O failure it may switch the VigilDvr to the alternate scheme and retry once. The
 * VigilDvr is shared and changed in place, so a switched scheme stays in effect for later calls.
 */
package com.evvavio.http;

import com.evvavio.http.bean.VigilDvr;
import com.evvavio.vsxsetup.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * 功能描述：Http连接,这只是一个基本功能实现
 */
public class HttpRequest {


    // VigilDvr数据类实例
    private VigilDvr _vigilDvr = null;

    /**
     * Holds the opposite of the prefix seen when the VigilDvr was set; a retry that changes the
     * prefix does not recompute it.
     */
    private String alternateHttpHeader = null;

    // 信任证书实例
    MyX509TrustManager trustManager = new MyX509TrustManager();

    public HttpRequest(VigilDvr vigilDvr) {
        setVIGILDVR(vigilDvr);
    }

    public void setVIGILDVR(VigilDvr vigilDvr) {
        this._vigilDvr = vigilDvr;

        // 备用的http header取与当前相反的一种
        if (vigilDvr.getHttpHeader().equals("https://")) {
            this.alternateHttpHeader = "http://";
        } else {
            this.alternateHttpHeader = "https://";
        }
    }

    /**
     * 功能描述：以默认超时时间请求
     *
     * @param requestUrl：请求路径(含相对路径)
     * @return 返回一个向量，一共三个参数
     * 第一个是错误代码：0：成功；其它：错误
     * 第二个是流对象：该对象是InputStream
     * 第三个是长度
     */
    public Vector<Object> getInputStream(String requestUrl) {
        // 12000 ms is used for both the connect timeout and the read timeout.
        return getInputStream(requestUrl, 12000);
    }


    /**
     * 带超时时间的getInput方法
     */
    public Vector<Object> getInputStream(String requestUrl, int timeOutMillis) {
        Vector<Object> returnData = new Vector<Object>();
        int errcode = 0; //状态码
        long contentLength = 0;
        InputStream input = null;

        try {


            URL url = new URL(_vigilDvr.getHttpHeader() + requestUrl);

            int rspCode;
            HttpURLConnection connection;
            if (_vigilDvr.getHttpHeader().startsWith("https")) {
                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, new X509TrustManager[]{trustManager},
                            new SecureRandom());
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
                if (sslContext != null) {
                    // Setting the default factory and verifier affects every HttpsURLConnection
                    // opened later in the process, not only this one.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
                            .getSocketFactory());
                }
                HttpsURLConnection.setDefaultHostnameVerifier(trustManager.hostnameVerifier);
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            //以下关于连接的所有参数，必须在连接前设置，否则会无效
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(timeOutMillis);
            connection.setConnectTimeout(timeOutMillis);
            String encoded = Base64.encode(":" + _vigilDvr.getPassword()); // ":password"，用户名为空
            connection.addRequestProperty("Authorization",
                    "Basic " + encoded.trim());

            connection.setRequestMethod("GET");//GET参数写拼接在URL后面的那种
            connection.connect();
            rspCode = connection.getResponseCode();
            // Only a 200 reply yields a stream and a length, and getContentLength gives -1 when
            // the length is unknown. The stream is left open for the caller, so the connection is
            // disconnected only for other status codes.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                input = connection.getInputStream();
                contentLength = connection.getContentLength();
            } else if (rspCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                errcode = R.string.library_messageUserNameError;
            } else {
                errcode = -1;
            }
            if (rspCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
            }

        } catch (SocketTimeoutException ste) {
            // 未试过备用header且当前header不受限制时，换用备用header重试；https不退回http，以免密码明文发送
            if (!_vigilDvr.getHttpHeader().equals(alternateHttpHeader)
                    && !(_vigilDvr.getHttpHeader().equals("http://") && _vigilDvr.isHttpOnly())
                    && !_vigilDvr.getHttpHeader().equals("https://")) {
                _vigilDvr.setHttpHeader(alternateHttpHeader);
                return getInputStream(requestUrl, timeOutMillis);
            }
            //Time Out
            errcode = R.string.library_messageTimeOut;
        } catch (IOException e) {
            if (!_vigilDvr.getHttpHeader().equals(alternateHttpHeader)
                    && !(_vigilDvr.getHttpHeader().equals("http://") && _vigilDvr.isHttpOnly())
                    && !_vigilDvr.getHttpHeader().equals("https://")) {
                _vigilDvr.setHttpHeader(alternateHttpHeader);
                return getInputStream(requestUrl, timeOutMillis);
            }
            //IO error
            errcode = -2;
        } catch (Exception ex) {
            errcode = -3;
        }

        // The order is fixed: code, then stream, then length. The code is 0 on success, -1 for any
        // other status, -2 for an I/O failure that was not retried and -3 for any other exception.
        // 401 and an unretried timeout give R.string values instead. The stream is null and the
        // length 0 unless the reply was 200.
        returnData.add(errcode);
        returnData.add(input);
        returnData.add(contentLength);
        return returnData;
    }


    /**
     * 功能描述：终止Http连接，空实现．
     */
    public void abortRequest() {
    }


}
