/*
 * Exercises the network helpers against real loopback servers that are started per test and
 * stopped afterwards. It covers certificate pinning through checkCertificate, whose hash list can
 * be updated from secure storage and from cookie_99. It also covers makeRequest, including a
 * redirect and an error status, and OkHttp requests that get their cookies from
 * CookieStoreManager's interceptor. The in-memory key store provider is installed before each
 * test, because storeString and getString need it.
 */
package com.f5.versafe

import antb_okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import runtime.ADUtils.ADCookieManager
import java.net.CookieManager
import java.net.HttpCookie
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val servers = ArrayList<com.sun.net.httpserver.HttpServer>()

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @After
    fun tearDown() = servers.forEach { it.stop(0) }

    private fun tlsHost(): String {
        val server = TestCertificate.httpsServer { it.reply(200, "ok") }.also { servers.add(it) }
        // Returns the numeric loopback address and port as "host:port", the form checkCertificate
        // takes.
        return "${server.address.address.hostAddress}:${server.address.port}"
    }

    /**
     * The SHA-256 of the certificate's DER bytes in bin2hex form, which checkCertificate returns
     * as the second value of its pair.
     */
    private val certificateHash get() =
        bin2hex(MessageDigest.getInstance("SHA-256").digest(TestCertificate.certificate.encoded))

    @Test
    fun certificatePassesOnlyWhenItsHashIsListed() {
        val host = tlsHost()
        // The allowed hashes form a '|'-separated list, and the uppercase entry still matches, so
        // case is ignored. The result pairs the verdict with the hash actually seen.
        assertEquals(Pair(true, certificateHash), checkCertificate(context, host, "00ff|${certificateHash.uppercase()}"))
        assertEquals(Pair(false, certificateHash), checkCertificate(context, host, "00ff"))
        // An unreachable port gives false with "Unknown" in place of a hash, rather than an
        // exception.
        assertEquals(Pair(false, "Unknown"), checkCertificate(context, "127.0.0.1:1", certificateHash))
    }

    @Test
    fun storedUpdatesChangeTheListAndCookie99BringsTheNextOne() {
        val host = tlsHost()
        // A '+' entry adds the hash to the list that is passed in, and a '-' entry removes it. The
        // checks below show this applies only when checkCertificate gets true as its fourth
        // argument.
        storeString(context, "+$certificateHash", CERT_PINNING_HASH_ALIAS)
        CookieStoreManager.interceptor // sets up the SDK cookie manager
        val store = ADCookieManager.getSdkCookieStore(ADCookieManager.getSdkCookieManager() as CookieManager)
        // cookie_99 holds the next update. A call with the flag reads it and writes it over the
        // stored value.
        store.add(null, HttpCookie("cookie_99", "-$certificateHash"))

        // Without the flag, the stored update is ignored, so "00ff" alone fails.
        assertFalse(checkCertificate(context, host, "00ff").first)
        assertTrue(checkCertificate(context, host, "00ff", true).first)
        // the update read from cookie_99 now takes the hash out again
        assertEquals("-$certificateHash", getString(context, CERT_PINNING_HASH_ALIAS))
        // The '-' update now removes the hash, even though it is passed in the list.
        assertFalse(checkCertificate(context, host, certificateHash, true).first)
        // Empties the shared cookie store so that cookie_99 cannot reach other tests.
        store.removeAll()
    }

    /**
     * Echoes the method, the X-Test header, the Cookie header and the body on one line. /moved
     * answers 307 pointing at the first server's /echo, and /missing answers 404 with a body.
     */
    private fun echoServer() = httpServer { exchange ->
        when (exchange.requestURI.path) {
            "/moved" -> exchange.responseHeaders.add("Location", "${servers[0].url()}/echo").also { exchange.reply(307, "") }
            "/missing" -> exchange.reply(404, "no such page")
            else -> exchange.reply(200, "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("X-Test")} " +
                "${exchange.requestHeaders.getFirst("Cookie")} ${exchange.requestBody.reader().readText()}")
        }
    }.also { servers.add(it) }

    @Test
    fun makeRequestGetsAndPostsOnItsOwnThread() {
        val url = echoServer().url()
        // makeRequest returns the body followed by a newline. A plain GET sends no header, cookie
        // or body.
        assertEquals("GET null null \n", makeRequest("$url/echo"))
        // With a body and true as the third argument, the request is a POST, and the map becomes
        // request headers.
        assertEquals("POST yes null a=1\n", makeRequest("$url/echo", "a=1", true, false, mapOf("X-Test" to "yes")))
    }

    @Test
    fun makeRequestFollowsA307AndReportsAnErrorStatus() {
        val url = echoServer().url()
        // The 307 is followed with the method and body kept, so the echo still shows POST and b=2.
        assertEquals("POST null null b=2\n", makeRequest("$url/moved", "b=2", true, true))
        try {
            makeRequest("$url/missing", runInSameThread = true)
            fail()
        } catch (e: Exception) {
            // An error status becomes an exception whose message holds the status code and the
            // error body.
            assertTrue(e.message, e.message!!.contains("response: 404 error:no such page"))
        }
        try {
            // A URL without an HTTP prefix is refused with an exception.
            makeRequest("ftp://host/")
            fail()
        } catch (e: Exception) {
            assertTrue(e.message!!.contains("HTTP prefix"))
        }
    }

    @Test
    fun okHttpSendsTheStoredCookiesThroughTheInterceptor() {
        val url = echoServer().url()
        // Registers the loopback address as a cookie domain, so the stored cookie is sent to the
        // echo server.
        CookieStoreManager.init(arrayOf("127.0.0.1"))
        CookieStoreManager.addCookieToCookieStore(HttpCookie("session", "s1").apply { path = "/"; version = 0 })
        val interceptor: Interceptor = CookieStoreManager.interceptor
        // The Cookie header comes from the interceptor, and this reply has no trailing newline.
        assertEquals("POST null session=s1; x=1", okHttp3SecureTransmission("$url/echo", "x=1", true, interceptor))
        // A failed connection returns an empty string instead of throwing.
        assertEquals("", okHttp3SecureTransmission("http://127.0.0.1:1/", "", false, null))
    }
}
