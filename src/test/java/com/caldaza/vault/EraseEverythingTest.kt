/*
 * Runs Erase everything from the settings list and checks what it removes. erase() starts an
 * unlocked gallery, adds the hidden album Trips with one file in it, waits for the album's row,
 * then opens the entry and gives a master password. With the right password a Delete Everything
 * dialog asks first; confirming it closes the gallery once the album folder is gone, and
 * afterwards the vault folder is made again and the row leaves the table. With a wrong password a
 * refusal dialog shows, and the folder, the file and the row all remain.
 */
package com.caldaza.vault

import android.os.Environment
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.repositories.AlbumRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Erase everything from the settings list. */
@RunWith(RobolectricTestRunner::class)
class EraseEverythingTest {

    @Before
    fun setUp() = Host.prepare()

    private val vault get() = File(Environment.getExternalStorageDirectory(), ".caldazaVault")

    /**
     * Paths of the albums that are not ads, read straight from album_table.
     */
    private fun albums(): List<String> =
        VaultDataBase.getInstance(Host.app).openHelper.readableDatabase.query("SELECT album_path FROM album_table WHERE is_ad = 0").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /** A vault holding an album "Trips" with a file in it; erase everything asked with [password]. */
    private fun erase(password: String): ActivityController<GalleryFolder> {
        val gallery = Host.startWithPassword()
        AlbumRepository(Host.app).apply { createBaseDirectory(); addNewHiddenAlbum("Trips", 1) }
        File(vault, "Trips/photo").writeText("encrypted bytes")
        // The album row appears only after a wait, so the test holds here before opening settings.
        Host.waitFor("the album") { albums().any { it.endsWith("/Trips") } }

        SettingsHost.clickRow(SettingsHost.openSettings(gallery.get()), "Erase everything")
        SettingsHost.enterMasterPassword(password)
        return gallery
    }

    @Test
    fun eraseEverythingEmptiesTheVaultAndClosesTheApp() {
        val gallery = erase(Host.PASSWORD)
        Host.waitFor("the confirmation") { Host.dialogTitle() == "Delete Everything" }
        SettingsHost.pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE)

        Host.waitFor("the app to close") { gallery.get().isFinishing }
        assertFalse("the album folder is deleted before the app closes", File(vault, "Trips").exists())
        // The vault folder exists again but holds no Trips.
        Host.waitFor("the vault folder made anew") { vault.isDirectory && !File(vault, "Trips").exists() }
        Host.waitFor("the tables cleared") { albums().none { it.endsWith("/Trips") } }
    }

    @Test
    fun wrongMasterPasswordErasesNothing() {
        val gallery = erase("not my password 1!")
        Host.waitFor("the refusal") { Host.dialogTitle() == "Wrong Master Password" }
        assertFalse(gallery.get().isFinishing)
        assertTrue(File(vault, "Trips/photo").exists())
        assertEquals(1, albums().count { it.endsWith("/Trips") })
    }
}
