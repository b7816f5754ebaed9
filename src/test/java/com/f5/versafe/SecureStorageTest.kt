package com.f5.versafe

import org.junit.Assert.assertEquals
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
    }
}
