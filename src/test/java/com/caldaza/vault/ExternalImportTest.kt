/*
 * Plays another app sharing photos and videos into ExternalImport, under Robolectric with native
 * graphics. SenderProvider plays the sending app: setUp clears its static maps and registers it,
 * and its Uris serve files on external storage with their MIME type and, for videos, a duration
 * read through ShadowMediaMetadataRetriever. send() resolves the share as the system would and
 * starts ExternalImport. The tests then pass the passcode fragment with unlock(), choose an album
 * with pick(), and imported() waits on the photo DAO's LiveData for the stored rows before closing
 * the screen. decrypt() reads a stored file back with the row's IV so it can be compared with what
 * was sent.
 */
package com.caldaza.vault

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.utils.Encryption
import com.google.android.material.textfield.TextInputLayout
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Another app shares photos or videos with the vault (ExternalImport). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExternalImportTest {

    @Before
    fun setUp() {
        Host.prepare()
        // SenderProvider keeps its files in static maps, so these are emptied before each test,
        // and ids start at 1 again.
        SenderProvider.clear()
        // Registers the provider under its authority, so the test's content Uris resolve to it.
        Robolectric.setupContentProvider(SenderProvider::class.java, SenderProvider.AUTHORITY)
    }

    @Test
    fun sendOnePhotoIntoANewAlbum() {
        // An account with a password is set up and put in the background; without one only the
        // notice shows, as the last test checks.
        Host.startWithPassword().pause().stop()
        Host.processStart()
        val photo = SenderProvider.photo("IMG_1.jpg", 64, 48)
        val controller = send(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))
        val ei = controller.get()

        unlock(ei)
        // the user leaves and comes back: the key is dropped and the passcode screen is over the albums again
        controller.pause().stop()
        // Stopping the screen with the app in the background drops the key held in App.constant.
        Host.waitFor("the key to be dropped") { App.constant == null }
        controller.restart().resume()
        // On return, the passcode screen is over the album list again.
        assertTrue(passcode(ei).isVisible)
        unlock(ei)
        ei.findViewById<View>(R.id.floatingActionButtonExternal).performClick()
        // The FAB asks for storage before the new-album dialog shows.
        allowStorage(ei)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.albumNameTV)!!.editText!!.setText("Shared")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val album = pick(ei, "Shared")

        val stored = imported(ei, album, 1).single()
        val original = SenderProvider.file(photo)
        // The stored file differs from the sent one, so it is not a plain copy.
        assertFalse(original.readBytes().contentEquals(File(pathOf(album, stored)).readBytes()))
        val decrypted = decrypt(album, stored)
        val bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.size)
        // Decrypting gives back a JPEG of the sent size, 64 by 48.
        assertEquals(64, bitmap.width)
        assertEquals(48, bitmap.height)

        // the screen closes; with the app in the background the key leaves memory (the FAB's permission
        // request set the "External Intent" marker that keeps it)
        controller.pause().stop().destroy()
        Host.waitFor("the key to be dropped") { App.constant == null }
        // The destroyed screen must be off the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(ei))
    }

    @Test
    fun sendSeveralIntoAnAlbumOfTheVault() {
        val gallery = Host.startWithPassword()
        // The album Trips is made inside the vault first, through the albums FAB and its dialog.
        gallery.get().findViewById<View>(R.id.floatingActionButtonAlbums).performClick()
        allowStorage(gallery.get())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.albumNameTV)!!.editText!!.setText("Trips")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        // With the gallery stopped, the share arrives as if from another app.
        gallery.pause().stop()

        val photo = SenderProvider.photo("IMG_2.jpg", 40, 30)
        val video = SenderProvider.video("VID_3.mp4", 5000)
        // Only the GIF header text, not a decodable image.
        val gif = SenderProvider.add("anim.gif", "GIF89a".toByteArray(), "image/gif")
        val ei = send(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, video, gif))).get()

        // a wrong password keeps the albums hidden
        Host.typePassword(passcode(ei), "not the password")
        // The refusal shows as the error on the password field.
        Host.waitFor("the wrong password to be refused") { passcode(ei).password!!.error == "Incorrect password" }
        assertTrue(passcode(ei).isAdded)
        // While the screen is locked, the list holds no albums.
        assertEquals(0, ei.findViewById<RecyclerView>(R.id.eiRecyclerView).adapter!!.itemCount)

        unlock(ei)
        val album = pick(ei, "Trips")
        // the gif is not a supported format: the two others are stored
        val stored = imported(ei, album, 2).associateBy { it.ext }
        // The photo's ext is jpeg, not the jpg of the sent name, and the GIF has no row.
        assertEquals(setOf("jpeg", "mp4"), stored.keys)
        // The provider's duration of 5000 ms is 5 seconds, shown as 00 : 05.
        assertEquals("00 : 05", stored["mp4"]!!.videoDuration)
        val clip = File(pathOf(album, stored["mp4"]!!))
        assertFalse(SenderProvider.file(video).readBytes().contentEquals(clip.readBytes()))
        // The video decrypts to exactly the sent bytes.
        assertArrayEquals(SenderProvider.file(video).readBytes(), decrypt(album, stored["mp4"]!!))
        val decrypted = decrypt(album, stored["jpeg"]!!)
        assertEquals(40, BitmapFactory.decodeByteArray(decrypted, 0, decrypted.size).width)
        // the album counts the two files stored
        Host.waitFor("the album's count") { query("SELECT image_count FROM album_table WHERE album_path = ?", album) == 2L }
    }

    @Test
    fun withNoAccountSetUpOnlyTheNoticeShows() {
        val photo = SenderProvider.photo("IMG_4.jpg", 16, 16)
        val controller = send(Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))
        val ei = controller.get()

        assertEquals(View.VISIBLE, ei.findViewById<View>(R.id.accNotSetUp).visibility)
        // The album list stays hidden behind the notice, and no passcode screen is added.
        assertEquals(View.GONE, ei.findViewById<View>(R.id.eiRecyclerView).visibility)
        assertNull(ei.supportFragmentManager.findFragmentByTag("passcode_fragment_ei"))
        // leaving and coming back still shows only the notice
        controller.pause().stop().restart().resume()
        assertNull(ei.supportFragmentManager.findFragmentByTag("passcode_fragment_ei"))
    }

    // ---- host side: the sending app and the user's steps in ExternalImport ----

    /** Resolves the share intent as the system's chooser does and starts the activity it names. */
    private fun send(intent: Intent): ActivityController<ExternalImport> {
        // Only this app's activities count, so any other handlers of the intent are ignored.
        val targets = Host.app.packageManager.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName == Host.app.packageName }
        // The intent must resolve to ExternalImport and to nothing else in this app.
        assertEquals(ExternalImport::class.java.name, targets.single().activityInfo.name)
        // The intent is made explicit, as a chooser would, so buildActivity starts that class with
        // the share's action, type and extras.
        intent.setClassName(Host.app.packageName, targets.single().activityInfo.name)
        // setup() runs create, start and resume; idling then lets the posted work run.
        return Robolectric.buildActivity(ExternalImport::class.java, intent).setup().also { Host.idle() }
    }

    /**
     * The cast throws if the passcode fragment is not there.
     */
    private fun passcode(ei: ExternalImport) =
        ei.supportFragmentManager.findFragmentByTag("passcode_fragment_ei") as PasswordFragment

    /** Types the master password in the passcode screen and waits for the album list. */
    private fun unlock(ei: ExternalImport) {
        val fragment = passcode(ei)
        Host.typePassword(fragment, Host.PASSWORD)
        // Both must hold: the passcode fragment is removed, and the prompt to pick an album has
        // shown.
        Host.waitFor("the album list") {
            !fragment.isAdded && ShadowToast.getTextOfLatestToast() == "Select the album to import pictures."
        }
    }

    /** Answers the storage permission request as the user allowing it. */
    private fun allowStorage(activity: Activity) {
        // The last request must ask only for write access to storage.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        Host.allowPermission(activity)
    }

    /** Taps the album named [name] in the list; returns its folder. */
    private fun pick(ei: ExternalImport, name: String): String {
        val list = ei.findViewById<RecyclerView>(R.id.eiRecyclerView)
        var row: View? = null
        // The children are scanned anew on each pass, since rows are bound later; the row is taken
        // only once the adapter has no pending updates and no layout is requested, so its view is
        // in place when clicked.
        Host.waitFor("album $name in the list") {
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.albumNameTV)?.text == name }
            row != null && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested
        }
        row!!.performClick()
        // The album's folder, named after the album under the hidden .caldazaVault folder.
        return "${Environment.getExternalStorageDirectory()}/.caldazaVault/$name"
    }

    /**
     * Returns the first column of the first row as a Long; use closes the cursor.
     */
    private fun query(sql: String, vararg args: String): Long =
        VaultDataBase.getInstance(Host.app).openHelper.readableDatabase.query(sql, args).use { it.moveToFirst(); it.getLong(0) }

    /** Waits for [count] files of the album to be stored, then taps "Tap to continue" and the screen closes. */
    private fun imported(ei: ExternalImport, albumPath: String, count: Int): List<PhotoEntity> {
        // The album's id, looked up by its folder path.
        val id = query("SELECT id FROM album_table WHERE album_path = ?", albumPath)
        var photos: List<PhotoEntity> = emptyList()
        // Rows named .~ad are ad places rather than files, so they are left out of the count.
        VaultDataBase.getInstance(Host.app).photoDao().getAlbumPhotos(id).observeForever { all -> photos = all.filter { it.photoName != ".~ad" } }
        Host.waitFor("$count files imported") { photos.size == count }
        // The progress view is the Tap to continue target; tapping it finishes the screen.
        ei.findViewById<View>(R.id.progIndc).performClick()
        Host.idle()
        assertTrue(ei.isFinishing)
        return photos
    }

    /**
     * Stored files are named name.ext in the album folder; photo a with ext jpg in /x/Trips is at
     * /x/Trips/a.jpg.
     */
    private fun pathOf(albumPath: String, photo: PhotoEntity) = "$albumPath/${photo.photoName}.${photo.ext}"

    /** Decrypts a stored file with the session key, as the app's viewer does. */
    private fun decrypt(albumPath: String, photo: PhotoEntity): ByteArray =
        Encryption(Host.app).decryptImage(File(pathOf(albumPath, photo)), photo.assetIV!!)
}

