/*
 * Checks under Robolectric that sideloaded reads the global INSTALL_NON_MARKET_APPS setting,
 * mapping "1" to Sideload.TRUE and "0" to Sideload.FALSE.
 */
package com.f5.versafe

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidInfoTest {
    @Test
    fun sideloadedReadsTheStoredSetting() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Global.putString(context.contentResolver, Settings.Global.INSTALL_NON_MARKET_APPS, "1")
        assertEquals(Sideload.TRUE, sideloaded(context))
        // Rewriting the value on the same context shows that the result is read again on each call
        // rather than kept from the first.
        Settings.Global.putString(context.contentResolver, Settings.Global.INSTALL_NON_MARKET_APPS, "0")
        assertEquals(Sideload.FALSE, sideloaded(context))
    }
}
