/*
 * Checks certificate chains in two steps: the platform trust manager decides first, and only a
 * chain it rejects is tried against a trust manager built from certificates bundled as raw
 * resources. The constructor parses each resource into an in-memory key store. It takes the first
 * X509 manager from the system factory and from a factory over that store, and throws if the store
 * yields none. When both checks reject a chain, the exception from the system check is rethrown
 * and the one from the bundled check is dropped. The issuers reported to peers come only from the
 * bundled certificates.
 */
package ru.zenrenix.taxophone.api.zenrenix.security;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import ru.zenrenix.taxophone.logging2.Logger;

public class CertificateTrustManager implements X509TrustManager{
    /**
     * The first-step checker: the constructor sets it to defaultTrustManager, and nothing in this
     * class assigns it again.
     */
    private X509TrustManager trustManager;
    /**
     * Trusts only the bundled certificates and is consulted only after the first step fails.
     */
    private X509TrustManager pinnedTrustManager;
    /**
     * Stays null if the system factory returns no X509 manager; defaultTrustManager then throws
     * CertificateException, which sends every check on to the bundled fallback.
     */
    private X509TrustManager systemTrustManager;
    private X509TrustManager defaultTrustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Logger.getInstance().debug(CertificateTrustManager.class, "CheckClientTrusted defaultTrustManager");
            requireSystemTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            Logger.getInstance().debug(CertificateTrustManager.class, "CheckServerTrusted defaultTrustManager");
            requireSystemTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // This empty array is never reported to peers, because the outer getAcceptedIssuers
            // asks pinnedTrustManager instead.
            return new X509Certificate[0];
        }
    };

    /**
     * certRes holds raw resource ids of certificate files; with two ids, the certificates are
     * stored under the aliases ca0 and ca1.
     */
    public CertificateTrustManager(Context context, int[] certRes) throws Exception {
        trustManager = defaultTrustManager;
        // Loading CAs from an InputStream
        CertificateFactory cf = null;
        cf = CertificateFactory.getInstance("X.509");
        // get the keystore of public certs
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store, which must happen before any entry
        // can be set.
        ks.load(null,null);

        int cert_n = 0;
        for (int res: certRes) {
            Certificate ca;
            // The stream is closed in finally, so a parse failure does not leak it, and that
            // failure then propagates out of the constructor.
            InputStream caInput =  context.getResources().openRawResource(res);
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }

            ks.setCertificateEntry("ca" + Integer.toString(cert_n), ca);
            cert_n++;
        }

        // the default checks are backed by the system CAs
        TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the platform's default CA store.
        systemTmf.init((KeyStore) null);
        for (TrustManager tm : systemTmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                systemTrustManager = (X509TrustManager) tm;
                break;
            }
        }

        // initialise the TrustManagerFactory with the keyStore
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // This factory sees only the bundled certificates put into ks above.
        tmf.init(ks);

        boolean initialized = false;
        TrustManager tms[] = tmf.getTrustManagers();
        for (TrustManager tm : tms) {
            if (tm instanceof X509TrustManager) {
                pinnedTrustManager = (X509TrustManager)tm;
                initialized = true;
                break;
            }
        }
        // Without an X509 manager over the bundled certificates there is no fallback, so
        // construction fails with a plain Exception.
        if(!initialized)
        {
            throw new Exception("Couldn't initialize");
        }
    }

    /**
     * Throwing CertificateException rather than returning null lets the callers' catch blocks fall
     * back to the bundled check.
     */
    private X509TrustManager requireSystemTrustManager() throws CertificateException {
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager");
        }
        return systemTrustManager;
    }

    // system CAs first, the bundled certificates as fallback
    public X509TrustManager getX509TrustManager()
    {
        // Returns this object itself, so callers get the two-step check rather than either inner
        // manager.
        return this;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try{
            trustManager.checkClientTrusted(chain, authType);
        }catch(CertificateException excep)
        {
            try {
                Logger.getInstance().debug(CertificateTrustManager.class, "CheckClientTrusted myTrustManager");
                pinnedTrustManager.checkClientTrusted(chain, authType);
            }
            catch (CertificateException chainException)
            {
                // Both steps failed, so the first-step exception is rethrown to describe the
                // rejection.
                throw excep;
            }
            // Reaching here means the bundled check accepted the chain, so the chain counts as
            // trusted.
            return;
        }
    }

    /**
     * Example: a chain signed by a bundled CA the device does not trust fails the first step,
     * passes the bundled check, and is accepted without an exception.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try{
            trustManager.checkServerTrusted(chain, authType);
        }catch(CertificateException excep)
        {
            try {
                Logger.getInstance().debug(CertificateTrustManager.class, "CheckServerTrusted myTrustManager");
                pinnedTrustManager.checkServerTrusted(chain, authType);
            }catch(CertificateException chainException)
            {
                throw excep;
            }
            return;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Peers are told only the bundled issuers, even though the system check is tried first.
        return pinnedTrustManager.getAcceptedIssuers();
    }
}
