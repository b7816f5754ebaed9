/*
 * Checks the secure storage helpers with the in-memory key store provider. Strings stored under an
 * alias read back and can be replaced, and writes report failure when the files directory can't be
 * used. Connection preferences round-trip, and commands run under a time limit.
 */
package com.f5.versafe

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @Test
    fun storedStringReadsBack() {
        val context = RuntimeEnvironment.getApplication()
        storeString(context, "secret value", "alias")
        assertEquals("secret value", getString(context, "alias"))
        // Storing again under the same alias replaces the value.
        storeString(context, "replaced", "alias")
        assertEquals("replaced", getString(context, "alias"))
        // An alias that was never written reads as null rather than throwing.
        assertNull(getString(context, "other"))
    }

    @Test
    fun aFailedWriteIsReported() {
        val context = RuntimeEnvironment.getApplication()
        // Replacing the files directory with a plain file makes writes fail, and both store
        // functions report that as false.
        context.filesDir.run { delete(); createNewFile() }
        assertFalse(storeString(context, "secret value", "alias"))
        assertFalse(storeConnectionPreferences(context, "example.com", true))
    }

    @Test
    fun connectionPreferencesReadBackAndAMissingOneThrows() {
        val context = RuntimeEnvironment.getApplication()
        // Loading before anything is stored throws rather than returning defaults.
        assertThrows(Exception::class.java) { loadConnectionPreferences(context) }
        storeConnectionPreferences(context, "example.com", true)
        assertEquals(Pair("example.com", true), loadConnectionPreferences(context))
    }

    @Test
    fun commandsGiveTheirOutputOrATimeout() {
        // Each output line ends with a newline, even the last one, which printf left without. The
        // second value is empty when the command finishes in time.
        assertEquals(Pair("a\nb\n", ""), executeCommandWithTimeOut(arrayOf("sh", "-c", "printf 'a\\nb'"), 5000L))
        // When the limit passes before the command ends, the second value carries the timeout
        // message.
        assertEquals("error : execute command exit with timeOut",
            executeCommandWithTimeOut(arrayOf("sleep", "5"), 100L).second)
    }
}
