/*
 * Goes through the Break-in attempts feature under Robolectric, with FrontCamera as a shadow and a
 * front camera installed before each test. captureOn() turns capture on during the trial, granting
 * storage and then the camera. The tests then clear App.constant and launch again, so that wrong
 * passwords are photographed before the owner's password is entered. rows() reads the
 * break_in_attempts table straight from the database, so each check sees a picture's encrypted
 * flag and path as stored: 0 until the owner unlocks, 1 after. Other tests cover a refused camera,
 * selection by key and by drag, and the purchase sheet once the trial is over.
 */
package com.caldaza.vault

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.caldaza.vault.adapters.BreakInAttemptsAdapter
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.settings.BreakInAttempts
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.SharedPreferencesUtil
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Break-in attempts, from the capture switch to the list. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FrontCamera::class])
class BreakInAttemptsTest {

    @Before
    fun setUp() {
        Host.prepare()
        SettingsHost.installFrontCamera()
    }

    /**
     * ShadowCamera keeps its camera list in static state, so the list is emptied after each test.
     */
    @After
    fun tearDown() = ShadowCamera.clearCameraInfo()

    /**
     * Each row comes back as its encrypted flag and picture path; generateSequence stops at the
     * first moveToNext that fails, and use closes the cursor.
     */
    private fun rows(): List<Pair<Int, String>> =
        VaultDataBase.getInstance(Host.app).openHelper.readableDatabase
            .query("SELECT encrypted, break_in_attempt_picture_path FROM break_in_attempts").use { c ->
                generateSequence { if (c.moveToNext()) c.getInt(0) to c.getString(1) else null }.toList()
            }

    /** In the trial, the owner opens Break-in attempts, gives storage and the camera, and turns capture on. */
    private fun captureOn(): Pair<ActivityController<GalleryFolder>, ActivityController<BreakInAttempts>> {
        val gallery = Host.startWithPassword()
        SettingsHost.inTrial()
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Break-in attempts")
        val screen = Host.next(BreakInAttempts::class.java)
        // Robolectric does not stop the gallery when another screen covers it, so this is done by
        // hand.
        gallery.pause().stop()
        Host.allowPermission(screen.get()) // storage, asked when the screen opens
        screen.get().findViewById<Switch>(R.id.biaSwitch).performClick()
        Host.allowPermission(screen.get()) // the camera
        return gallery to screen
    }

