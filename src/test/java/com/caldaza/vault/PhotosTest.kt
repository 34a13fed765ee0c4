/*
 * Drives the vault app through Robolectric, from a fresh start in each test, against the fake
 * device gallery that `PhotosHost` installs. `setUp` keeps the original bytes of the two camera
 * photos and the video, so later checks can compare decrypted, shared or exported bytes with them.
 * Most tests go through the host's user steps (create album, open it, import the camera folder,
 * select cells), then trigger a menu action. They use `Host.waitFor` to wait for background work,
 * then check the vault's photo rows, the files in the album folder and the paths the device
 * gallery still lists.
 */
package com.caldaza.vault

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.fragments.AlbumsFragment
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.io.File

/** The photos of an album. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {

    /**
     * Holds the files in the order `installGallery` returns them (IMG_0001, IMG_0002, VID_0003),
     * so `originals[0]` and `originals[1]` are the small and the large photo.
     */
    private lateinit var originals: List<File>
    /**
     * Read right after installing, before any import can delete the files, so these bytes stay the
     * reference even when `deleteOriginals` removes the originals.
     */
    private lateinit var originalBytes: List<ByteArray>

    @Before
    fun setUp() {
        Host.prepare()
        // Installed for each test, so every test starts with the same three files in DCIM/Camera
        // and three gallery rows.
        originals = PhotosHost.installGallery()
        originalBytes = originals.map { it.readBytes() }
    }

    /**
     * Looks the name up by `nameWithoutExtension`; a name not among the originals gives index -1,
     * and the list access then throws.
     */
    private fun original(name: String) = originalBytes[originals.indexOfFirst { it.nameWithoutExtension == name }]

    /**
     * The toolbar shows the album name normally and the selection count in select mode, so tests
     * compare it with strings such as "Trips" or "3".
     */
    private fun title(album: Album) = album.findViewById<TextView>(R.id.toolbarTV).text.toString()

    @Test
    fun importFromTheDeviceGallery() {
        // True answers yes to the delete question, so the gallery should end up empty.
        val opened = PhotosHost.albumWithPhotos(deleteOriginals = true)

        val rows = PhotosHost.photoRows()
        // Sorted, so the check does not depend on the order in which the rows were written.
        assertEquals(listOf("IMG_0001", "IMG_0002", "VID_0003"), rows.map { it.name }.sorted())
        // Polled rather than read once, because the album's `image_count` may be updated after the
        // photo rows exist.
        Host.waitFor("the album count") { PhotosHost.imageCount(opened.entity.id!!) == 3 }
        val folder = File(opened.entity.mAlbumPath)
        for (row in rows) {
            val stored = File(folder, "${row.name}.${row.ext}")
            assertTrue(File(folder, "${row.name}.${row.ext}.thumb").length() > 0)
            // encrypted on disk; the original comes back with the app's key and the row's IV
            val encrypted = if (row.compressed) File("$stored.full") else stored
            // Differing bytes show the vault file is not a plain copy of the original.
            assertFalse(original(row.name).contentEquals(encrypted.readBytes()))
            assertArrayEquals(original(row.name), PhotosHost.decrypt(encrypted, if (row.compressed) row.firstFrame!! else row.asset!!))
        }
        // The 1200x1000 photo is the one over 1 MiB, so it is the only photo expected to be
        // compressed.
        assertTrue(rows.single { it.name == "IMG_0002" }.compressed)
        // The video also gets a file with the .ff suffix beside its stored file.
        assertTrue(File(folder, "VID_0003.mp4.ff").exists())
        // the originals were deleted as asked
        originals.forEach { assertFalse(it.exists()) }
        // The gallery's delete removes both the rows and the files, so an empty list means every
        // original went through it.
        assertEquals(emptyList<String>(), PhotosHost.gallery.paths())
    }

    @Test
    fun importKeepsTheOriginalsOfWhatItCouldNotTake() {
        // a GIF the vault does not take, and room for the small files only
        val gif = File(originals[0].parentFile, "ANIM_0004.gif")
        gif.writeBytes(android.util.Base64.decode("R0lGODlhAQABAIAAAP///wAAACwAAAAAAQABAAACAkQBADs=", 0))
        // Registered in the gallery so the camera folder lists four items in the picker.
        PhotosHost.gallery.add(gif, "image/gif")
        // 20 free and 20 available blocks out of 100: by the assertions below, IMG_0001 and the
        // video fit but IMG_0002 does not.
        ShadowStatFs.registerStats(PhotosHost.storage, 100, 20, 20)
        val gallery = Host.startWithPassword().get()
        val entity = PhotosHost.createAlbum(gallery, "Trips")
        val album = PhotosHost.openAlbum(gallery, "Trips").get()
        // Four items because the GIF is listed alongside the three originals.
        PhotosHost.importCameraFolder(album, deleteOriginals = true, items = 4)

        assertEquals(listOf("IMG_0001", "VID_0003"), PhotosHost.photoRows().map { it.name }.sorted())
        Host.waitFor("the album count") { PhotosHost.imageCount(entity.id!!) == 2 }
        // Paths come back in `_id` order: IMG_0002 was added second at install and the GIF later,
        // and the imported rows were deleted.
        assertEquals(listOf(originals[1].absolutePath, gif.absolutePath), PhotosHost.gallery.paths())
        assertTrue(originals[1].exists() && gif.exists())
    }

    @Test
    fun gridShowsDecryptedThumbnailsAndSelects() {
        val album = PhotosHost.albumWithPhotos().album
        val names = listOf("IMG_0001", "IMG_0002", "VID_0003")
        // `picture` is null while a cell shows its placeholder, so this waits until every cell has
        // its decrypted thumbnail.
        Host.waitFor("the decrypted thumbnails") { names.all { PhotosHost.picture(PhotosHost.cell(album, it)) != null } }
        // The video's 65000 ms is 65 s, which shows as one minute and five seconds.
        assertEquals("01 : 05", PhotosHost.cell(album, "VID_0003").findViewById<TextView>(R.id.videoDuration).text.toString())

        // long press on the first photo, drag to the last: all three are selected
        val cells = names.map { PhotosHost.cell(album, it) }.sortedBy { album.recyclerView.getChildAdapterPosition(it) }
        cells.first().performLongClick()
        assertEquals("1", title(album))
        // Dragging from the first cell to the last selects every cell in between as well.
        drag(album.recyclerView, cells.first(), cells.last())
        assertEquals("3", title(album))
        assertTrue(album.menu.findItem(R.id.albumShare).isVisible)
        // a tap takes one out; the back arrow leaves select mode
        cells[1].performClick()
        assertEquals("2", title(album))
        clickNavigation(album)
        assertEquals("Trips", title(album))
        assertFalse(album.menu.findItem(R.id.albumShare).isVisible)

        // a new selection of the last two; a long press on one of them unselects it, and the drag from it
        // over the first photo, which is not selected, leaves that photo unselected
        cells[2].performLongClick()
        // After the back arrow nothing is selected: the long press selects `cells[2]` (1) and the
        // drag adds `cells[1]` (2).
        drag(album.recyclerView, cells[2], cells[1])
        assertEquals("2", title(album))
        // Long-pressing the selected `cells[1]` unselects it; dragging from it over the unselected
        // `cells[0]` leaves that one out, so only `cells[2]` stays selected.
        cells[1].performLongClick()
        drag(album.recyclerView, cells[1], cells[0])
        assertEquals("1", title(album))
    }

    /**
     * Sends only MOVE and UP events, with no DOWN, so it relies on the earlier long press having
     * started select mode.
     */
    private fun drag(list: RecyclerView, from: View, to: View) {
        val now = SystemClock.uptimeMillis()
        // A child's left, right, top and bottom are in the list's coordinates, so the midpoint is
        // the cell's centre as `dispatchTouchEvent` sees it.
        fun send(action: Int, v: View) = list.dispatchTouchEvent(
            MotionEvent.obtain(now, now, action, (v.left + v.right) / 2f, (v.top + v.bottom) / 2f, 0))
        send(MotionEvent.ACTION_MOVE, from)
        send(MotionEvent.ACTION_MOVE, to)
        send(MotionEvent.ACTION_UP, to)
        Host.idle()
    }

    /**
     * The toolbar's navigation icon is taken to be its first `ImageButton` child.
     */
    private fun clickNavigation(album: Album) {
        (0 until album.toolbar.childCount).map { album.toolbar.getChildAt(it) }
            .first { it is android.widget.ImageButton }.performClick()
        Host.idle()
    }

    @Test
    fun closedScreensLeaveTheEventBus() {
        val gallery = Host.startWithPassword().get()
        PhotosHost.createAlbum(gallery, "Trips")
        val album = PhotosHost.openAlbum(gallery, "Trips")
        album.get().findViewById<View>(R.id.floatingActionButtonAlbum).performClick()
        val folders = Host.next(GalleryFolderImport::class.java)
        PhotosHost.row(folders.get().recyclerView!!, R.id.albumNameTV, "Camera").performClick()
        val picker = Host.next(AlbumImport::class.java)
        // back from the picker, the folders and the album: each screen ends and the bus lets go of it
        for (screen in listOf(picker, folders, album)) {
            assertTrue(EventBus.getDefault().isRegistered(screen.get()))
            screen.get().onBackPressed()
            assertTrue(screen.get().isFinishing)
            // The controller runs the remaining lifecycle steps by hand once the screen is
            // finishing, and only then is unregistration checked.
            screen.pause().stop().destroy()
            assertFalse(EventBus.getDefault().isRegistered(screen.get()))
        }
    }

    @Test
    fun shareSendsDecryptedCopiesAndRemovesThemAfter() {
        val album = PhotosHost.albumWithPhotos().album
        PhotosHost.select(album, "IMG_0001", "IMG_0002", "VID_0003")
        album.menu.performIdentifierAction(R.id.albumShare, 0)

        var chooser: Intent? = null
        Host.waitFor("the share chooser") {
            // `nextStartedActivity` consumes each started intent, so any intents started before
            // the chooser are skipped until the chooser comes.
            chooser = shadowOf(Host.app).nextStartedActivity
            chooser?.action == Intent.ACTION_CHOOSER
        }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        // The stream URIs are file paths; each copy is named after its photo followed by "_dcr".
        val copies = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.map { File(it.path!!) }
        assertEquals(listOf("IMG_0001", "IMG_0002", "VID_0003"), copies.map { it.name.substringBefore("_dcr") }.sorted())
        // IMG_0002, over 1 MiB, comes back whole from its .full file, not as its preview
        copies.forEach { assertArrayEquals(original(it.name.substringBefore("_dcr")), it.readBytes()) }

        // the share target is done: the decrypted copies are removed
        shadowOf(album).receiveResult(chooser, Activity.RESULT_OK, null)
        Host.waitFor("the shared copies to be removed") { copies.none { it.exists() } }

        // the viewer's share of IMG_0002 sends the whole original too
        clickNavigation(album)
        val viewer = ViewerHost.openViewer(album, album.viewAdapter.data.indexOfFirst { it.mPath.endsWith("IMG_0002.jpg") }).get()
        viewer.findViewById<View>(R.id.shareButton).performClick()
        var sheet: Intent? = null
        Host.waitFor("the viewer's share sheet") {
            // `peekNextStartedActivityForResult` does not consume the intent; the wait also needs
            // the blur view to be gone.
            viewer.blurView!!.visibility == View.GONE && shadowOf(viewer).peekNextStartedActivityForResult()?.also { sheet = it.intent } != null
        }
        val copy = sheet!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(original("IMG_0002"), File(copy.path!!).readBytes())
    }

    @Test
    fun shareFromAnAlbumWithADotInItsName() {
        val gallery = Host.startWithPassword().get()
        PhotosHost.createAlbum(gallery, "St. Louis")
        val album = PhotosHost.openAlbum(gallery, "St. Louis").get()
        // False keeps the originals in the gallery.
        PhotosHost.importCameraFolder(album, deleteOriginals = false)
        PhotosHost.select(album, "IMG_0001")
        album.menu.performIdentifierAction(R.id.albumShare, 0)
        var chooser: Intent? = null
        Host.waitFor("the share chooser") {
            chooser = shadowOf(Host.app).nextStartedActivity
            chooser?.action == Intent.ACTION_CHOOSER
        }
        val copy = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        assertArrayEquals(original("IMG_0001"), File(copy.path!!).readBytes())
    }

    @Test
    fun exportDecryptsBackToTheDevice() {
        // The originals are deleted on import, so the export must write them back at their old
        // paths.
        val album = PhotosHost.albumWithPhotos(deleteOriginals = true).album
        PhotosHost.select(album, "IMG_0001", "IMG_0002")
        album.menu.performIdentifierAction(R.id.albumExport, 0)
        assertEquals("Export items", Host.dialogTitle())
        PhotosHost.press(AlertDialog.BUTTON_POSITIVE)

        // the overlay can be dismissed once the last item is done
        PhotosHost.dismissProgress(album) { album.importing }
        assertEquals(View.GONE, album.findViewById<View>(R.id.progIndc).visibility)
        // IMG_0002, over 1 MiB, is exported whole from its .full file, not as its preview
        assertArrayEquals(original("IMG_0001"), originals[0].readBytes())
        assertArrayEquals(original("IMG_0002"), originals[1].readBytes())
        // The video was not selected, so only the two photos' paths come back into the gallery.
        assertEquals(originals.take(2).map { it.absolutePath }, PhotosHost.gallery.paths().sorted())
    }

    @Test
    fun deleteSendsTheSelectionToTheRecycleBin() {
        val opened = PhotosHost.albumWithPhotos()
        PhotosHost.select(opened.album, "IMG_0001")
        opened.album.menu.performIdentifierAction(R.id.albumDelete, 0)
        assertEquals("Delete photos", Host.dialogTitle())
        PhotosHost.press(AlertDialog.BUTTON_POSITIVE)

        // A parent of -1 marks a row as being in the recycle bin.
        Host.waitFor("the photo in the bin") { PhotosHost.photoRows().single { it.name == "IMG_0001" }.parent == -1L }
        val row = PhotosHost.photoRows().single { it.name == "IMG_0001" }
        assertEquals(opened.entity.id, row.originalParent)
        assertEquals("${opened.entity.mAlbumPath}/IMG_0001.jpg", row.originalPath)
        // The encrypted file stays in the album folder while the row is in the bin.
        assertTrue(File(row.originalPath!!).exists())
        Host.waitFor("the album count") { PhotosHost.imageCount(opened.entity.id!!) == 2 }
        // Entries with an empty `mPath` are left out of the count.
        assertEquals(2, opened.album.viewAdapter.data.count { it.mPath != "" })
    }

    @Test
    fun recycleBinListsRestoresAndDeletesForever() {
        val opened = PhotosHost.albumWithPhotos()
        PhotosHost.select(opened.album, "IMG_0001", "IMG_0002")
        opened.album.menu.performIdentifierAction(R.id.albumDelete, 0)
        PhotosHost.press(AlertDialog.BUTTON_POSITIVE)
        // Three items minus the two sent to the bin leaves one.
        Host.waitFor("the album count") { PhotosHost.imageCount(opened.entity.id!!) == 1 }
        clickNavigation(opened.album)
        assertTrue(opened.album.isFinishing)

        // settings, Recycle bin
        opened.gallery.bottomNavigationView!!.selectedItemId = R.id.settingsSection
        Host.idle()
        val settings = opened.gallery.supportFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")!!
        PhotosHost.row(settings.requireView().findViewById(R.id.settingsRV), R.id.settingName, "Recycle bin").performClick()
        val bin = Host.next(Album::class.java).get()
        assertEquals("Recycle bin", title(bin))
        for (name in listOf("IMG_0001", "IMG_0002"))
            // Items just sent to the bin both show ten days left.
            assertEquals("10 Days", PhotosHost.cell(bin, name).findViewById<TextView>(R.id.expieryDays).text.toString())

        PhotosHost.select(bin, "IMG_0001")
        bin.menu.performIdentifierAction(R.id.recycleBinRestore, 0)
        assertEquals("Restore photos", Host.dialogTitle())
        PhotosHost.press(AlertDialog.BUTTON_POSITIVE)
        // Restoring sets the parent back to the album's id, and the count rises from 1 to 2.
        Host.waitFor("the photo back in its album") { PhotosHost.photoRows().single { it.name == "IMG_0001" }.parent == opened.entity.id }
        Host.waitFor("the album count") { PhotosHost.imageCount(opened.entity.id!!) == 2 }

        PhotosHost.select(bin, "IMG_0002")
        bin.menu.performIdentifierAction(R.id.recycleBinDelete, 0)
        PhotosHost.press(AlertDialog.BUTTON_POSITIVE)
        Host.waitFor("the photo deleted forever") { PhotosHost.photoRows().none { it.name == "IMG_0002" } }
        // with its thumbnail and its full-size original
        assertEquals(emptyList<String>(), File(opened.entity.mAlbumPath).list()!!.filter { it.startsWith("IMG_0002") })
        // The count stays 2: the permanent delete does not lower it again.
        assertEquals(2, PhotosHost.imageCount(opened.entity.id!!))
    }

    @Test
    fun cameraShotIsSavedIntoAnAlbumAndExportsToTheCameraFolder() {
        val gallery = Host.startWithPassword().get()
        val entity = PhotosHost.createAlbum(gallery, "Trips")
        // Choosing the camera section asks for the permission, then starts the capture intent.
        gallery.bottomNavigationView!!.selectedItemId = R.id.cameraSection
        Host.allowPermission(gallery)
        var capture: Intent? = null
        Host.waitFor("the camera app") {
            capture = shadowOf(Host.app).nextStartedActivity
            capture?.action == MediaStore.ACTION_IMAGE_CAPTURE
        }
        // the camera app writes its shot where it was asked to, and answers OK
        val shot = ByteArrayOutputStream().also { PhotosHost.noise(120, 90, 7).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // Written through the content resolver to the `EXTRA_OUTPUT` URI, as a camera app would.
        Host.app.contentResolver.openOutputStream(capture!!.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(shot) }
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null)
        Host.idle()

        // pick the album: the shot is saved into it
        val albums = gallery.supportFragmentManager.fragments.filterIsInstance<AlbumsFragment>().single()
        PhotosHost.row(albums.recyclerView!!, R.id.albumNameTV, "Trips").performClick()
        val album = Host.next(Album::class.java).get()
        Host.waitFor("the album count") { PhotosHost.imageCount(entity.id!!) == 1 }
        val row = PhotosHost.photoRows().single()
        // The small shot is not compressed, so the stored file itself decrypts with `asset_iv`.
        assertArrayEquals(shot, PhotosHost.decrypt(File(entity.mAlbumPath, "${row.name}.jpg"), row.asset!!))

        // exported, the shot goes to the camera folder
        PhotosHost.select(album, row.name)
        album.menu.performIdentifierAction(R.id.albumExport, 0)
        PhotosHost.press(AlertDialog.BUTTON_POSITIVE)
        PhotosHost.dismissProgress(album) { album.importing }
        // Exported under the row's name into DCIM/Camera.
        val exported = File(PhotosHost.storage, "DCIM/Camera/${row.name}.jpg")
        assertArrayEquals(shot, exported.readBytes())
        // `single` throws unless exactly one gallery path matches the exported file.
        assertNotNull(PhotosHost.gallery.paths().single { it == exported.absolutePath })

        // a second shot with no room left on the device: not saved, and the album opens all the same
        ShadowStatFs.registerStats(PhotosHost.storage, 100, 0, 0)
        gallery.bottomNavigationView!!.selectedItemId = R.id.cameraSection
        Host.waitFor("the camera app again") {
            capture = shadowOf(Host.app).nextStartedActivity
            capture?.action == MediaStore.ACTION_IMAGE_CAPTURE
        }
        Host.app.contentResolver.openOutputStream(capture!!.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(shot) }
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null)
        Host.idle()
        PhotosHost.row(gallery.supportFragmentManager.fragments.filterIsInstance<AlbumsFragment>().single().recyclerView!!, R.id.albumNameTV, "Trips").performClick()
        // The album still opens; its controller is not needed further.
        Host.next(Album::class.java)
        // Only the first shot's row exists.
        assertEquals(listOf(row.name), PhotosHost.photoRows().map { it.name })
    }
}
