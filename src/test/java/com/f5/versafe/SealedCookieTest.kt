/*
 * Runs AntiBotStubs.start end to end under Robolectric against a local FingerprintServer. The
 * device id and the app's signing certificate are set first, so the SDK runs with known values.
 * The tests then read the SDK's shared cookie store. One test checks the Cookie72 cookie, which is
 * replaced when CSHUI's state changes. The other checks the fingerprint cookie and the GIGO that
 * the restore request leaves behind.
 */
package com.f5.versafe

import android.app.Activity
import android.content.Context
import android.content.pm.Signature
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import fpserver.FingerprintServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import runtime.ADUtils.ADCookieManager
import java.net.CookieManager
import java.net.HttpCookie
import java.util.concurrent.TimeUnit

private const val FULL_ID = "FULL0123456789ab"
private const val SHORT_ID = "S01"
private const val SECRET = "s3cret"
/**
 * Each cookie is expected once for each of these domains, in this order.
 */
private val DOMAINS = arrayOf("a.example", "b.example")

@RunWith(RobolectricTestRunner::class)
class SealedCookieTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = FingerprintServer(FULL_ID, SHORT_ID, SECRET)
    // A getter, so each read asks the SDK cookie manager for its store again.
    private val store get() = ADCookieManager.getSdkCookieStore(ADCookieManager.getSdkCookieManager() as CookieManager)

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(TestCertificate.certificate.encoded))
        // start makes its blocking restore request right here, on the test thread.
        start()
    }

    @After
    fun tearDown() {
        server.close()
        // Emptying the shared store keeps cookies from one test out of the next.
        store.removeAll()
    }

    // The prefix "TS" and the postfix "_p" make the cookie names checked below, such as TS_p072.
    private fun start() = AntiBotStubs.start(app, DOMAINS, server.baseUrl(), "127.0.0.1", "_p", SECRET, FULL_ID,
        SHORT_ID, 1, "TS", 0, "fp101", 3, false, "", "", "", "")

    private fun cookies(name: String): List<HttpCookie> = store.cookies.filter { it.name == name }

    @Test
    fun startPutsTheCookie72OfTheStateAndSwapsItOnAChange() {
        // Before any touch, the cookie for the starting state holds one value on both domains,
        // beginning with the short id and the version "13".
        val unknown = cookies("TS_p072")
        assertEquals(DOMAINS.toList(), unknown.map { it.domain })
        assertTrue(unknown.all { it.value.startsWith(SHORT_ID + "13") && it.value == unknown[0].value })

        val root = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        // Gaps of 130 and 270 ms with pressure 0.5 turn CSHUI to HUMAN, which should replace the
        // cookie.
        for (afterMs in longArrayOf(130, 270)) {
            ShadowLooper.idleMainLooper(afterMs, TimeUnit.MILLISECONDS)
            val time = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 7f, 0.5f, 1f, 0, 1f, 1f, 0, 0))
        }
        val human = cookies("TS_p072")
        assertEquals(DOMAINS.toList(), human.map { it.domain })
        // The same name and domains with a new value show that the cookie was replaced, not added.
        assertNotEquals(unknown[0].value, human[0].value)
    }

    @Test
    fun fingerprintRestoreKeepsTheGigoAndSendsItNextTime() {
        // The GIGO that the server handed out during start.
        val gigo = server.gigo
        // The first restore carries no earlier GIGO.
        assertNull(server.receivedGigo)
        // The GIGO is kept in preferences as hex.
        assertEquals(str2HexStr(gigo), app.getSharedPreferences("GigoRep", Context.MODE_PRIVATE).getString("GIGO", null))
        assertEquals(DOMAINS.toList(), cookies("fp101").map { it.domain })
        assertTrue(cookies("fp101").all { it.value.startsWith(FULL_ID + "06") })
        // the 74 cookie went with its one request
        assertTrue(store.cookies.none { it.name == "TS_p074" })

        // A second restore, with isTsSelection true and the server's URL as the callback, sends
        // the kept GIGO back.
        FPRestore.sendFPRestoreRequest(app, "", "", "_p", SECRET, FULL_ID, SHORT_ID, 1, "TS", 0, "fp101", 3, true,
            server.baseUrl() + "/", "m", "k", "enc")
        assertEquals(gigo, server.receivedGigo)
        assertEquals(gigo, server.gigo)
        // After the second restore, the fingerprint cookie on both domains holds the server's key.
        assertEquals(listOf(server.key, server.key), cookies("fp101").map { it.value })
    }
}