    @Test
    fun intruderIsPhotographedThenNotifiedListedSharedAndDeleted() {
        // Declared var because both controllers are replaced after the restart.
        var (gallery, screen) = captureOn()
        // Turning the switch on with the camera allowed writes YES under the bia_state key.
        assertEquals("YES", SharedPreferencesUtil(Host.app).readString(Host.app.getString(R.string.bia_state), ""))

        // the owner closes the app; someone else opens it and tries a password
        screen.pause().stop().destroy()
        gallery.destroy()
        // With App.constant cleared there is no key in memory, so the next launch asks for a
        // password again.
        App.constant = null
        val entering = Host.launch()
        // The entry screen hands over to the gallery and is then torn down.
        gallery = Host.next(GalleryFolder::class.java).also { entering.pause().stop().destroy() }
        SettingsHost.unlock(gallery.get(), "let me in 123!")
        Host.waitFor("the intruder's picture") { rows().size == 1 }
        assertTrue(File(rows()[0].second).readBytes().isNotEmpty())
        // Flag 0: before the owner's password is given, the picture is kept unencrypted.
        assertEquals(0, rows()[0].first)

        // the owner unlocks: the picture is encrypted and a notification tells of it
        SettingsHost.unlock(gallery.get(), Host.PASSWORD)
        // After the owner's password the single row's flag turns to 1.
        Host.waitFor("the encrypted picture") { rows().singleOrNull()?.first == 1 }
        assertFalse(File(rows()[0].second + ".jpg").exists())
        // The IV is stored in the same row and is needed to decrypt the picture.
        val iv = VaultDataBase.getInstance(Host.app).openHelper.readableDatabase.query("SELECT iv FROM break_in_attempts").use { it.moveToFirst(); it.getBlob(0) }
        val encrypted = File(rows()[0].second)
        // The stored file must not begin with the two bytes the decrypted picture begins with, so
        // it is not kept in its plain form.
        assertFalse(encrypted.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), Encryption(Host.app).decryptImage(encrypted, iv).take(2))
        val notification = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The count is part of the text; one attempt gives exactly this wording.
        assertEquals("There are 1 break-in attempts", shadowOf(notification).contentText)

        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Break-in attempts")
        screen = Host.next(BreakInAttempts::class.java)
        val list = screen.get().findViewById<RecyclerView>(R.id.biaRV)
        Host.waitFor("the list") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.emptyStateView).visibility)
        // Opening the list clears the notification.
        assertTrue(shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        // A long press starts selection and brings up the screen's menu; the steps below use its
        // items by position, the first to share and the second to delete.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        val menu = screen.get().menu!!
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        // The share goes out through a chooser, which wraps the real intent in EXTRA_INTENT.
        val chooser = shadowOf(screen.get()).nextStartedActivityForResult.intent
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        // the stream is a file Uri of the decrypted picture, the JPEG the list shows
        val stream = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertEquals("file", stream.scheme)
        assertArrayEquals(Encryption(Host.app).decryptImage(encrypted, iv), File(stream.path!!).readBytes())

        // The file is taken before the delete, since the row that names it goes away.
        val picture = File(rows()[0].second)
        menu.performIdentifierAction(menu.getItem(1).itemId, 0)
        Host.waitFor("the deletion") { rows().isEmpty() }
        assertFalse(picture.exists())
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun captureStaysOffWhenTheCameraIsRefused() {
        val gallery = Host.startWithPassword()
        SettingsHost.inTrial()
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Break-in attempts")
        val screen = Host.next(BreakInAttempts::class.java).get()
        Host.allowPermission(screen)
        val switch = screen.findViewById<Switch>(R.id.biaSwitch)
        // the camera request is cancelled, with no answer: the switch goes back off
        switch.performClick()
        // The method is not public, so it is reached by reflection; a null data Intent gives empty
        // permission and result arrays, as a cancelled request does.
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(screen, shadowOf(screen).lastRequestedPermission.requestCode, null)
        assertFalse(switch.isChecked)
        switch.performClick()
        // A plain refusal also leaves the switch off.
        Host.allowPermission(screen, allow = false)
        assertFalse(switch.isChecked)
        assertEquals("NO", SharedPreferencesUtil(Host.app).readString(Host.app.getString(R.string.bia_state), ""))
    }

    /** [item] pressed with the keyboard's centre key, held as long as a long press takes if [long]. */
    private fun press(item: View, long: Boolean) {
        // Out of touch mode, requestFocus can succeed on a view that is not focusable in touch
        // mode, and key events then go to that view.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        assertTrue(item.requestFocus())
        // A centre-key down on a focused view starts the long-press timer; the up event clicks
        // only if the timer has not fired.
        item.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // Runs the main looper 100 ms past the long-press timeout, so the hold ends clearly past
        // it rather than on its edge.
        if (long) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        item.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    }

    @Test
    fun listIsShownOnceStorageIsGivenAndSelectedByLongPressAndDrag() {
        var (gallery, screen) = captureOn()

        // three wrong passwords at the next start, then the owner's
        screen.pause().stop().destroy()
        // The destroyed screen must be off the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(screen.get()))
        gallery.destroy()
        App.constant = null
        val entering = Host.launch()
        gallery = Host.next(GalleryFolder::class.java).also { entering.pause().stop().destroy() }
        // Each wrong password adds one row; waiting for n rows after each attempt keeps the three
        // attempts apart.
        for (n in 1..3) {
            SettingsHost.unlock(gallery.get(), "let me in 123!")
            Host.waitFor("picture $n") { rows().size == n }
        }
        SettingsHost.unlock(gallery.get(), Host.PASSWORD)
        // All three rows must be encrypted before the test goes on.
        Host.waitFor("the encrypted pictures") { rows().all { it.first == 1 } }

        // storage was taken back meanwhile: asked for when the screen opens, the list shows once it is given
        shadowOf(Host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Break-in attempts")
        screen = Host.next(BreakInAttempts::class.java)
        Host.allowPermission(screen.get())
        val list = screen.get().findViewById<RecyclerView>(R.id.biaRV)
        // Waits until all three rows have view holders, that is, until the list is bound.
        Host.waitFor("the list") { (0..2).all { list.findViewHolderForAdapterPosition(it) != null } }
        // Lambdas, so each call reads the current selection and the current view holder rather
        // than a stale one.
        val selected = { (list.adapter as BreakInAttemptsAdapter).multiselector!!.getSelectedIndexes() }
        val item = { position: Int -> list.findViewHolderForAdapterPosition(position)!!.itemView }

        // a long press selects, and its release does not take the selection back
        press(item(0), long = true)
        assertEquals(listOf(0), selected())
        press(item(1), long = false)
        assertEquals(listOf(0, 1), selected())

        // a long press takes item 1 out again; a drag from it down to item 2, then up past it to item 0, takes 0 out too
        press(item(1), long = true)
        assertEquals(listOf(0), selected())
        val time = SystemClock.uptimeMillis()
        // Each event goes to the list at the centre of the target item; for an item with left 0,
        // right 1080, top 200 and bottom 400 the point is (540, 300). All events share one down
        // time and event time.
        val touch = { action: Int, at: View -> list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, (at.left + at.right) / 2f, (at.top + at.bottom) / 2f, 0)) }
        touch(MotionEvent.ACTION_DOWN, item(1))
        repeat(2) { touch(MotionEvent.ACTION_MOVE, item(2)) }
        repeat(2) { touch(MotionEvent.ACTION_MOVE, item(0)) }
        touch(MotionEvent.ACTION_UP, item(0))
        // By the end nothing is selected: item 2 was passed and left again, and item 0 was
        // reached.
        assertEquals(listOf<Int>(), selected())
    }

    @Test
    fun breakInAttemptsRowOffersThePurchaseWhenTheTrialIsOver() {
        val gallery = Host.startWithPassword()
        // Writing 0 under in_trial_period ends the trial.
        SharedPreferencesUtil(Host.app).writeInt(Host.app.getString(R.string.in_trial_period), 0)
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Break-in attempts")
        // The purchase sheet is found as the latest dialog that has a continueButton.
        Host.waitFor("the purchase sheet") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.continueButton) != null }
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.findViewById<TextView>(R.id.purchaseDialogDesc).text.startsWith("Break-in attempts is a Vault Pro feature."))
        // No screen is started from the row.
        assertNull(shadowOf(Host.app).nextStartedActivity)
    }
}
