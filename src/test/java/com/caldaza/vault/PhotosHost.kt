package com.caldaza.vault

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.fragments.AlbumsFragment
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.ProgressIndicatorView
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer
import java.util.Random

/**
 * The device gallery of the host: a MediaStore provider over real files that the test makes. It keeps the
 * media rows in SQLite and answers the app's queries, inserts (export) and deletes (which remove the file,
 * as MediaStore does).
 */
class DeviceGallery : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, media_type INTEGER," +
                " mime_type TEXT, title TEXT, duration INTEGER, date_added INTEGER, bucket_id INTEGER)")
        return true
    }

    private fun mediaType(uri: Uri) = when {
        "images" in uri.pathSegments -> MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        "video" in uri.pathSegments -> MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        else -> null
    }

    private fun where(uri: Uri, selection: String?): String? {
        val parts = listOfNotNull(
            selection?.takeIf { it.isNotBlank() }?.let { "($it)" },
            mediaType(uri)?.let { "media_type = $it" },
            uri.lastPathSegment?.toLongOrNull()?.let { "_id = $it" })
        return if (parts.isEmpty()) null else parts.joinToString(" AND ")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor =
        db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder?.ifBlank { null })

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        mediaType(uri)?.let { row.put("media_type", it) }
        if (!row.containsKey("date_added")) row.put("date_added", System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val where = where(uri, selection)
        db.query("files", arrayOf("_data"), where, selectionArgs, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("files", where, selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        db.update("files", values, where(uri, selection), selectionArgs)

    override fun getType(uri: Uri): String? =
        db.query("files", arrayOf("mime_type"), where(uri, null), null, null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        db.query("files", arrayOf("_data"), where(uri, null), null, null, null, null).use {
            if (it.moveToFirst()) ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.parseMode(mode)) else null
        }

    /** A file the camera or another app put on the device, as the media scanner records it. */
    fun add(file: File, mime: String, durationMs: Long? = null): Long {
        val values = ContentValues().apply {
            put("_data", file.absolutePath)
            put("mime_type", mime)
            put("title", file.nameWithoutExtension)
            put("media_type", if (mime.startsWith("video")) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            durationMs?.let { put("duration", it) }
        }
        return ContentUris.parseId(insert(MediaStore.Files.getContentUri("external"), values))
    }

    fun paths(): List<String> = db.query("files", arrayOf("_data"), null, null, null, null, "_id").use {
        generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
    }
}

/** The host side of the photo tests: the device gallery and its files, permission answers, the user's steps. */
object PhotosHost {
    val storage: File get() = Environment.getExternalStorageDirectory()
    lateinit var gallery: DeviceGallery

    /** Registers the device gallery and puts two photos and a video in the camera folder. */
    fun installGallery(): List<File> {
        gallery = Robolectric.setupContentProvider(DeviceGallery::class.java, MediaStore.AUTHORITY)
        val camera = File(storage, "DCIM/Camera").apply { mkdirs() }
        val small = photo(File(camera, "IMG_0001.jpg"), 64, 48, 1)
        val large = photo(File(camera, "IMG_0002.jpg"), 1200, 1000, 2)  // above 1 MiB: kept whole in a .full file
        val video = File(camera, "VID_0003.mp4")
        video.writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(512) { it.toByte() })
        // the device's media decoder: the video's length and first frame
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 0, noise(96, 64, 3))
        // Robolectric's native graphics set up their JNI class references on first use; done here on the main
        // thread, before the app's workers and Glide's threads decode at the same time.
        BitmapFactory.decodeFile(small.path).copyPixelsToBuffer(ByteBuffer.allocate(64 * 48 * 4))
        gallery.add(small, "image/jpeg")
        gallery.add(large, "image/jpeg")
        gallery.add(video, "video/mp4", 65000)
        return listOf(small, large, video)
    }

    fun noise(w: Int, h: Int, seed: Int): Bitmap {
        val random = Random(seed.toLong())
        return Bitmap.createBitmap(IntArray(w * h) { random.nextInt() or (0xff shl 24) }, w, h, Bitmap.Config.ARGB_8888)
    }

    /** A JPEG as a camera makes it. */
    fun photo(file: File, w: Int, h: Int, seed: Int): File {
        file.outputStream().use { noise(w, h, seed).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    fun albumsFragment(gallery: GalleryFolder) =
        gallery.supportFragmentManager.findFragmentByTag("ALBUM_FRAGMENT") as AlbumsFragment

    /** Presses the dialog's button. */
    fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        Host.idle()
    }

    /** Albums FAB, storage permission, name dialog: the album shows in the list. */
    fun createAlbum(gallery: GalleryFolder, name: String): AlbumEntity {
        albumsFragment(gallery).requireView().findViewById<View>(R.id.floatingActionButtonAlbums).performClick()
        Host.allowPermission(gallery)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.albumNameTV)!!.editText!!.setText(name)
        press(AlertDialog.BUTTON_POSITIVE)
        var album: AlbumEntity? = null
        Host.waitFor("album $name in the list") {
            album = albumsFragment(gallery).viewAdapter?.data?.firstOrNull { it.mAlbumPath.endsWith("/$name") }
            album != null
        }
        return album!!
    }

    /** The row of a list whose text view [id] reads [text]. */
    fun row(list: RecyclerView, id: Int, text: String): View {
        var found: View? = null
        Host.waitFor("row $text") {
            found = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(id)?.text?.toString() == text }
            found != null
        }
        return found!!
    }

    /** Taps the album's row: the album screen opens. */
    fun openAlbum(gallery: GalleryFolder, name: String): ActivityController<Album> {
        row(albumsFragment(gallery).recyclerView!!, R.id.albumNameTV, name).performClick()
        return Host.next(Album::class.java)
    }

    /** Hands the result [child] finished with to [parent], as the system does. */
    fun returnResult(child: Activity, parent: Activity) {
        Host.waitFor("${child.localClassName} to finish") { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        Host.idle()
    }

    /** Waits until the work is done and the progress overlay can be dismissed, then taps it. */
    fun dismissProgress(activity: Activity, working: () -> Boolean) {
        val progress = activity.findViewById<ProgressIndicatorView>(R.id.progIndc)
        Host.waitFor("the progress overlay to be dismissable") { progress.hasOnClickListeners() && !working() }
        progress.performClick()
        Host.idle()
    }

    /** Album FAB, the camera folder, select all, import, tap to continue; answers the delete question. */
    fun importCameraFolder(album: Album, deleteOriginals: Boolean, items: Int = 3) {
        album.findViewById<View>(R.id.floatingActionButtonAlbum).performClick()
        val folders = Host.next(GalleryFolderImport::class.java).get()
        row(folders.recyclerView!!, R.id.albumNameTV, "Camera").performClick()
        val picker = Host.next(AlbumImport::class.java).get()
        val grid = picker.recyclerView!!
        Host.waitFor("the camera folder's items") { grid.childCount == items }
        for (i in 0 until grid.childCount) grid.getChildAt(i).performClick()
        picker.menu!!.performIdentifierAction(R.id.importSelected, 0)
        dismissProgress(picker) { picker.importing }
        returnResult(picker, folders)
        returnResult(folders, album)
        press(if (deleteOriginals) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE)
    }

    class Opened(val gallery: GalleryFolder, val album: Album, val entity: AlbumEntity)

    /** From a fresh start: album "Trips" made, opened, and the camera folder imported into it. */
    fun albumWithPhotos(deleteOriginals: Boolean = false): Opened {
        val gallery = Host.startWithPassword().get()
        val entity = createAlbum(gallery, "Trips")
        val album = openAlbum(gallery, "Trips").get()
        importCameraFolder(album, deleteOriginals)
        cell(album, "IMG_0001")
        return Opened(gallery, album, entity)
    }

    /** The grid cell of the photo named [name] (file name without extension). */
    fun cell(album: Album, name: String): View {
        var found: View? = null
        Host.waitFor("the cell of $name") {
            val i = album.viewAdapter.data.indexOfFirst { it.mPath.substringAfterLast('/').substringBefore('.') == name }
            found = if (i < 0) null else album.recyclerView.layoutManager!!.findViewByPosition(i)
            // a list with updates pending has cells that no longer know their position
            found != null && !album.recyclerView.hasPendingAdapterUpdates()
        }
        return found!!
    }

    /** The decoded picture a cell shows, or null while it shows its placeholder. */
    fun picture(cell: View): Bitmap? {
        val shown = cell.findViewById<ImageView>(R.id.iv).drawable
        val last = if (shown is TransitionDrawable) shown.getDrawable(shown.numberOfLayers - 1) else shown
        return (last as? BitmapDrawable)?.bitmap
    }

    /** Long press on the first, taps on the others. */
    fun select(album: Album, vararg names: String) {
        cell(album, names[0]).performLongClick()
        names.drop(1).forEach { cell(album, it).performClick() }
        Host.idle()
    }

    class Row(val name: String, val ext: String, val compressed: Boolean, val asset: ByteArray?, val thumb: ByteArray?,
              val firstFrame: ByteArray?, val externalPath: String?, val parent: Long?, val originalParent: Long?,
              val originalPath: String?, val timeDeleted: Long?)

    /** The photo rows of the vault, ad places left out. */
    fun photoRows(): List<Row> {
        val db = VaultDataBase.getInstance(Host.app).openHelper.readableDatabase
        return db.query("SELECT photo_name, photo_extension, compressed, asset_iv, thumn_iv, first_frame_iv, external_path," +
                " parent_album_id, original_parent_album_id, original_path, time_deleted FROM photo_table" +
                " WHERE photo_name <> '.~ad' ORDER BY id").use { c ->
            generateSequence {
                if (!c.moveToNext()) null else Row(c.getString(0), c.getString(1), c.getInt(2) == 1, c.getBlob(3), c.getBlob(4),
                    c.getBlob(5), c.getString(6), c.getLong(7), if (c.isNull(8)) null else c.getLong(8), c.getString(9), c.getLong(10))
            }.toList()
        }
    }

    fun imageCount(albumId: Long): Int {
        val db = VaultDataBase.getInstance(Host.app).openHelper.readableDatabase
        return db.query("SELECT image_count FROM album_table WHERE id = ?", arrayOf<Any>(albumId)).use { it.moveToFirst(); it.getInt(0) }
    }

    /** Decrypts a vault file with the app's own key. */
    fun decrypt(file: File, iv: ByteArray): ByteArray = Encryption(Host.app).decryptImage(file, iv)
}
