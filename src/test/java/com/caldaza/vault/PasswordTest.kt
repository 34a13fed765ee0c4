package com.caldaza.vault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 3 to 6: create the master password, unlock, lock again, biometric unlock. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest {

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun createMasterPassword() {
        Host.startWithPassword()
        assertNotNull(App.constant)
        assertEquals(32, App.constant!!.size)
    }
}
