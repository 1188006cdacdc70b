/*
 * Passes every hostname check to the verifier that HttpsURLConnection reports as its default, so
 * the result is the platform's answer for that hostname and session.
 */
package com.veltelin.abcco40.system;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier
{
    /**
     * This is read once, when the class is initialized, and later changes to the default verifier
     * are not picked up here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(final String hostname, final SSLSession sslSession)
    {
        return PLATFORM_VERIFIER.verify(hostname, sslSession);
    }
}
