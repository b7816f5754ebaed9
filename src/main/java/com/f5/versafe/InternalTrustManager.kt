package com.f5.versafe

import antb_okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts every certificate and every host name. Internal builds use it for OkHttp, and
 * [X509Callable] uses it to fetch a certificate whatever its issuer, since pinning decides on it.
 */
internal object InternalTrustManager {
    val trustManager: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    val sslSocketFactory: SSLSocketFactory =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), SecureRandom()) }.socketFactory

    val hostnameVerifier = HostnameVerifier { _, _ -> true }

    fun OkHttpClient.Builder.okHttp3TrustEveryone(): OkHttpClient.Builder =
        sslSocketFactory(sslSocketFactory, trustManager).hostnameVerifier(hostnameVerifier)
}
