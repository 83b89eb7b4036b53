/*
 * Decides whether an HTTPS server is trusted. Server chains are checked first against the
 * platform's default trust store. If that fails, they are checked against one certificate read
 * from the asset SelfSignedCert.crt through the current top activity. The inner verifier checks
 * host names in the same order: first the verifier that was the default when this class loaded,
 * then whether the peer's own certificate is signed by the asset certificate. The asset
 * certificate is loaded again on every check.
 */
package com.evvavio.http;

import android.content.Context;

import com.blankj.utilcode.util.ActivityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 功能描述：管理信任证书。
 * 如果使用Https时,用它来替换一个新的X509TrustManager管理.需要自己提供证书
 */
public class MyX509TrustManager implements X509TrustManager {

    /**
     * Captured at class initialization, before HttpRequest installs MyHostnameVerifier as the
     * default, so verify calls the earlier verifier and not itself.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

     public MyHostnameVerifier hostnameVerifier = new MyHostnameVerifier();

    /**
     * 检查服务端是否为信任的证书，先用系统默认证书校验，失败时用assets中的自定义证书校验
     */
    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificate, String authType) throws CertificateException {
        // A null array throws an unchecked IllegalArgumentException, while an empty array throws
        // CertificateException.
        if (x509Certificate == null) {
            throw new IllegalArgumentException("checkServerTrusted:x509Certificate array isnull");
        }
        if (!(x509Certificate.length > 0)) {
            throw new CertificateException("checkServerTrusted: X509Certificate is not trusted");
        }
        try {
            // If the system check rejects the chain, the asset check decides, and any
            // CertificateException it throws passes on to the TLS handshake.
            getDefaultTrustManager().checkServerTrusted(x509Certificate, authType);
        } catch (CertificateException e) {
            checkSelfSignCertificate(x509Certificate, authType);
        }
    }

    /**
     * Builds a fresh factory on each call; init with a null KeyStore selects the platform's
     * default trust store, and the first X509TrustManager found is returned.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager t : tmf.getTrustManagers()) {
                if (t instanceof X509TrustManager) {
                    return (X509TrustManager) t;
                }
            }
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no default X509TrustManager");
    }

    /**
     * 检查客户端是否为信任的证书
     */
    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    /**
     * 返回空的受信任颁发者列表
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * 功能描述：内部类，替换HostnameVerifier管理.
     */
    public class MyHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String host, SSLSession session) {
            // 先用系统默认方式校验主机名，失败时仅接受由assets中自定义证书签发的证书
            if (host == null) {
                return false;
            }
            // A match from the earlier default verifier is accepted at once; only a mismatch
            // reaches the certificate check.
            if (DEFAULT_HOSTNAME_VERIFIER.verify(host, session)) {
                return true;
            }
            System.out.println("Warning: URL Host: " + host + " vs. "
                    + session.getPeerHost());
            try {
                Certificate ca = loadSelfSignedCertificate();
                // Only the server's own certificate, the first of the chain, must be signed by the
                // CA; a chain that merely carries the CA certificate itself does not pass.
                Certificate peer = session.getPeerCertificates()[0];
                try {
                    peer.verify(ca.getPublicKey());
                    return true;
                } catch (GeneralSecurityException ignored) {
                }
            } catch (CertificateException | IOException e) {
                // getPeerCertificates throws SSLPeerUnverifiedException, which is an IOException,
                // so an unverified peer also ends in false.
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * 功能描述：用assets中的自定义证书检查服务端证书
     */
    private void checkSelfSignCertificate(X509Certificate x509Certificate[], String authType) throws CertificateException {
        try {
            Certificate ca = loadSelfSignedCertificate();
            KeyStore ks;
            ks = KeyStore.getInstance(KeyStore.getDefaultType());

            // 加载证书链
            ks.load(null, null);
            // load(null, null) above sets up an empty in-memory KeyStore, which must happen before
            // any entry is set; the store then holds only the asset certificate.
            ks.setCertificateEntry("ca", ca);
            System.out.println("ca="
                    + ((X509Certificate) ca).getSubjectDN());
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance("X509");
            tmf.init(ks);
            // Each trust manager from this factory must accept the chain, and the cast assumes
            // every one is an X509TrustManager.
            for (TrustManager t : tmf.getTrustManagers()) {
                ((X509TrustManager) t).checkServerTrusted(x509Certificate, authType);
            }

        } catch (KeyStoreException | NoSuchAlgorithmException | IOException e) {
            // Store and I/O failures are wrapped again, so callers see only CertificateException.
            throw new CertificateException(e);
        }
    }

    private static Certificate loadSelfSignedCertificate() throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The asset is read through the current top activity; a missing file or any failure to
        // open it gives null here and a CertificateException below.
        InputStream in = getAssetFileInputStream(ActivityUtils.getTopActivity(), "SelfSignedCert.crt");
        if (in == null) {
            throw new CertificateException("SelfSignedCert.crt not available");
        }
        try {
            return cf.generateCertificate(in);
        } finally {
            // The stream is closed whether or not parsing succeeds.
            in.close();
        }
    }

    /**
     * Any exception, including one caused by a null context, is printed and turned into a null
     * return.
     */
    private static InputStream getAssetFileInputStream(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return in;
    }
}
