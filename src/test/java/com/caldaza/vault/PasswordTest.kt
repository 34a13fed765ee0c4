/*
 * Drives the app through Host as a user would, to check the master password: creating it,
 * unlocking on a later start, refusing wrong entries with a lockout that outlasts a restart,
 * locking again when the app goes to the background, and biometric unlock. Each test begins with
 * Host.prepare, which sets back the statics that one test process carries from test to test. A
 * later start goes through restart, which closes the given screens, clears App.constant and opens
 * the gallery from the launcher again. enter types a password and waits for its check, and the
 * tests then read App.constant, the lock fragment and the shared preferences.
 */
package com.caldaza.vault

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowFingerprintManager

/** Create the master password, unlock, lock again, biometric unlock. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest {

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun createMasterPassword() {
        Host.startWithPassword()
        assertNotNull(App.constant)
        // Setting the password leaves a 32-byte key in App.constant.
        assertEquals(32, App.constant!!.size)
    }

    @Test
    fun createRefusesAMissingConfirmationAMismatchAndAShortPassword() {
        val fragment = Host.passwordFragment(Host.startAndSignIn().get())
        val setPassword = fragment.requireView().findViewById<View>(R.id.setPasswordButton)
        // The first three children of the requirements container are checkboxes. "horse 42!" has 9
        // characters, so only the first is unchecked, matching the length error that comes later.
        val criteria = { (0..2).map { (fragment.passwordRequirementsContainer!!.getChildAt(it) as CheckBox).isChecked } }

        fragment.password!!.editText!!.setText("horse 42!")
        assertEquals(listOf(false, true, true), criteria())
        // Each click shows only the first check that fails: a missing confirmation, then a
        // mismatch, then the length.
        setPassword.performClick()
        assertEquals("You must confirm your password", fragment.confirmPassword!!.error)
        fragment.confirmPassword!!.editText!!.setText("horse 43!")
        setPassword.performClick()
        assertEquals("The password you reentered does not match your password", fragment.confirmPassword!!.error)
        fragment.confirmPassword!!.editText!!.setText("horse 42!")
        setPassword.performClick()
        assertEquals("The password has to be at least 12 characters long", fragment.password!!.error)

        // After the three refusals the fragment is still in CREATE_PIN and nothing is stored under
        // password_key.
        Host.idle()
        assertEquals(PinLockCase.CREATE_PIN, fragment.USE_CASE)
        assertEquals("", prefs().readString(Host.app.getString(R.string.password_key), ""))
    }

    @Test
    fun unlockOnALaterStart() {
        val first = Host.startWithPassword()
        // A copy of the bytes is kept, as restart sets App.constant to null before the unlock sets
        // it again.
        val key = App.constant!!.copyOf()
        // The user sends a password and leaves the screen before it is checked.
        val left = restart(first)
        Host.typePassword(Host.passwordFragment(left.get()), "correct horse 41!")
        // The check of the password sent at 319 may finish after its screen is gone; an exception
        // it throws on the main thread would fail the test here.
        Host.failingOnCrash {
            val gallery = restart(left)
            val lock = Host.passwordFragment(gallery.get())
            assertEquals(PinLockCase.UNLOCK_APP, lock.USE_CASE)

            enter(lock, Host.PASSWORD)
            Host.waitFor("the albums list") { albumsShown(gallery) }
            assertArrayEquals(key, App.constant)
            Host.waitFor("the lock gone") { lockOf(gallery) == null }
            // The lock taken off the screen must also have left the event bus, or the bus would
            // keep it and deliver to it.
            assertFalse("the removed lock is off the event bus", EventBus.getDefault().isRegistered(lock))
        }
    }

    @Test
    fun wrongPasswordsAreRefusedAndTheSixthLocksTheInputAlsoOnTheNextStart() {
        val gallery = restart(Host.startWithPassword())
        val lock = Host.passwordFragment(gallery.get())
        val field = lock.password!!.editText!!
        // Five wrong entries, the empty one among them, are each refused with the input still on,
        // and no key is set.
        for (wrong in listOf("", "correct horse 41!", "a", "b", "c")) {
            enter(lock, wrong)
            assertEquals("Incorrect password", lock.password!!.error)
            assertNotEquals(InputType.TYPE_NULL, field.inputType)
        }
        assertNull(App.constant)

        // The sixth wrong entry turns the input off and starts a countdown. Frames pass before it
        // is read, so the first value may be 28 or 29 rather than 30.
        enter(lock, "correct horse 43!")
        assertEquals(InputType.TYPE_NULL, field.inputType)
        val countdown = Regex("Too many incorrect passcode entries.\n Try again after (\\d+) seconds.")
        val secondsLeft = { countdown.matchEntire(lock.informativeText!!.text)?.groupValues?.get(1)?.toInt() }
        Host.waitFor("the countdown") { secondsLeft() != null }
        val first = secondsLeft()!!
        assertTrue("counts down from the first lockout (30 s): $first", first in 28..30)
        Host.waitFor("the countdown to go on") { secondsLeft()!! < first }
        assertNull(App.constant)

        // After a restart the lockout still holds: the input is off and the countdown shows. The
        // wait allows 40 s, more than the 30 s lockout, before the password input comes back.
        val again = Host.passwordFragment(restart(gallery).get())
        assertEquals(InputType.TYPE_NULL, again.password!!.editText!!.inputType)
        Host.waitFor("the countdown") { countdown.matches(again.informativeText!!.text) }
        Host.waitFor("the countdown to end", 40000) { again.informativeText!!.text == "Enter your master password" }
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, again.password!!.editText!!.inputType)
    }

    @Test
    fun wrongPasswordsBeforeARestartCountTowardTheLockout() {
        val first = restart(Host.startWithPassword())
        val lock = Host.passwordFragment(first.get())
        // Five wrong entries before the restart and one after it make six, which locks the input,
        // so the count of failures is kept across starts.
        for (wrong in listOf("a", "b", "c", "d", "e")) enter(lock, wrong)
        val again = Host.passwordFragment(restart(first).get())
        assertNotEquals(InputType.TYPE_NULL, again.password!!.editText!!.inputType)
        enter(again, "f")
        assertEquals(InputType.TYPE_NULL, again.password!!.editText!!.inputType)
    }

    @Test
    fun backgroundLocksTheScreenInFrontAndUnlockingReturnsToIt() {
        val first = Host.startWithPassword()
        val key = App.constant!!.copyOf()
        first.pause().stop().destroy()
        // The first gallery is destroyed and the providers are created as on a fresh process, so
        // the process lifecycle and its listener start as on a device.
        Host.processStart()
        val gallery = restart()
        enter(Host.passwordFragment(gallery.get()), Host.PASSWORD)
        Host.waitFor("the albums list without the lock") { albumsShown(gallery) && lockOf(gallery) == null }

        // Stopping the only screen stops the process lifecycle, and its listener drops the key.
        gallery.pause().stop()
        Host.waitFor("the key dropped") { App.constant == null }
        // On return the gallery shows the lock in UNLOCK_APP mode. The right password removes it
        // and brings back the same key.
        gallery.restart().resume()
        val lock = lockOf(gallery)!!
        assertEquals(PinLockCase.UNLOCK_APP, lock.USE_CASE)
        assertTrue(lock.isVisible)

        enter(lock, Host.PASSWORD)
        Host.waitFor("the lock gone") { lockOf(gallery) == null }
        assertTrue(albumsShown(gallery))
        assertArrayEquals(key, App.constant)
    }

    @Test
    fun biometricUnlockOnceTheKeyIsWrappedAtAPasswordUnlock() {
        val first = Host.startWithPassword()
        val key = App.constant!!.copyOf()
        // The user enrolls a finger on the device and turns fingerprint unlock on.
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(Host.app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        shadowOf(Host.app).grantPermissions(Manifest.permission.USE_BIOMETRIC)
        prefs().writeString(Host.app.getString(R.string.fingerprint_key), "YES")

        // No biometric key yet: no prompt, and the password unlock wraps one.
        val second = restart(first)
        // With nothing stored under biometric_key there is no prompt yet; the password unlock then
        // stores a value there.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        enter(Host.passwordFragment(second.get()), Host.PASSWORD)
        Host.waitFor("the albums list") { albumsShown(second) }
        assertNotEquals("", prefs().readString(Host.app.getString(R.string.biometric_key), ""))

        val third = restart(second)
        // Once that value is stored, the next start shows the prompt. A successful authentication
        // gives back the key made at the first start.
        Host.waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Host.waitFor("the albums list") { albumsShown(third) }
        assertArrayEquals(key, App.constant)
    }

    private fun prefs() = SharedPreferencesUtil(Host.app)

    private fun albumsShown(gallery: ActivityController<GalleryFolder>) =
        gallery.get().supportFragmentManager.findFragmentByTag("ALBUM_FRAGMENT")?.isVisible == true

    private fun lockOf(gallery: ActivityController<GalleryFolder>) =
        gallery.get().supportFragmentManager.findFragmentByTag("passcode_fragment") as PasswordFragment?

    /** Types [password] into the lock and sends it with the keyboard's Done key; waits for the check. */
    private fun enter(lock: PasswordFragment, password: String) {
        Host.typePassword(lock, password)
        // The check is taken as done once the informative text is no longer "Decrypting...".
        Host.waitFor("the password checked") { lock.informativeText!!.text != "Decrypting..." }
    }

    /**
     * A later start of the app: its screens are gone ([closed] ones closed now), the process with the key, and the
     * launcher opens the gallery again; the finished launcher activity is closed as the device closes it.
     */
    private fun restart(vararg closed: ActivityController<*>): ActivityController<GalleryFolder> {
        // Each screen is closed in order, pause then stop then destroy, as the system closes it.
        closed.forEach { it.pause().stop().destroy() }
        // A new process starts without the key.
        App.constant = null
        val entering = Host.launch()
        // The launcher activity is destroyed only after the gallery has started, as the device
        // does once it finishes.
        val gallery = Host.next(GalleryFolder::class.java).also { entering.pause().stop().destroy() }
        repeat(15) { Host.idle() } // the lock lays out and settles before the user types
        return gallery
    }
}
