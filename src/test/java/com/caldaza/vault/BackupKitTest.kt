/*
 * Drives the backup kit screen under Robolectric, with PdfEngine and PrintSpooler as shadows.
 * generate() opens the screen from an unlocked gallery, presses Generate, grants storage and
 * enters a master password, in that order, and returns the screen's controller. The first test
 * reads the kit from external storage and checks that its text holds the name, the email, the
 * password and the Base64 of the key Encryption derives from that password. It then saves the kit
 * through a document tree, prints it and shares it. The second test checks that a wrong password
 * leaves no file, then follows the screen through the lock and its destruction.
 */
package com.caldaza.vault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.settings.BackupKit
import com.caldaza.vault.utils.Encryption
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The backup kit, made from the master password; saved, printed and shared. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfEngine::class, PrintSpooler::class])
class BackupKitTest {

    /**
     * A fresh folder for each test; it becomes the root of the documents provider that receives
     * the saved kit.
     */
    @get:Rule
    val folders = TemporaryFolder()

    @Before
    fun setUp() {
        Host.prepare()
        // The file provider's roots are a static too, taken from an earlier test's storage; a new process starts without them.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * A getter, so the path is read from the running test's storage directory on each use; the kit
     * is written into the hidden .caldazaVault folder.
     */
    private val kitFile get() = File(Environment.getExternalStorageDirectory(), ".caldazaVault/vault_backup_kit.pdf")

    /** From the settings list to the kit screen; Generate, the storage permission, the master password. */
    private fun generate(password: String): ActivityController<BackupKit> {
        val gallery = SettingsHost.reopen(Host.startWithPassword())
        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Backup kit")
        val kit = Host.next(BackupKit::class.java)
        // Robolectric does not move the gallery through its lifecycle when another screen starts,
        // so it is paused and stopped by hand.
        gallery.pause().stop()
        kit.get().findViewById<View>(R.id.buttonGenerateKit).performClick()
        Host.allowPermission(kit.get())
        SettingsHost.enterMasterPassword(password)
        return kit
    }

    @Test
    fun backupKitIsMadeThenSavedPrintedAndShared() {
        val kit = generate(Host.PASSWORD).get()
        // The share button shows only once the kit is made, so its visibility is the sign that the
        // PDF is on disk.
        Host.waitFor("the kit") { kit.findViewById<View>(R.id.buttonShareBackupKit).visibility == View.VISIBLE }
        val auth = AuthManager(Host.app, false)
        // The pair's second part is the key bytes the kit prints, derived from the password, the
        // user id and the email.
        val secretKey = Encryption(Host.app).getMainKeyMasterPassword(Host.PASSWORD, auth.getUserId(), auth.getUserEmail(), true)!!.second
        val pdf = kitFile.readBytes()
        // ISO-8859-1 maps each byte to one character, so the binary parts of the PDF cannot break
        // the decoding and text searches still line up.
        val text = String(pdf, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-"))
        for (line in listOf("Ada Lovelace", "ada.lovelace@example.org", Host.PASSWORD, Base64.encodeToString(secretKey, Base64.NO_WRAP))) {
            // Each value must appear as the operand of a PDF show-text operator, written (text)
            // Tj; the value is also the assertion message, so a failure names what is missing.
            assertTrue(line, text.contains("($line) Tj"))
        }

        kit.findViewById<View>(R.id.buttonSaveBackupKit).performClick()
        val pick = shadowOf(kit).nextStartedActivityForResult
        // Save starts a chooser whose wrapped intent asks the user for a document tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The provider is installed only now, between the request and the answer, so the picked
        // tree resolves when the result arrives.
        SettingsHost.installDocumentsProvider(folders.root)
        shadowOf(kit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(DeviceFolders.TREE))
        assertEquals("Saved in primary:Documents/vault_backup_kit.pdf", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(pdf, File(folders.root, "Documents/vault_backup_kit.pdf").readBytes())

        kit.findViewById<View>(R.id.buttonPrintBackupKit).performClick()
        // PrintSpooler records the name of each print job; exactly one job is expected.
        assertEquals(listOf("Backup Kit Printing"), PrintSpooler.jobs)

        kit.findViewById<View>(R.id.buttonShareBackupKit).performClick()
        val share = shadowOf(kit).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream Uri is read back through the content resolver and must give the same bytes as
        // the kit on disk.
        assertArrayEquals(pdf, kit.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun wrongMasterPasswordMakesNoKit() {
        val kitScreen = generate("not my password 1!")
        val kit = kitScreen.get()
        val info = kit.findViewById<TextView>(R.id.infoText)
        Host.waitFor("the refusal") { info.text.toString() == "Wrong password. Pleas try again." }
        assertFalse(kitFile.exists())
        assertEquals(View.INVISIBLE, kit.findViewById<View>(R.id.buttonShareBackupKit).visibility)

        // the app goes to the background (the storage permission long answered): the lock comes, and Back
        // leaves it in place; the closed screen is off the event bus
        kitScreen.pause().stop()
        Host.waitFor("the lock") { kit.supportFragmentManager.findFragmentByTag("passcode_fragment") != null }
        kitScreen.restart().resume()
        kit.onBackPressed()
        assertNotNull(kit.supportFragmentManager.findFragmentByTag("passcode_fragment"))
        kitScreen.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(kit))
    }
}