/** The sending app's part: a gallery provider serving files made by the test, with their type and path. */
class SenderProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "org.example.gallery.media"
        /**
         * Maps an id to its file and MIME type; an id is the map size plus one, so the first add
         * after clear gets 1 and the third gets 3.
         */
        private val files = HashMap<String, Pair<File, String>>()
        /**
         * Maps an id to its duration in milliseconds, as text; only videos have one.
         */
        private val durations = HashMap<String, String>()

        fun add(name: String, bytes: ByteArray, type: String): Uri {
            val file = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/$name")
            file.parentFile!!.mkdirs()
            file.writeBytes(bytes)
            val id = (files.size + 1).toString()
            files[id] = file to type
            // The id is the last path segment, which every lookup uses.
            return Uri.parse("content://$AUTHORITY/external/media/$id")
        }

        /** A real JPEG of the given size. */
        fun photo(name: String, width: Int, height: Int): Uri {
            // A solid colour fill; its JPEG at quality 95 decodes back to the given width and
            // height.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
            val out = java.io.ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
            return add(name, out.toByteArray(), "image/jpeg")
        }

        /** A video, with what the device's media framework reads from it (first frame, duration). */
        fun video(name: String, durationMs: Int): Uri {
            // 4096 bytes in a fixed pattern, byte i being i times 7 cut to a byte (index 40 gives
            // 280, stored as 24); this is not a real MP4, so the frame and the duration come from
            // the shadow.
            val uri = add(name, ByteArray(4096) { (it * 7).toByte() }, "video/mp4")
            // A 320 by 240 frame at time 0, keyed by the file's path.
            ShadowMediaMetadataRetriever.addFrame(file(uri).path, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
            durations[uri.lastPathSegment!!] = durationMs.toString()
            return uri
        }

        /**
         * Static state outlives a test, so setUp calls this.
         */
        fun clear() { files.clear(); durations.clear() }

        /**
         * Throws for a Uri whose id was never added.
         */
        fun file(uri: Uri): File = files[uri.lastPathSegment]!!.first
    }

    override fun onCreate() = true
    /**
     * Null for an unknown id.
     */
    override fun getType(uri: Uri) = files[uri.lastPathSegment]?.second
    /**
     * The file is opened read-only, whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY).also { pfd ->
            durations[uri.lastPathSegment]?.let {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(pfd.fileDescriptor), MediaMetadataRetriever.METADATA_KEY_DURATION, it)
            }
        }
    /**
     * Ignores projection, selection and order: returns one row with the file's path in the _data
     * column.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }
    /**
     * The provider takes no writes: insert gives null, and update and delete report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
