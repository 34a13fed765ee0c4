/*
 * Drives the settings screens as a user would, through the SettingsHost and Host helpers. It
 * checks their effects in shared preferences, the encryption keys, the event bus, shown dialogs
 * and started activities. Each test starts from Host.startWithPassword, and some first reopen the
 * app so the lock is in front and the key must be entered again. They tap rows of the settings
 * list and follow the screens those rows start. Tests that recreate an activity install the
 * Relaunch shadow through @Config, so the new window is built at once. The fingerprint tests drive
 * ShadowFingerprintManager and answer the enrol request with receiveResult.
 */
package com.caldaza.vault

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.fragments.SettingsFragment
import com.caldaza.vault.settings.AuthenticationType
import com.caldaza.vault.settings.CloudManagement
import com.caldaza.vault.settings.PrivacyPolicy
import com.caldaza.vault.settings.TermsOfUse
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.ProFeaturesStatus
import com.caldaza.vault.utils.ProFeaturesStatusReporter
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeType
import com.caldaza.vault.utils.ThemeUtils
import hosts.StandInServers
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager

/** Dark theme, authentication type, terms and privacy, rating and Pro from the settings list, and the Cloud management screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = Host.prepare()

    /**
     * A getter, so each read builds a new SharedPreferencesUtil and sees what is stored at that
     * moment.
     */
    private val prefs get() = SharedPreferencesUtil(Host.app)

    /** Opens the screen the settings row started, the gallery going to the background as it does. */
    private fun <T : android.app.Activity> openFromSettings(gallery: ActivityController<GalleryFolder>, clazz: Class<T>) =
        Host.next(clazz).also { gallery.pause().stop() }

    @Test
    @Config(shadows = [Relaunch::class])
    fun darkThemeSwitchRecreatesTheScreenInTheOtherTheme() {
        // reopen tears down the first gallery and returns a new controller; before is the activity
        // unlocked after that reopen.
        val gallery = SettingsHost.reopen(Host.startWithPassword())
        val before = gallery.get()
        val left = SettingsHost.openSettings(before)
        val switch = SettingsHost.row(left, "Dark theme").findViewById<Switch>(R.id.settingSwitch)
        // The switch starts checked: the dark theme is on before the click.
        assertTrue(switch.isChecked)

        // With Relaunch installed, the recreate this click triggers runs at once, so the
        // controller already holds the new activity on the next line.
        switch.performClick()
        val after = gallery.get()
        assertNotSame(before, after)
        // The old settings fragment must have left EventBus, or events would reach a fragment of a
        // destroyed activity.
        assertFalse(EventBus.getDefault().isRegistered(left))
        assertEquals("NO", prefs.readString("night_mode", ""))
        assertEquals(ThemeType.LIGHT_THEME, ThemeUtils().getTheme(after))
        assertEquals(R.style.AppThemeDay, shadowOf(after).callGetThemeResId())
        // Looked up by tag again, because left belongs to the old activity.
        val settings = after.supportFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as SettingsFragment
        assertFalse(SettingsHost.row(settings, "Dark theme").findViewById<Switch>(R.id.settingSwitch).isChecked)

        // the app goes to the background and back: the recreated screen is locked, and unlocks to the settings
        gallery.pause().stop()
        // The lock fragment is added while the app is in the background, before it comes back.
        Host.waitFor("the lock") { after.supportFragmentManager.findFragmentByTag("passcode_fragment") != null }
        gallery.restart().resume()
        // Unlocking the recreated activity must lead back to the same settings fragment without
        // finishing the screen.
        SettingsHost.unlock(after, Host.PASSWORD)
        Host.waitFor("the settings again") {
            after.supportFragmentManager.findFragmentByTag("passcode_fragment") == null && settings.isVisible
        }
        assertFalse(after.isFinishing)
    }

    @Test
    @Config(shadows = [Relaunch::class])
    fun fingerprintSwitchSendsToEnrollThenTheNextUnlockWrapsTheKeyForIt() {
        // Fingerprint hardware is declared and detected, but no finger is enrolled yet, so turning
        // the switch on must send the user to enrol one.
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(Host.app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        shadowOf(Host.app).grantPermissions(android.Manifest.permission.USE_BIOMETRIC, android.Manifest.permission.USE_FINGERPRINT)
        val gallery = SettingsHost.reopen(Host.startWithPassword())
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Authentication type")
        val auth = openFromSettings(gallery, AuthenticationType::class.java)

        auth.get().findViewById<Switch>(R.id.fingerptinSwitch).performClick()
        // The enrol screen is started for a result; nextStartedActivityForResult also takes it off
        // the queue, so a later call sees only newer starts.
        val enroll = shadowOf(auth.get()).nextStartedActivityForResult
        assertEquals("android.settings.FINGERPRINT_ENROLL", enroll.intent.action)

        // the device's settings take the app to the background (it locks); a finger is enrolled, and back
        auth.pause().stop()
        Host.waitFor("the lock") { auth.get().supportFragmentManager.findFragmentByTag("passcode_fragment") != null }
        // The finger is enrolled only while the app is away, so the result delivered below finds
        // one.
        fingerprints.setDefaultFingerprints(1)
        auth.restart().resume()
        // RESULT_OK with a finger present stores fingerprint_key YES, but no biometric key exists
        // yet because the master password has not been typed since.
        shadowOf(auth.get()).receiveResult(enroll.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("YES", prefs.readString("fingerprint_key", ""))
        assertEquals("", prefs.readString(Host.app.getString(R.string.biometric_key), ""))

        // The next unlock with the master password is what writes the biometric key; the wait
        // fails if it never appears.
        SettingsHost.unlock(auth.get(), Host.PASSWORD)
        Host.waitFor("the biometric key") { prefs.readString(Host.app.getString(R.string.biometric_key), "") != "" }

        // the finger is taken off and enrolled again from the switch, back before any lock came
        Host.waitFor("the lock to go") { auth.get().supportFragmentManager.findFragmentByTag("passcode_fragment") == null }
        // With no finger left, the switch is turned off and then on again; the second click must
        // again start enrolment, and that request is the one answered.
        fingerprints.setDefaultFingerprints(0)
        val switch = auth.get().findViewById<Switch>(R.id.fingerptinSwitch)
        switch.performClick()
        switch.performClick()
        val again = shadowOf(auth.get()).nextStartedActivityForResult
        fingerprints.setDefaultFingerprints(1)
        shadowOf(auth.get()).receiveResult(again.intent, android.app.Activity.RESULT_OK, null)
        assertEquals("YES", prefs.readString("fingerprint_key", ""))

        // the device turns: no lock was up, so none comes; the screen it left is off the event bus
        val turned = auth.get()
        // recreate stands for the device turning; Relaunch runs it at once.
        turned.recreate()
        // The lock was not up before the turn, so the recreated activity must not add one.
        assertNull(auth.get().supportFragmentManager.findFragmentByTag("passcode_fragment"))
        assertFalse(EventBus.getDefault().isRegistered(turned))
    }

    @Test
    fun fingerprintSwitchWithAFingerEnrolledTurnsOnAndOff() {
        // Here a finger is already enrolled and only USE_BIOMETRIC is granted, so the switch needs
        // no enrol screen.
        shadowOf(Host.app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowFingerprintManager>(Host.app.getSystemService(FingerprintManager::class.java)).apply {
            setIsHardwareDetected(true)
            setDefaultFingerprints(1)
        }
        shadowOf(Host.app).grantPermissions(android.Manifest.permission.USE_BIOMETRIC)
        val gallery = Host.startWithPassword()
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Authentication type")
        val auth = openFromSettings(gallery, AuthenticationType::class.java).get()
        val switch = auth.findViewById<Switch>(R.id.fingerptinSwitch)

        switch.performClick()
        // No activity starts; a Fingerprint Authentication dialog shows instead and the flag is
        // stored at once.
        assertNull(shadowOf(Host.app).nextStartedActivity)
        assertEquals("Fingerprint Authentication", Host.dialogTitle())
        assertEquals("YES", prefs.readString("fingerprint_key", ""))
        switch.performClick()
        // A second click turns it off and stores NO.
        assertEquals("NO", prefs.readString("fingerprint_key", ""))
    }

    @Test
    fun resetMasterPasswordRewrapsTheSameKeys() {
        val gallery = Host.startWithPassword()
        // Built only to read the user id and email that every key lookup below takes.
        val auth = AuthManager(Host.app, false)
        // Read before the reset so the same pair can be compared after it: first is a key compared
        // by its encoded bytes, second a byte array.
        val keys = Encryption(Host.app).getMainKeyMasterPassword(Host.PASSWORD, auth.getUserId(), auth.getUserEmail(), true)!!
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Authentication type")
        val screen = openFromSettings(gallery, AuthenticationType::class.java).get()

        screen.findViewById<View>(R.id.resetPinCard).performClick()
        // Idling lets the fragment transaction run before the tag lookup.
        Host.idle()
        val reset = screen.supportFragmentManager.findFragmentByTag("passcode_fragment") as PasswordFragment
        // A wrong password first: the field must show Incorrect password, and the form must stay
        // on the old-password step.
        Host.typePassword(reset, "not my password 1!")
        Host.waitFor("the refusal") { reset.password!!.error == "Incorrect password" }
        Host.typePassword(reset, Host.PASSWORD)
        // Only the right old password reveals the confirm field.
        Host.waitFor("the new password form") { reset.confirmPassword!!.visibility == View.VISIBLE }
        val newPassword = "battery staple 7#"
        reset.password!!.editText!!.setText(newPassword)
        reset.confirmPassword!!.editText!!.setText(newPassword)
        reset.requireView().findViewById<View>(R.id.setPasswordButton).performClick()
        // The reset is done when the password fragment leaves the screen.
        Host.waitFor("the reset screen to close") { screen.supportFragmentManager.findFragmentByTag("passcode_fragment") == null }

        val encryption = Encryption(Host.app)
        // A fresh Encryption must no longer open the key with the old password, but must open it
        // with the new one. Both the key bytes and the second value must be unchanged.
        assertNull(encryption.getMainKeyMasterPassword(Host.PASSWORD, auth.getUserId(), auth.getUserEmail()))
        val rewrapped = encryption.getMainKeyMasterPassword(newPassword, auth.getUserId(), auth.getUserEmail(), true)!!
        assertArrayEquals(keys.first.encoded, rewrapped.first.encoded)
        assertArrayEquals(keys.second, rewrapped.second)
    }

    @Test
    @Config(shadows = [Relaunch::class])
    fun termsAndPrivacyShowTheirTextAndLinks() {
        val gallery = SettingsHost.reopen(Host.startWithPassword())
        val settings = SettingsHost.openSettings(gallery.get())
        SettingsHost.clickRow(settings, "Terms & Conditions")
        // Host.next builds the screen the row started.
        val termsScreen = Host.next(TermsOfUse::class.java)
        // the device turns: no lock was up, so none comes; the screen it left is off the event bus
        val turned = termsScreen.get()
        turned.recreate()
        val terms = termsScreen.get()
        assertNull(terms.supportFragmentManager.findFragmentByTag("passcode_fragment"))
        assertFalse(EventBus.getDefault().isRegistered(turned))
        // textOf joins the text of every TextView under the decor view, so contains finds the
        // title wherever it sits in the layout.
        assertTrue(textOf(terms.window.decorView).contains("Terms of use"))
        // The toolbar's first child is taken as its navigation button; clicking it must finish the
        // screen.
        terms.findViewById<androidx.appcompat.widget.Toolbar>(R.id.tecToolbar).getChildAt(0).performClick()
        assertTrue(terms.isFinishing)
        termsScreen.pause().stop().destroy()

        SettingsHost.clickRow(settings, "Privacy policy")
        val privacyScreen = Host.next(PrivacyPolicy::class.java)
        var privacy = privacyScreen.get()
        assertTrue(textOf(privacy.window.decorView).contains("Privacy policy"))
        val link = privacy.findViewById<TextView>(R.id.GpsLink)
        // The link must carry exactly one URLSpan with this URL; LinkMovementMethod is what makes
        // the span respond to taps.
        assertEquals("https://policies.google.com/privacy", (link.text as Spanned).getSpans(0, link.text.length, URLSpan::class.java).single().url)
        assertTrue(link.movementMethod is android.text.method.LinkMovementMethod)
        // turned: no lock comes, and the screen it left is off the event bus
        privacy.recreate()
        assertNull(privacyScreen.get().supportFragmentManager.findFragmentByTag("passcode_fragment"))
        assertFalse(EventBus.getDefault().isRegistered(privacy))
        // privacy now refers to the activity built by the recreate; its intent is reused below.
        privacy = privacyScreen.get()

        // the app goes to the background, the screen's state saved before the lock comes; made again from that
        // state (turned there, or in a new process), the screen is locked
        gallery.pause().stop()
        // The state is saved as the screen stops in the background, while the key may still be in
        // memory.
        val saved = Bundle().also { privacyScreen.pause().stop().saveInstanceState(it) }
        // The restore below runs only after App.constant has gone null.
        Host.waitFor("the key to leave memory") { App.constant == null }
        privacyScreen.destroy()
        // setup(saved) creates the screen from the saved bundle with the same intent. With no key
        // in memory, it must open with the lock fragment.
        val again = Robolectric.buildActivity(PrivacyPolicy::class.java, privacy.intent).setup(saved).get()
        assertNotNull(again.supportFragmentManager.findFragmentByTag("passcode_fragment"))
    }

    /**
     * Walks the view tree depth first: a TextView gives its text, a ViewGroup joins its children's
     * text with newlines, and any other view gives an empty string.
     */
    private fun textOf(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).joinToString("\n") { textOf(view.getChildAt(it)) }
        else -> ""
    }

    @Test
    fun reviewOpensTheStoreOrElseItsWebPage() {
        val gallery = Host.startWithPassword()
        val settings = SettingsHost.openSettings(gallery.get())
        // checkActivities(true) makes startActivity fail for intents no activity resolves. With no
        // market handler, the first click falls back to the web URL.
        shadowOf(Host.app).checkActivities(true)

        SettingsHost.clickRow(settings, "Review Vault")
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.caldaza.vault"), shadowOf(Host.app).nextStartedActivity.data)

        val store = ComponentName("org.example.store", "org.example.store.Details")
        // Registers an activity that handles ACTION_VIEW for the market scheme, so the next click
        // resolves to the market URI.
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(store)
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        SettingsHost.clickRow(settings, "Review Vault")
        assertEquals(Uri.parse("market://details?id=com.caldaza.vault"), shadowOf(Host.app).nextStartedActivity.data)
    }

    @Test
    fun ratingRequestAfterThreeVisitsOpensTheStoreAndIsNotAskedAgain() {
        val gallery = SettingsHost.reopen(Host.startWithPassword())
        // After this reopen the rating dialog must not show yet; after the next one it must.
        assertNotEquals("Enjoying Vault?", Host.dialogTitle())

        val third = SettingsHost.reopen(gallery)
        assertEquals("Enjoying Vault?", Host.dialogTitle())
        // The positive button opens the market URI; checkActivities is off here, so it starts
        // without a handler, and flag_rated becomes 1.
        SettingsHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=com.caldaza.vault"), shadowOf(Host.app).nextStartedActivity.data)
        assertEquals(1, prefs.readInt(Host.app.getString(R.string.flag_rated), 0))

        // asked again on a device with no store app: the store's web page opens
        prefs.writeInt(Host.app.getString(R.string.flag_rated), 0)
        // flag_rated was cleared so the request comes again; now the market intent has no handler
        // and fails, and the web page opens instead.
        shadowOf(Host.app).checkActivities(true)
        val fourth = SettingsHost.reopen(third)
        assertEquals("Enjoying Vault?", Host.dialogTitle())
        SettingsHost.pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.caldaza.vault"), shadowOf(Host.app).nextStartedActivity.data)

        // Counting the dialogs shown so far limits the check below to the next reopen's dialogs,
        // none of which may be an AlertDialog once the rating was accepted.
        val shown = ShadowDialog.getShownDialogs().size
        SettingsHost.reopen(fourth)
        assertTrue(ShadowDialog.getShownDialogs().drop(shown).none { it is AlertDialog })

        // the rating's Cancel and Later stay with it: a later dialog of the same helper shows only its own button
        DialogUtls(fourth.get()).apply {
            // One helper instance shows the rating dialog and then a plain alert; the alert's
            // negative and neutral buttons must be hidden.
            displayRatingRequestDialog("Enjoying Vault?", "", {}, {}, {})
            displayAlertDialog("Fingerprint Authentication", "")
        }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
    }

    @Test
    fun upgradeToProGoesThroughBillingAndGrantsNothing() {
        val gallery = Host.startWithPassword()
        val settings = SettingsHost.openSettings(gallery.get())
        // The Upgrade to Pro row has an empty name and item type 3, so it is found by type.
        SettingsHost.row(settings, "", type = 3).findViewById<View>(R.id.utpButton).performClick()
        Host.waitFor("the purchase sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.continueButton) != null }
        val buy = SettingsHost.sheetButton(R.id.continueButton)
        assertEquals("Purchase (\u20ac2.99)", buy.text.toString())

        buy.performClick()
        // Ten idle passes let the purchase flow run; afterwards nothing may record Pro as owned.
        repeat(10) { Host.idle() }
        assertEquals("NO", prefs.readString(Host.app.getString(R.string.has_pro_features_key), "NO"))
        assertNotEquals(ProFeaturesStatus.OWNED, ProFeaturesStatusReporter(Host.app).proFeaturesStatus)
        // The user record StandInServers holds for this user must have no androidPurchaseToken; a
        // missing key and a JSON null both read as the string null.
        assertEquals("null", JSONObject(StandInServers.vaultApiUser(AuthManager(Host.app, false).getUserId())!!).optString("androidPurchaseToken", "null"))
        // The upgrade row, type 3, stays first in the list.
        assertEquals(3, (settingsList(settings).adapter as com.caldaza.vault.adapters.SettingsAdapter).items[0].mItemType)
    }

    private fun settingsList(settings: SettingsFragment) =
        settings.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.settingsRV)

    @Test
    fun upgradeToProOfflineTellsToConnect() {
        val gallery = Host.startWithPassword()
        val settings = SettingsHost.openSettings(gallery.get())
        // With no active network, the app sees no connection when the button is tapped.
        shadowOf(Host.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        SettingsHost.row(settings, "", type = 3).findViewById<View>(R.id.utpButton).performClick()
        repeat(5) { Host.idle() }
        assertEquals("No network connection", Host.dialogTitle())
    }

    @Test
    fun cloudManagementOpensWhenStarted() {
        Host.startWithPassword()
        // Built directly with its own intent, with no settings row involved.
        val cloud = Robolectric.buildActivity(CloudManagement::class.java, Intent(Host.app, CloudManagement::class.java)).setup()
        val screen = cloud.get()
        assertNotNull(screen.findViewById<View>(R.id.cmChart))
        // the labels tell what the chart draws: pictures 20 of 100 in all
        assertEquals(String.format("%.2f", 20f) + " Mb", screen.findViewById<TextView>(R.id.picturesSize).text.toString())
        assertEquals(String.format("%.2f", 100f) + " Mb", screen.findViewById<TextView>(R.id.fullSize).text.toString())
        screen.findViewById<View>(R.id.scheduleAutomaticBackupCV).performClick()
        // The automatic backup card opens a time dialog with this title.
        assertEquals("Select time for automatic sync.", shadowOf(ShadowDialog.getLatestDialog()).title.toString())
        cloud.pause().stop().destroy()
        // Destroying the screen must take it off EventBus.
        assertFalse(EventBus.getDefault().isRegistered(screen))
    }
}
