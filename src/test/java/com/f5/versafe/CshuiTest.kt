/*
 * Drives CSHUI under Robolectric. A real activity is set up so that CSHUI can wrap its content in
 * a TouchLayout. Touches are dispatched at the decor view, with the main looper advanced between
 * them, and the listener records each state change in order. CSHUI's timeout runs on its own
 * handler thread, which the tests reach through that thread's looper. The last test calls
 * BotClassifier directly to show which sequence of intervals and pressures it calls a bot.
 */
package com.f5.versafe

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CshuiTest {
    private val states = ArrayList<CSHUI.CshuiState>()
    /**
     * The listener is set at construction, before any touch, so the first state change is
     * recorded.
     */
    private val cshui = CSHUI(RuntimeEnvironment.getApplication(), BotClassifier()).apply {
        setCshuiListener { states.add(it) }
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup()
    private val root = activity.get().window.decorView as FrameLayout

    private fun touch(afterMs: Long, press: Float) {
        val time = SystemClock.uptimeMillis() + afterMs
        // Idling the main looper moves the clock forward by afterMs, so the event's time equals
        // the current uptime and TouchLayout sees a gap of afterMs from the previous touch.
        ShadowLooper.idleMainLooper(afterMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Only ACTION_DOWN is sent, since TouchLayout reports only that action; the sixth argument
        // is the pressure.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 20f, press, 1f, 0, 1f, 1f, 0, 0))
    }

    private fun cshuiLooper(): ShadowLooper =
        // earlier tests leave their CSHUI threads behind, so this test's is the newest
        shadowOf(ShadowLooper.getAllLoopers().filter { it.thread.name == "CSHUI HandlerThread" && it != Looper.getMainLooper() }
            .maxBy { it.thread.id })

    @Test
    fun startedActivityIsWrappedOnce() {
        // Stopping and starting again checks that a second start does not nest a second
        // TouchLayout around the content.
        activity.stop().start()
        assertEquals(1, root.childCount)
        assertTrue(root.getChildAt(0) is TouchLayout)
        assertTrue((root.getChildAt(0) as TouchLayout).childCount > 0)
    }

    @Test
    fun humanTouchesTurnTheStateToHuman() {
        // Gaps of 130 and then 270 ms with non-zero pressure look human, and the two touches
        // together produce a single HUMAN change.
        touch(130, 0.6f)
        touch(270, 0.4f)
        assertEquals(CSHUI.CshuiState.HUMAN, cshui.currentState)
        assertEquals(listOf(CSHUI.CshuiState.HUMAN), states)
    }

    @Test
    fun machineTouchesTurnTheStateToBot() {
        // the first touch is timed from the layout's start, so a timer's stream shows from the third
        repeat(3) { touch(100, 0f) }
        assertEquals(CSHUI.CshuiState.BOT, cshui.currentState)
        // Once the state is BOT, a touch that would look human on its own does not change it back.
        touch(130, 0.6f)
        // The recorded changes show the state went through HUMAN before BOT.
        assertEquals(listOf(CSHUI.CshuiState.HUMAN, CSHUI.CshuiState.BOT), states)
        assertEquals(CSHUI.CshuiState.BOT, cshui.currentState)
    }

    @Test
    fun noTouchBeforeTheTimeoutIsABot() {
        // Idling CSHUI's looper for 9 s leaves the state UNKNOWN, and one more second crosses the
        // timeout. So the timeout lies after 9 s and by 10 s, and it fires once with BOT.
        cshuiLooper().idleFor(Duration.ofMillis(9000))
        assertEquals(CSHUI.CshuiState.UNKNOWN, cshui.currentState)
        cshuiLooper().idleFor(Duration.ofMillis(1000))
        assertEquals(CSHUI.CshuiState.BOT, cshui.currentState)
        assertEquals(listOf(CSHUI.CshuiState.BOT), states)
    }

    @Test
    fun classifierNeedsBothATimersIntervalAndNoPressure() {
        val classifier = BotClassifier()
        // A lone event with zero pressure is still VALID.
        assertEquals(BotClassifierResult.VALID, classifier.addEvent(1f, 1f, 100, 0f))
        // same place and no pressure, but another interval
        assertEquals(BotClassifierResult.VALID, classifier.addEvent(1f, 1f, 120, 0f))
        // same place and the same interval, but with pressure
        assertEquals(BotClassifierResult.VALID, classifier.addEvent(1f, 1f, 120, 0.5f))
        // This interval equals the one before and there is no pressure, so the result is BOT;
        // moving to a new position does not prevent it.
        assertEquals(BotClassifierResult.BOT, classifier.addEvent(5f, 9f, 120, 0f))
    }
}
