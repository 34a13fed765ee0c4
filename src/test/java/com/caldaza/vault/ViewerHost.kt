package com.caldaza.vault

import android.Manifest
import android.app.Activity
import android.app.SharedElementCallback
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.database.VaultDataBase
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

/** Host side of the viewer tests: device files to import, an album with them, the platform's transition step, touches. */
object ViewerHost {

    lateinit var gallery: GalleryFolder

    /** A real PNG on the device's storage, as a camera or download would leave it. */
    fun photo(name: String, rgb: Int): File {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, rgb)
        return File(Environment.getExternalStorageDirectory(), "DCIM/$name.png").also {
            it.parentFile!!.mkdirs()
            ImageIO.write(image, "png", it)
        }
    }

    /**
     * A real one-second MP4 (ISO BMFF) with one 16x16 H.264 frame (an I_PCM macroblock), on the device's
     * storage. The media scanner's part (duration, first frame) is given to Robolectric's MediaMetadataRetriever.
     */
    fun video(name: String): File {
        val sps = bytes(0x67, 0x42, 0xC0, 0x0A, 0xDD, 0xE4)
        val pps = bytes(0x68, 0xCE, 0x38, 0x80)
        val slice = bytes(0x65, 0x88, 0x84, 0x86, 0x80) + ByteArray(384) { 0x80.toByte() } + bytes(0x80)
        val sample = int(slice.size) + slice
        val ftyp = box("ftyp", "isom".toByteArray(), int(0x200), "isomavc1mp41".toByteArray())
        val mdat = box("mdat", sample)
        val unity = int(0x10000) + int(0) + int(0) + int(0) + int(0x10000) + int(0) + int(0) + int(0) + int(0x40000000)
        val avc1 = box("avc1", ByteArray(6), short(1), ByteArray(16), short(16), short(16), int(0x480000), int(0x480000),
            int(0), short(1), ByteArray(32), short(0x18), short(0xFFFF),
            box("avcC", bytes(1, 0x42, 0xC0, 0x0A, 0xFF, 0xE1), short(sps.size), sps, bytes(1), short(pps.size), pps))
        val stbl = box("stbl", full("stsd", int(1), avc1), full("stts", int(1), int(1), int(1000)),
            full("stsc", int(1), int(1), int(1), int(1)), full("stsz", int(0), int(1), int(sample.size)),
            full("stco", int(1), int(ftyp.size + 8)))
        val minf = box("minf", full("vmhd", ByteArray(8), flags = 1),
            box("dinf", full("dref", int(1), full("url ", flags = 1))), stbl)
        val mdia = box("mdia", full("mdhd", int(0), int(0), int(1000), int(1000), short(0x55C4), short(0)),
            full("hdlr", int(0), "vide".toByteArray(), ByteArray(12), "Video\u0000".toByteArray()), minf)
        val tkhd = full("tkhd", int(0), int(0), int(1), int(0), int(1000), ByteArray(16), unity, int(16 shl 16), int(16 shl 16), flags = 3)
        val mvhd = full("mvhd", int(0), int(0), int(1000), int(1000), int(0x10000), short(0x100), ByteArray(10), unity,
            ByteArray(24), int(2))
        val file = File(Environment.getExternalStorageDirectory(), "DCIM/$name.mp4")
        file.parentFile!!.mkdirs()
        file.writeBytes(ftyp + mdat + box("moov", mvhd, box("trak", tkhd, mdia)))
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        ShadowMediaMetadataRetriever.addFrame(file.path, 0, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        return file
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    private fun int(v: Int) = ByteBuffer.allocate(4).putInt(v).array()
    private fun short(v: Int) = bytes(v shr 8, v)
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return int(8 + body.size) + type.toByteArray() + body
    }
    private fun full(type: String, vararg parts: ByteArray, flags: Int = 0) = box(type, int(flags), *parts)

    /**
     * Signed in with a password; an album "Trip" made; [files] imported into it by the app's import code; the
     * album opened from the albums list. Returns the album screen with its grid filled.
     */
    fun albumWith(vararg files: File): ActivityController<Album> {
        gallery = Host.startWithPassword().get()
        // The add button asks for storage access first; the user allows it.
        gallery.findViewById<View>(R.id.floatingActionButtonAlbums).performClick()
        val request = shadowOf(gallery).lastRequestedPermission
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        gallery.findViewById<View>(R.id.floatingActionButtonAlbums).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.albumNameTV)!!.editText!!.setText("Trip")
        Host.idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val list = gallery.findViewById<RecyclerView>(R.id.albumList)
        Host.waitFor("the album row") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val album = Host.next(Album::class.java)
        val models = ArrayList(files.map { PhotoModel(it.path) })
        album.get().photoViewModel!!.importPhotos(models, album.get().albumEntity!!) {}
        Host.waitFor("the imported items in the grid") { album.get().viewAdapter.data.size > files.size }
        return album
    }

    /** Settings tab, "Recycle bin": the bin's grid shows. */
    fun recycleBin(): ActivityController<Album> {
        gallery.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.settingsSection
        Host.waitFor("the settings list") { gallery.findViewById<RecyclerView>(R.id.settingsRV)?.adapter != null }
        val settings = gallery.findViewById<RecyclerView>(R.id.settingsRV)
        val row = (0 until settings.adapter!!.itemCount).first {
            settings.scrollToPosition(it)
            Host.idle()
            settings.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.settingName)?.text == "Recycle bin"
        }
        settings.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        return Host.next(Album::class.java)
    }

    /** Taps the grid item at [position], a photo; the viewer starts and shows it decrypted. */
    fun openViewer(album: Album, position: Int): ActivityController<ImageViewerActivity> {
        val grid = album.findViewById<RecyclerView>(R.id.albumRV)
        Host.waitFor("grid item $position") { grid.findViewHolderForAdapterPosition(position) != null }
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return Host.next(ImageViewerActivity::class.java).also { viewer ->
            Host.waitFor("the decrypted photo") { (page(viewer.get(), position) as? ImageView)?.drawable != null }
        }
    }

    /**
     * What the platform's shared-element enter transition does (Robolectric plays none): it maps the shared
     * element through the activity's enter callback, as it does once the postponed transition starts.
     */
    fun mapEnterTransition(viewer: ImageViewerActivity) {
        val callback = ReflectionHelpers.getField<SharedElementCallback>(viewer, "mEnterTransitionListener")
        callback.onMapSharedElements(mutableListOf(), mutableMapOf())
    }

    /**
     * What the platform does on the way back from the viewer (Robolectric plays no return transition): the grid
     * gets the viewer's result through onActivityReenter, then maps the shared element through its exit callback.
     */
    fun mapReturnTransition(album: Album, viewer: ImageViewerActivity) {
        album.onActivityReenter(Activity.RESULT_OK, shadowOf(viewer).resultIntent)
        val callback = ReflectionHelpers.getField<SharedElementCallback>(album, "mExitTransitionListener")
        callback.onMapSharedElements(mutableListOf(), mutableMapOf())
    }

    /**
     * What the system does when it makes the viewer again (turned, or its process reclaimed): the screen stops,
     * its state is saved, it is destroyed, and a new one is created from that state.
     */
    fun recreate(viewer: ActivityController<ImageViewerActivity>): ActivityController<ImageViewerActivity> {
        val state = Bundle()
        viewer.pause().stop().saveInstanceState(state).destroy()
        return Robolectric.buildActivity(ImageViewerActivity::class.java, viewer.intent).setup(state).also { Host.idle() }
    }

    /** Everything registered on the app's event bus. */
    fun subscribers(): Set<Any> {
        val bus = EventBus.getDefault()
        val registered = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>
        return synchronized(bus) { registered.keys.filterNotNull().toSet() }
    }

    /**
     * The entries in the image loader's disk cache, once they have not changed for half a second (the screens
     * behind load their own pictures as they please).
     */
    fun imageDiskCache(): List<String> {
        fun entries() = File(Host.app.cacheDir, "image_manager_disk_cache").list()?.filter { it.endsWith(".0") }.orEmpty().sorted()
        var entries = entries()
        var since = System.currentTimeMillis()
        Host.waitFor("the image loader's disk cache to settle") {
            entries().let { if (it != entries) { entries = it; since = System.currentTimeMillis() } }
            System.currentTimeMillis() - since > 500
        }
        return entries
    }

    /** A one-finger gesture through the activity's window: down at [from], moves to [to], up. */
    fun drag(viewer: ImageViewerActivity, from: Pair<Float, Float>, to: Pair<Float, Float>, steps: Int = 10) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, t: Long, x: Float, y: Float) {
            val event = MotionEvent.obtain(down, t, action, x, y, 0)
            viewer.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, down, from.first, from.second)
        for (i in 1..steps) {
            Host.idle()
            send(MotionEvent.ACTION_MOVE, down + i * 20,
                from.first + (to.first - from.first) * i / steps, from.second + (to.second - from.second) * i / steps)
        }
        Host.idle()
        send(MotionEvent.ACTION_UP, down + (steps + 1) * 20, to.first, to.second)
    }

    /** A tap on [view], as a finger on the screen. */
    fun tap(viewer: ImageViewerActivity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        drag(viewer, x to y, x to y, steps = 0)
        repeat(30) { Host.idle() }
    }

    /** A quick swipe from right to left across the pager, then the pager settles. */
    fun swipeLeft(viewer: ImageViewerActivity) {
        drag(viewer, 300f to 235f, 20f to 235f)
        repeat(20) { Host.idle() }
    }

    /** Two taps in quick succession at the centre of the screen. */
    fun doubleTap(viewer: ImageViewerActivity) {
        val t = SystemClock.uptimeMillis()
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50,
                MotionEvent.ACTION_DOWN to t + 150, MotionEvent.ACTION_UP to t + 200)) {
            val down = if (action == MotionEvent.ACTION_DOWN) at else at - 50
            val event = MotionEvent.obtain(down, at, action, 160f, 235f, 0)
            viewer.dispatchTouchEvent(event)
            event.recycle()
        }
        Host.idle()
    }

    /** The album id of the photo stored as [name], read from the app's database. */
    fun parentAlbum(name: String): Long? =
        VaultDataBase.getInstance(Host.app).openHelper.readableDatabase
            .query("SELECT parent_album_id FROM photo_table WHERE photo_name = ?", arrayOf(name))
            .use { if (it.moveToFirst()) it.getLong(0) else null }

    /** The view of the viewer page at [position]. */
    fun page(viewer: ImageViewerActivity, position: Int): View? =
        if (viewer.initializedViewPager) viewer.viewPagerAdapter.getView(position) else null
}
