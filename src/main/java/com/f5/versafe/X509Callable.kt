/*
 * Fetches a host's leaf certificate over HTTPS with every chain and host name accepted, so the
 * caller can judge the certificate itself. The connection is closed whether the handshake succeeds
 * or throws.
 */
package com.f5.versafe

import java.net.URL
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import javax.net.ssl.HttpsURLConnection

/**
 * Opens a TLS connection to the host ("name" or "name:port") and returns the server's leaf
 * certificate.
 */
internal class X509Callable(private val host: String) : Callable<X509Certificate> {
    override fun call(): X509Certificate {
        val connection = URL(HTTPS + host).openConnection() as HttpsURLConnection
        // Without these two, the default checks would reject a self-signed or mismatched
        // certificate before it could be read.
        connection.sslSocketFactory = InternalTrustManager.sslSocketFactory
        connection.hostnameVerifier = InternalTrustManager.hostnameVerifier
        connection.connectTimeout = TIMEOUT * MILLISECOND
        try {
            connection.connect()
            return connection.serverCertificates[0] as X509Certificate
        } finally {
            connection.disconnect()
        }
    }
}
