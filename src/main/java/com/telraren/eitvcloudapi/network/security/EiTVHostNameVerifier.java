/*
 * HostnameVerifier that hands every check to OkHttp's shared verifier.
 */
package com.telraren.eitvcloudapi.network.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Checks the host name against the server certificate, as OkHttp does by default.
 */
public class EiTVHostNameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Returns true only when the certificate in the session matches hostname.
        return OkHostnameVerifier.INSTANCE.verify(hostname, session);
    }
}
