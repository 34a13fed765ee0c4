/*
 * Drives GalleryFolder's albums list under Robolectric the way a user would, with taps, typed
 * names, dialogs and hand-built touch streams for drag and swipe. Each test then checks both the
 * rows on screen and what the device holds: the album folders under the vault directory and the
 * Room rows, which are read through offMain on a worker thread. The gesture helpers build on each
 * other: settle, then swipeOpen or dragDown, then tapButton and edit. They share downTime, so
 * every MOVE and UP belongs to the last DOWN, and each event is followed by a drawn frame.
 */
package com.caldaza.vault

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.fragments.AlbumsFragment
import com.caldaza.vault.fragments.EditAlbumFragment
import com.caldaza.vault.repositories.PhotoRepository
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import hosts.StandInServers
import org.greenrobot.eventbus.EventBus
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/** The albums list (create, search, reorder, delete, rename, thumbnail, lock, open). */
@RunWith(RobolectricTestRunner::class)
class AlbumsTest {

    /**
     * Each test is a new install in a new process (Host.prepare), whose user signs in for the first time: the
     * stand-in servers start afresh, with no users.
     */
    @Before
    fun setUp() {
        StandInServers.stop()
        Host.prepare()
    }

    // ---- the user's steps ----

    /** Signed in with the password set; the trial sheet a new user sees first is closed. */
    private fun start(): GalleryFolder {
        val gallery = Host.startWithPassword().get()
        // Waits for the sheet's description to be visible, not just for a dialog to exist. sheet()
        // gives null while the latest dialog is of another kind, so the safe calls keep the wait
        // going instead of throwing.
        Host.waitFor("the trial sheet") { sheet()?.findViewById<View>(R.id.trailDialogDesc)?.visibility == View.VISIBLE }
        sheet()!!.findViewById<Button>(R.id.continueButton)!!.performClick()
        return gallery
    }

    /** A later start: the launcher, the master password, the albums list. */
    private fun restart(): GalleryFolder {
        Host.launch()
        // The gallery is the next activity the launcher started; Host.next takes it from the
        // started-activity queue.
        val gallery = Host.next(GalleryFolder::class.java).get()
        Host.typePassword(Host.passwordFragment(gallery), Host.PASSWORD)
        // The wait also needs a non-empty list, so restart only suits tests that have made at
        // least one album.
        Host.waitFor("the albums list") { fragmentOf(gallery)?.isVisible == true && rows(gallery).isNotEmpty() }
        return gallery
    }

    /**
     * findFragmentByTag gives null until the fragment is added, and the nullable cast keeps that
     * null so waits can poll on it.
     */
    private fun fragmentOf(gallery: GalleryFolder) =
        gallery.supportFragmentManager.findFragmentByTag("ALBUM_FRAGMENT") as AlbumsFragment?

    private fun list(gallery: GalleryFolder): RecyclerView = fragmentOf(gallery)!!.requireView().findViewById(R.id.albumList)

