/*
 * Starts HTTP and HTTPS servers on the loopback address, on a port the system picks, and passes
 * every request to one callback. It also makes the self-signed certificate that the HTTPS server
 * shows. The key store behind that certificate is built lazily, once per JVM, by running keytool,
 * so its first use is slow.
 */
package com.f5.versafe

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Port 0 lets the system choose a free port, which is then read back from the server's address.
 */
private val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)

fun HttpServer.url() = "http://${address.address.hostAddress}:${address.port}"

/** A server on the loopback address that answers every request with [respond]. */
fun httpServer(respond: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(loopback, 0).apply { serve(respond) }

/**
 * Sends the status with the exact byte length and then closes the body, which ends the response.
 * An empty body gives length 0, which HttpServer takes as a chunked body of any length.
 */
fun HttpExchange.reply(code: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(code, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

private fun HttpServer.serve(respond: (HttpExchange) -> Unit) {
    // Every path goes to the callback, and the exchange is closed afterwards even if the callback
    // throws.
    createContext("/") { exchange -> exchange.use { respond(it) } }
    start()
}

/** A self-signed certificate for the loopback address, made by the JDK's keytool at test time. */
object TestCertificate {
    private const val PASSWORD = "changeit"

    private val keyStore: KeyStore by lazy {
        // The temp file is deleted straight away so that keytool creates a new store at that path,
        // and the new store is removed when the JVM exits.
        val file = File.createTempFile("test", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val host = InetAddress.getLoopbackAddress().hostAddress
        // The IP subject alternative name ties the certificate to the loopback address, and it is
        // valid for two days.
        ProcessBuilder(keytool, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=$host", "-ext", "SAN=ip:$host", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
            .inheritIO().start().waitFor()
        // Loads the store that keytool wrote, using the one password given for both the store and
        // the key.
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    val certificate: X509Certificate get() = keyStore.getCertificate("test") as X509Certificate

    /** A TLS server on the loopback address that shows [certificate]. */
    fun httpsServer(respond: (HttpExchange) -> Unit): HttpsServer {
        // The key managers let the server present the test key and certificate. No trust managers
        // are given, because the server does not check clients.
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }
        val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        return HttpsServer.create(loopback, 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            serve(respond)
        }
    }
}
