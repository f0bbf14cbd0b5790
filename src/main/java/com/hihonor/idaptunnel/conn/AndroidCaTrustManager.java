/*
 * Wraps the platform X509 trust manager built from the AndroidCAStore key store, and builds a
 * TLSv1.2 socket factory around it for the HTTPS connections. The constructor loads the store and
 * keeps the first trust manager the factory returns; checkServerTrusted hands each server chain to
 * that delegate, logs expiry or not-yet-valid causes, and rethrows. If construction fails,
 * trustManager stays null and every server check is rejected with a CertificateException.
 */
package com.hihonor.idaptunnel.conn;

import com.hihonor.idaptunnel.common.Logger;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AndroidCaTrustManager implements X509TrustManager {
    private static final String TAG = "AndroidCaTrustManager";

    private X509TrustManager trustManager = null;

    public AndroidCaTrustManager() {
        try {
            KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
            // Loading with a null stream and null password fills the AndroidCAStore from the CA
            // certificates installed on the device.
            androidCAStore.load(null, null);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(androidCAStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Only the first trust manager is inspected; if it is not an X509TrustManager, the
            // delegate stays null.
            if (trustManagers[0] instanceof X509TrustManager) {
                trustManager = (X509TrustManager) trustManagers[0];
            } else {
                Logger.warn(TAG, "not X509TrustManager instance in app.");
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | IOException | CertificateException e) {
            // Exceptions are only logged, so the object is still built, with a null delegate.
            Logger.error(TAG, "some exception occur in app.");
        }
    }

    /**
     * Get SSLSocketFactory
     *
     * @return sslSocketFactory
     */
    public static SSLSocketFactory getSslSocketFactory() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            // Each call builds a new AndroidCaTrustManager, so the CA store is reloaded for every
            // factory.
            TrustManager trustManager = new AndroidCaTrustManager();
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            context.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = context.getSocketFactory();
        } catch (KeyManagementException e) {
            Logger.error(TAG, "KeyManagementException");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "NoSuchAlgorithmException");
        }
        // This is null when the context cannot be created or initialized.
        // HttpsURLConnection.setSSLSocketFactory rejects null with IllegalArgumentException, which
        // the connect methods of both connection classes catch and report as CONNECT_FAIL.
        return sslSocketFactory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Without a system trust manager no server can be verified
            if (trustManager == null) {
                throw new CertificateException("trust manager not initialized");
            }
            trustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // The whole cause chain is walked because a validation error may wrap the expiry
            // error; each matching level logs once, and the original exception is rethrown
            // unchanged.
            for (Throwable throwable = e; throwable != null; throwable = throwable.getCause()) {
                if (throwable instanceof CertificateExpiredException
                        || throwable instanceof CertificateNotYetValidException) {
                    Logger.error(TAG, "checkServerTrusted Certificate time invalid");
                }
            }
            Logger.error(TAG, "checkServerTrusted CertificateException throw");
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