    /** The album names the list shows, top to bottom. */
    private fun rows(gallery: GalleryFolder): List<String> {
        // Reads only the rows currently laid out as children of the RecyclerView, not every item
        // in the adapter.
        val list = list(gallery)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.albumNameTV).text.toString() }
    }

    /**
     * first throws NoSuchElementException when no laid-out row shows that exact name.
     */
    private fun row(gallery: GalleryFolder, name: String): View {
        val list = list(gallery)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.albumNameTV).text.toString() == name }
    }

    /**
     * The safe cast turns both no dialog and a non-sheet dialog into null.
     */
    private fun sheet(): BottomSheetDialog? = ShadowDialog.getLatestDialog() as? BottomSheetDialog

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps the add button; the first time the app asks for storage and the user allows it. */
    private fun openNewAlbumDialog(gallery: GalleryFolder): AlertDialog {
        fragmentOf(gallery)!!.requireView().findViewById<View>(R.id.floatingActionButtonAlbums).performClick()
        // lastRequestedPermission stays set after an earlier request, so the grant below runs only
        // while the permission is still ungranted; from the second album on, this branch is
        // skipped.
        val request = shadowOf(gallery).lastRequestedPermission
        if (request != null && Host.app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in request.requestedPermissions)
            // The shadow app is granted first, so checkSelfPermission calls made after the result
            // is delivered see the permission as granted.
            shadowOf(Host.app).grantPermissions(*request.requestedPermissions)
            // One PERMISSION_GRANTED entry is passed for each requested permission.
            gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            // Taking this intent off the queue keeps it from being seen by later
            // nextStartedActivity checks, such as the one asserting the edit button opens nothing.
            shadowOf(gallery).nextStartedActivity // the system's permission screen
        }
        // Runs the pending main-looper work so the dialog is shown before it is fetched. The cast
        // fails if the latest dialog is not an AlertDialog.
        Host.idle()
        return latestDialog() as AlertDialog
    }

    /**
     * Inside the dialog this id is a TextInputLayout, while in the list rows the same id is a
     * TextView.
     */
    private fun nameField(dialog: Dialog) = dialog.findViewById<TextInputLayout>(R.id.albumNameTV)!!

    private fun createAlbum(gallery: GalleryFolder, name: String) {
        val dialog = openNewAlbumDialog(gallery)
        nameField(dialog).editText!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Returns only once the new row is shown, so the next step sees the updated list.
        Host.waitFor("album $name in the list") { name in rows(gallery) }
    }

    /**
     * Set on each ACTION_DOWN and reused for the MOVE and UP events that follow, because the
     * events of one gesture share one down time.
     */
    private var downTime = 0L

    /** The next frame of the list on the screen: Robolectric lays views out but draws nothing by itself. */
    private fun frame(list: RecyclerView) {
        Host.idle()
        // A RecyclerView runs its item decorations' onDraw only while drawing, so anything that
        // moves a dragged or swiped row acts only when a frame is drawn here. createBitmap throws
        // if the list has no width or height yet.
        list.draw(Canvas(Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)))
    }

    private fun touch(list: RecyclerView, action: Int, x: Float, y: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        // The last argument is metaState 0, so no modifier keys are held. The event is recycled
        // right after dispatch.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        list.dispatchTouchEvent(event)
        event.recycle()
        frame(list)
    }

    /** Waits until the list has kept the same data a while: the database's late changes have reached it. */
    private fun settle(gallery: GalleryFolder) {
        var shown: Any? = null
        var frames = 0
        Host.waitFor("the list to settle") {
            // viewAdapter!! throws if the fragment has no adapter yet.
            val now = fragmentOf(gallery)!!.viewAdapter!!.data
            // The data is compared by identity, so any new list object resets the count even if
            // its contents are equal. The first check only records the list; the wait ends on the
            // 27th check in a row that sees the same object.
            if (now === shown) frames++ else { shown = now; frames = 0 }
            frames > 25
        }
    }

    /** Long-presses the row [name] and drags it down by one row. */
    private fun dragDown(gallery: GalleryFolder, name: String) {
        // Settling first keeps row positions from shifting under the gesture when a late database
        // update rebinds the list.
        settle(gallery)
        val list = list(gallery)
        val row = row(gallery, name)
        val x = row.width / 2f
        // row.top and row.bottom are relative to the list, which is the coordinate space
        // dispatchTouchEvent expects.
        val y = (row.top + row.bottom) / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        repeat(40) { frame(list) } // held for the long press
        // The moves go 0.4, 0.8 and 1.2 row heights down. With 100-pixel rows, they land at +40,
        // +80 and +120, and the UP below also lands at +120, past the middle of the next row.
        for (step in 1..3) touch(list, MotionEvent.ACTION_MOVE, x, y + row.height * 0.4f * step)
        touch(list, MotionEvent.ACTION_UP, x, y + row.height * 1.2f)
        repeat(25) { frame(list) } // the row settles
    }

    /** Swipes the row [name] to the left, so that its edit and delete buttons show. */
    private fun swipeOpen(gallery: GalleryFolder, name: String): View {
        settle(gallery)
        val list = list(gallery)
        val row = row(gallery, name)
        val y = (row.top + row.bottom) / 2f
        // The swipe starts at 90% of the width and makes six moves of a twelfth each, half the
        // width in all. With a 1200-pixel row it goes from 1080 to 480.
        var x = row.width * 0.9f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        repeat(6) { x -= row.width / 12f; touch(list, MotionEvent.ACTION_MOVE, x, y) }
        touch(list, MotionEvent.ACTION_UP, x, y)
        repeat(25) { frame(list) } // the row settles on its buttons
        // A negative translation after settling means the row stayed shifted left instead of
        // snapping back.
        assertTrue(row.translationX < 0)
        return row
    }

    /** Taps button [which] (1 edit, 2 delete) behind an open row. */
    private fun tapButton(gallery: GalleryFolder, row: View, which: Int) {
        val list = list(gallery)
        // The row's leftward shift is taken as the button width.
        val buttonWidth = -row.translationX
        // row.right is the layout position, which translationX does not change. With right 1080
        // and a shift of 300, the edit tap (which 1) lands at 630 and the delete tap (which 2)
        // lands at 930.
        val x = row.right - (2 - which) * buttonWidth - buttonWidth / 2
        val y = (row.top + row.bottom) / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, y)
        touch(list, MotionEvent.ACTION_UP, x, y)
    }

    private fun editScreen(gallery: GalleryFolder): EditAlbumFragment {
        // The wait is for isResumed rather than just added, so requireView has a view to return.
        Host.waitFor("the edit screen") { gallery.supportFragmentManager.findFragmentByTag("EDIT_ALBUM_FRAGMENT")?.isResumed == true }
        return gallery.supportFragmentManager.findFragmentByTag("EDIT_ALBUM_FRAGMENT") as EditAlbumFragment
    }

    private fun edit(gallery: GalleryFolder, name: String): View {
        tapButton(gallery, swipeOpen(gallery, name), 1)
        return editScreen(gallery).requireView()
    }

    private fun save(gallery: GalleryFolder, screen: View) {
        screen.findViewById<Button>(R.id.saveButton).performClick()
        // The edit screen counts as closed only once its fragment is removed from the manager.
        Host.waitFor("the edit screen to close") { gallery.supportFragmentManager.findFragmentByTag("EDIT_ALBUM_FRAGMENT") == null }
    }

    // ---- host side: what the device holds ----

    private fun vault() = File(Environment.getExternalStorageDirectory(), ".caldazaVault")

    /** Room refuses the main thread: the tests read the database from another one. */
    private fun <T> offMain(read: (VaultDataBase) -> T): T {
        var result: Result<T>? = null
        // runCatching holds the worker's exception, and join makes the call synchronous.
        // getOrThrow then rethrows on the test thread, so a failed query fails the test.
        Thread { result = runCatching { read(VaultDataBase.getInstance(Host.app)) } }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    /** The stored row of album [name]. */
    private fun stored(name: String): AlbumEntity? = offMain { db ->
        db.query("SELECT id FROM album_table WHERE album_path LIKE ?", arrayOf("%/$name"))
            .use { if (it.moveToFirst()) db.albumDao().getAlbumById(it.getLong(0)) else null }
    }

    /** A photo taken on the device, put into album [name] the way the app imports photos. */
    private fun addPhoto(name: String, photo: String) {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "$photo.jpg")
        file.parentFile!!.mkdirs()
        // A blank 64×48 bitmap saved as a JPEG at quality 90 is enough for the import to work on.
        FileOutputStream(file).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The completion callback is empty; the test polls the database instead. stored(name)!!
        // fails if the album row is not in the database yet.
        PhotoRepository(Host.app).importPhotos(arrayListOf(PhotoModel(file.path)), stored(name)!!, {})
        Host.waitFor("the photo $photo stored") { photos(stored(name)!!.id!!) > 0 }
    }

    /**
     * The count leaves out rows whose photo_name is '.~ad'.
     */
    private fun photos(albumId: Long): Int = offMain { db ->
        db.query("SELECT count(*) FROM photo_table WHERE parent_album_id = ? AND photo_name <> '.~ad'", arrayOf(albumId))
            .use { it.moveToFirst(); it.getInt(0) }
    }

    /**
     * The moveToFirst result is not checked, so a photo with no row makes getBlob throw.
     */
    private fun thumbnailIv(photo: String): ByteArray = offMain { db ->
        db.query("SELECT thumn_iv FROM photo_table WHERE photo_name = ?", arrayOf(photo)).use { it.moveToFirst(); it.getBlob(0) }
    }

    // ---- create ----

    @Test
    fun createAlbum() {
        val gallery = start()
        createAlbum(gallery, "Holidays")
        // The album is a real directory named after it inside the vault folder on external
        // storage.
        assertTrue(File(vault(), "Holidays").isDirectory)
        assertEquals(listOf("Holidays"), rows(gallery))
    }

    @Test
    fun emptyOrTakenAlbumNameIsRefused() {
        val gallery = start()
        createAlbum(gallery, "Holidays")

        var dialog = openNewAlbumDialog(gallery)
        // The first dialog is confirmed with an empty name and must leave the list unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(listOf("Holidays"), rows(gallery))

        dialog = openNewAlbumDialog(gallery)
        nameField(dialog).editText!!.setText("Holidays")
        // The error shows as soon as the taken name is typed, before OK is pressed.
        assertEquals("Album name already exists", nameField(dialog).error)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Holidays"), rows(gallery))
        // No second folder was made for the refused name.
        assertEquals(listOf("Holidays"), vault().list()!!.toList())
    }

    @Test
    fun anEndedGalleryAndItsAlbumsListLeaveTheEventBus() {
        val controller = Host.startWithPassword()
        val gallery = controller.get()
        val albums = fragmentOf(gallery)!!
        assertTrue(EventBus.getDefault().isRegistered(gallery) && EventBus.getDefault().isRegistered(albums))
        // the system ends the gallery (as when the screen turns): the bus lets go of it and of its albums list
        controller.pause().stop().destroy()
        assertFalse(EventBus.getDefault().isRegistered(gallery))
        assertFalse(EventBus.getDefault().isRegistered(albums))
    }

    // ---- search ----

    @Test
    fun searchFiltersAlbumsByName() {
        val gallery = start()
        listOf("Holidays", "Home", "Work").forEach { createAlbum(gallery, it) }

        val search = fragmentOf(gallery)!!.menu!!.findItem(R.id.app_bar_search)
        search.expandActionView()
        val view = search.actionView as SearchView
        // "HOL" matches "Holidays", so the filter ignores case.
        view.setQuery("HOL", false)
        Host.waitFor("the filtered list") { rows(gallery) == listOf("Holidays") }
        // a shorter query finds again what the longer one hid
        view.setQuery("ho", false)
        // "ho" matches both "Holidays" and "Home" but not "Work".
        Host.waitFor("the wider list") { rows(gallery) == listOf("Holidays", "Home") }

        // adding an album closes the search: every album shows again
        createAlbum(gallery, "Zoo")
        // Creating an album collapsed the search item.
        assertFalse(search.isActionViewExpanded)
        Host.waitFor("every album") { rows(gallery) == listOf("Holidays", "Home", "Work", "Zoo") }
    }

    // ---- reorder ----

    @Test
    fun dragReordersAlbumsAndTheOrderStaysAfterARestart() {
        val gallery = start()
        listOf("A", "B", "C").forEach { createAlbum(gallery, it) }

        dragDown(gallery, "A")
        Host.waitFor("the new order") { rows(gallery) == listOf("B", "A", "C") }
        // Waits until the stored order numbers agree with the new order, so the restart below
        // reads the saved order.
        Host.waitFor("the order saved") { stored("A")!!.mOrderNo > stored("B")!!.mOrderNo }

        // restart gives a new gallery; its rows come from the stored order.
        assertEquals(listOf("B", "A", "C"), rows(restart()))
    }

    // ---- delete ----

    @Test
    fun swipeDeleteRemovesRowFolderAndPhotos() {
        val gallery = start()
        listOf("Holidays", "Work").forEach { createAlbum(gallery, it) }
        addPhoto("Work", "desk")
        // The id is taken before deleting, because stored("Work") is null afterwards.
        val id = stored("Work")!!.id!!

        tapButton(gallery, swipeOpen(gallery, "Work"), 2)

        Host.waitFor("the row gone") { rows(gallery) == listOf("Holidays") }
        Host.waitFor("the folder gone") { !File(vault(), "Work").exists() }
        Host.waitFor("the photos gone") { photos(id) == 0 }
        assertNull(stored("Work"))
        assertTrue(File(vault(), "Holidays").isDirectory)
    }

    // ---- rename ----

    @Test
    fun swipeEditRenamesFolderAndRow() {
        val gallery = start()
        listOf("Holidays", "Work").forEach { createAlbum(gallery, it) }
        addPhoto("Holidays", "beach")

        val screen = edit(gallery, "Holidays")
        // nextStartedActivity is null when no activity was started by the swipe or the edit tap.
        assertNull("the edit button opens no album", shadowOf(gallery).nextStartedActivity)
        val name = screen.findViewById<TextInputLayout>(R.id.albumName)
        name.editText!!.setText("Work")
        assertEquals("Album name already exists", name.error)
        name.editText!!.setText("Summer 2020")
        assertNull(name.error)
        save(gallery, screen)

        Host.waitFor("the renamed row") { rows(gallery) == listOf("Summer 2020", "Work") }
        assertFalse(File(vault(), "Holidays").exists())
        // The photo file moved together with its folder under the new name.
        assertTrue(File(vault(), "Summer 2020/beach.jpg").exists())
        assertNull(stored("Holidays"))
        // The stored path was updated to the renamed folder.
        assertEquals(File(vault(), "Summer 2020").path, stored("Summer 2020")!!.mAlbumPath)
    }

    // ---- thumbnail ----

    private fun pickThumbnail(gallery: GalleryFolder, album: String, choice: Int) {
        val screen = edit(gallery, album)
        screen.findViewById<View>(R.id.albumThumbnail).performClick()
        sheet()!!.findViewById<Button>(choice)!!.performClick()
        if (choice == R.id.selectPhotoButton) {
            // the album's photos to pick from; the user taps "beach"
            val picker = Host.next(AlbumImport::class.java).get()
            val grid = picker.findViewById<RecyclerView>(R.id.recyclerView)
            val adapter = picker.viewAdapter!!
            // The wait also needs every item laid out as a child, so the search below can find
            // "beach" among the rows.
            Host.waitFor("the album's photos") { adapter.data!!.any { it.mPath.endsWith("/beach.jpg") } && grid.childCount == adapter.itemCount }
            (0 until grid.childCount).map { grid.getChildAt(it) }
                .first { adapter.data!![grid.getChildAdapterPosition(it)].mPath.endsWith("/beach.jpg") }.performClick()
            assertTrue(picker.isFinishing)
            // The picker's result is delivered back to the gallery as an activity result for the
            // picker's intent.
            shadowOf(gallery).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        }
        save(gallery, screen)
    }

    @Test
    fun thumbnailFromASelectedPhotoTheLastPhotoOrTheLockPicture() {
        val gallery = start()
        createAlbum(gallery, "Holidays")
        addPhoto("Holidays", "beach")
        addPhoto("Holidays", "dunes")

        pickThumbnail(gallery, "Holidays", R.id.selectPhotoButton)
        // The album's thumbnail is the picked photo's path with ".thumb" added.
        Host.waitFor("the selected photo as thumbnail") { stored("Holidays")!!.mAlbumThumbnailPath == File(vault(), "Holidays/beach.jpg.thumb").path }
        // The album's thumbnail IV must equal the one stored for that photo's thumbnail.
        assertArrayEquals(thumbnailIv("beach"), stored("Holidays")!!.mThumbnailV)

        pickThumbnail(gallery, "Holidays", R.id.lastPhotoButton)
        // "dunes" was added last, so the last-photo choice points at its thumbnail.
        Host.waitFor("the last photo as thumbnail") { stored("Holidays")!!.mAlbumThumbnailPath == File(vault(), "Holidays/dunes.jpg.thumb").path }
        assertArrayEquals(thumbnailIv("dunes"), stored("Holidays")!!.mThumbnailV)

        pickThumbnail(gallery, "Holidays", R.id.photoLockButton)
        Host.waitFor("the lock picture as thumbnail") { stored("Holidays")!!.mAlbumThumbnailPath.startsWith("android.resource://") }
        // The lock choice stores a drawable resource URI instead of a file path.
        assertEquals("android.resource://${Host.app.packageName}/drawable/ic_lock_black_30dp", stored("Holidays")!!.mAlbumThumbnailPath)

        // a photo added while the album's photos are offered: each photo is offered once
        edit(gallery, "Holidays").findViewById<View>(R.id.albumThumbnail).performClick()
        sheet()!!.findViewById<Button>(R.id.selectPhotoButton)!!.performClick()
        val picker = Host.next(AlbumImport::class.java).get()
        addPhoto("Holidays", "cliffs")
        Host.waitFor("the new photo offered") { picker.viewAdapter!!.data!!.any { it.mPath.endsWith("/cliffs.jpg") } }
        // Entries with an empty path are left out before the names are compared. Sorting makes the
        // order irrelevant, while any repeated photo would still show up as a repeated name.
        assertEquals(listOf("beach", "cliffs", "dunes"), picker.viewAdapter!!.data!!.filter { it.mPath != "" }.map { File(it.mPath).nameWithoutExtension }.sorted())
    }

    // ---- lock and unlock ----

    private fun unlockDialogPassword(password: String): Dialog {
        Host.idle()
        val dialog = latestDialog() as AlertDialog
        // The dialog's title is read through Host.dialogTitle.
        assertEquals("Unlock Album", Host.dialogTitle())
        dialog.findViewById<TextInputLayout>(R.id.albumPasswordTV)!!.editText!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
        return dialog
    }

    @Test
    fun lockedAlbumOpensOnlyWithItsPassword() {
        val gallery = start()
        createAlbum(gallery, "Private")

        var screen = edit(gallery, "Private")
        screen.findViewById<View>(R.id.lockAlbumButton).performClick()
        Host.waitFor("the lock form") { gallery.supportFragmentManager.findFragmentByTag("LockAlbumFragment")?.isResumed == true }
        val lock = gallery.supportFragmentManager.findFragmentByTag("LockAlbumFragment")!!.requireView()
        lock.findViewById<TextInputLayout>(R.id.passwordText).editText!!.setText("tulip")
        lock.findViewById<TextInputLayout>(R.id.confirmPasswordText).editText!!.setText("tulips")
        lock.findViewById<View>(R.id.lockAlbumButton).performClick()
        // The mismatch error is set on the confirm field, and the form stays open.
        assertEquals("Passwords do not match", lock.findViewById<TextInputLayout>(R.id.confirmPasswordText).error)
        lock.findViewById<TextInputLayout>(R.id.confirmPasswordText).editText!!.setText("tulip")
        lock.findViewById<View>(R.id.lockAlbumButton).performClick()
        Host.waitFor("the lock form to close") { gallery.supportFragmentManager.findFragmentByTag("LockAlbumFragment") == null }
        // After locking, the edit screen offers unlock instead.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.unlockAlbumButton).visibility)
        save(gallery, screen)
        Host.waitFor("the album locked") { stored("Private")!!.mPasswordProtected }
        // The stored password equals the text typed in the form.
        assertEquals("tulip", stored("Private")!!.mPassword)
        Host.waitFor("the lock icon") { row(gallery, "Private").findViewById<View>(R.id.lockView).visibility == View.VISIBLE }

        // opening it asks for the password: a wrong one keeps it shut
        row(gallery, "Private").performClick()
        // A wrong password keeps the dialog open and starts no activity.
        assertTrue(unlockDialogPassword("tulips").isShowing)
        assertNull(shadowOf(gallery).nextStartedActivity)
        assertFalse(unlockDialogPassword("tulip").isShowing)
        // The right password closes the dialog and starts Album.
        assertEquals(Album::class.java.name, shadowOf(gallery).nextStartedActivity.component!!.className)

        // unlocking it in the edit screen removes the password
        screen = edit(gallery, "Private")
        screen.findViewById<View>(R.id.unlockAlbumButton).performClick()
        save(gallery, screen)
        Host.waitFor("the album unlocked") { !stored("Private")!!.mPasswordProtected }
        // Unlocking stores an empty password along with the cleared flag.
        assertEquals("", stored("Private")!!.mPassword)
    }

    @Test
    fun lockingOutsideTheTrialShowsThePurchaseSheet() {
        val gallery = start()
        createAlbum(gallery, "Private")
        // the trial is over
        SharedPreferencesUtil(Host.app).writeInt(Host.app.getString(R.string.in_trial_period), 0)

        val screen = edit(gallery, "Private")
        screen.findViewById<View>(R.id.lockAlbumButton).performClick()
        Host.waitFor("the purchase sheet") { sheet()?.findViewById<View>(R.id.cancelPurchase)?.visibility == View.VISIBLE }
        // The sheet's continue button now reads as a purchase.
        assertTrue(sheet()!!.findViewById<Button>(R.id.continueButton)!!.text.startsWith("Purchase"))
        // The lock form was never added.
        assertNull(gallery.supportFragmentManager.findFragmentByTag("LockAlbumFragment"))
    }

    // ---- open ----

    @Test
    fun tapOnARowOpensTheAlbum() {
        val gallery = start()
        createAlbum(gallery, "Holidays")
        addPhoto("Holidays", "beach")

        row(gallery, "Holidays").performClick()
        val album = Host.next(Album::class.java).get()
        // The album's toolbar shows the album's name.
        assertEquals("Holidays", album.findViewById<TextView>(R.id.toolbarTV).text.toString())
        // The photo's path lies under the album's folder.
        Host.waitFor("the album's photo") { album.viewAdapter.data.any { it.mPath.endsWith("/Holidays/beach.jpg") } }
    }
}
