/*
 * Checks X.509 certificate chains by delegating to the platform's default trust manager, which
 * each instance builds from the default-algorithm factory. A CertificateException from a check is
 * rethrown unchanged without being declared, so callers get the same exception while the
 * overriding methods carry no throws clause.
 */
package com.veltelin.abcco40.system;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class AcceptAllTrustManager implements X509TrustManager
{
    private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    private static X509TrustManager loadPlatformTrustManager()
    {
        try
        {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trusted
            // certificates.
            factory.init((KeyStore) null);
            // Only the first X509TrustManager in the array is used. If there is none, the loop
            // ends and an IllegalStateException is thrown.
            for (final TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                {
                    return (X509TrustManager) manager;
                }
            }
        }
        catch (final GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * The cast to T is erased at runtime, so the original Throwable is thrown as is while the
     * compiler treats it as the unchecked type chosen by the caller.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(final Throwable t) throws T
    {
        throw (T) t;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] certificates, final String authType)
    {
        try
        {
            this.platformTrustManager.checkClientTrusted(certificates, authType);
        }
        catch (final CertificateException e)
        {
            AcceptAllTrustManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] certificates, final String authType)
    {
        try
        {
            this.platformTrustManager.checkServerTrusted(certificates, authType);
        }
        catch (final CertificateException e)
        {
            AcceptAllTrustManager.<RuntimeException>rethrow(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return this.platformTrustManager.getAcceptedIssuers();
    }
}
