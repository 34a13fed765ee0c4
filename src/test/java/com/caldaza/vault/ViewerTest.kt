package com.caldaza.vault

import android.app.Activity
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.utils.EncryptedFileDataSorceFactory
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.upstream.DataSpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The photo and video viewer opened from the album grid. */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {

    @Before
    fun setUp() = Host.prepare()

    private fun zoom(view: ImageView): Float = FloatArray(9).also { view.imageMatrix.getValues(it) }[Matrix.MSCALE_X]

    @Test
    fun viewPhotos() {
        val red = ViewerHost.photo("red", 0xff0000)
        val album = ViewerHost.albumWith(red, ViewerHost.photo("blue", 0x0000ff)).get()
        // The grid: red, an ad slot, blue. The album keeps the photos encrypted.
        assertFalse(File(album.viewAdapter.data[0].mPath).readBytes().contentEquals(red.readBytes()))
        val cached = ViewerHost.imageDiskCache()
        val viewer = ViewerHost.openViewer(album, 0).get()
        val photo = ViewerHost.page(viewer, 0) as ImageView
        assertEquals(64f / 48f, photo.drawable.intrinsicWidth.toFloat() / photo.drawable.intrinsicHeight, 0.02f)
        ViewerHost.mapEnterTransition(viewer)

        // Zoomed in, a swipe pans the photo instead of paging; zoomed out again, it pages.
        val fitted = zoom(photo)
        ViewerHost.doubleTap(viewer)
        assertEquals(2 * fitted, zoom(photo), 0.01f)
        ViewerHost.swipeLeft(viewer)
        assertEquals(0, viewer.viewPager.currentItem)
        ViewerHost.doubleTap(viewer)
        assertEquals(fitted, zoom(photo), 0.01f)
        ViewerHost.swipeLeft(viewer)
        ViewerHost.swipeLeft(viewer)
        assertEquals(2, viewer.viewPager.currentItem)
        assertEquals(2, album.mEndingPosition)
        // The decrypted photos are not written to the image loader's disk cache.
        assertEquals(cached, ViewerHost.imageDiskCache())

        // Dragged down, the photo dismisses the viewer, which hands the grid its position.
        ViewerHost.drag(viewer, 160f to 150f, 160f to 450f)
        assertTrue(viewer.isFinishing)
        assertEquals(2, shadowOf(viewer).resultIntent.getIntExtra("extra_current_item_position", -1))
    }

    @Test
    fun returnToAnItemBelowTheGrid() {
        // More photos than the grid lays out at once: it lays out items 0 to 23.
        val album = ViewerHost.albumWith(*Array(36) { ViewerHost.photo("p$it", 0x010101 * it) }).get()
        val viewer = ViewerHost.openViewer(album, 22).get()
        ViewerHost.mapEnterTransition(viewer)
        repeat(4) { ViewerHost.swipeLeft(viewer) }
        assertEquals(26, viewer.viewPager.currentItem)

        // Dismissed on an item whose grid row is not laid out, the viewer hands the grid its position; the way back
        // finds no grid cell to map it to, and the grid takes taps again.
        ViewerHost.drag(viewer, 160f to 150f, 160f to 450f)
        assertTrue(viewer.isFinishing)
        assertEquals(null, album.findViewById<RecyclerView>(R.id.albumRV).findViewHolderForAdapterPosition(26))
        ViewerHost.mapReturnTransition(album, viewer)
        assertTrue(album.viewAdapter.imagesClickable)
    }

    @Test
    fun playVideo() {
        val clip = ViewerHost.video("clip")
        val album = ViewerHost.albumWith(ViewerHost.photo("red", 0xff0000), clip).get()
        // The grid: red, an ad slot, the video, kept encrypted.
        assertFalse(File(album.viewAdapter.data[2].mPath).readBytes().contentEquals(clip.readBytes()))
        val bus = ViewerHost.subscribers()
        val cached = ViewerHost.imageDiskCache()
        val opened = ViewerHost.openViewer(album, 0)
        val viewer = opened.get()
        ViewerHost.mapEnterTransition(viewer)
        ViewerHost.swipeLeft(viewer)
        ViewerHost.swipeLeft(viewer)
        assertEquals(2, viewer.viewPager.currentItem)

        // The first frame shows while the player reads the decrypted video through its data source.
        val video = viewer.viewPagerAdapter.items[2]!!
        Host.waitFor("the first frame") { video.mPhotoView.drawable != null }
        val player = video.mPlayer!!
        Host.waitFor("the player ready") { player.playbackState == Player.STATE_READY }
        val format = player.currentTrackGroups[0].getFormat(0)
        assertEquals("video/avc", format.sampleMimeType)
        assertEquals(16, format.width)
        assertEquals(1000L, player.duration)

        // Play runs it to the end, and the player rewinds.
        val states = mutableListOf<Int>()
        player.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) { states += state }
        })
        video.mPlayerView.findViewById<View>(R.id.exo_play).performClick()
        Host.waitFor("the end of the video") { Player.STATE_ENDED in states }
        Host.waitFor("the rewind") { !player.playWhenReady && player.currentPosition == 0L }
        // Neither the photo nor the video's first frame is written decrypted to the image loader's disk cache.
        assertEquals(cached, ViewerHost.imageDiskCache())

        // Made again by the system (turned, say), the viewer shows the video's page again; the old screen, its
        // adapter, pages and player leave the event bus, and paging goes on.
        val old = ViewerHost.subscribers() - bus
        val turned = ViewerHost.recreate(opened).get()
        Host.waitFor("the video's page again") { turned.initializedViewPager && turned.viewPager.currentItem == 2 }
        Host.waitFor("the old viewer off the event bus", 5000) { ViewerHost.subscribers().none { it in old } }
        ViewerHost.drag(turned, 20f to 235f, 300f to 235f)
        repeat(20) { Host.idle() }
        assertEquals(1, turned.viewPager.currentItem)
    }

    @Test
    fun deleteAndShareFromViewer() {
        val red = ViewerHost.photo("red", 0xff0000)
        val album = ViewerHost.albumWith(red, ViewerHost.photo("blue", 0x0000ff)).get()
        val stored = File(album.viewAdapter.data[0].mPath)
        val viewer = ViewerHost.openViewer(album, 0).get()

        // Share sends a decrypted copy, which is removed when the share sheet returns.
        viewer.findViewById<View>(R.id.shareButton).performClick()
        var chooser: Intent? = null
        Host.waitFor("the share sheet") {
            viewer.blurView!!.visibility == View.GONE && shadowOf(viewer).peekNextStartedActivityForResult()?.also { chooser = it.intent } != null
        }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val copy = File(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertArrayEquals(red.readBytes(), copy.readBytes())
        shadowOf(viewer).receiveResult(shadowOf(viewer).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        Host.waitFor("the decrypted copy removed") { !copy.exists() }

        // Delete sends the photo to the recycle bin; the viewer and the grid go on without it.
        viewer.findViewById<View>(R.id.deleteButton).performClick()
        Host.waitFor("the photo in the recycle bin") { ViewerHost.parentAlbum("red") == -1L }
        Host.waitFor("the viewer without it") { viewer.mImagePaths.size == 2 }
        assertEquals(2, album.viewAdapter.data.size)

        // In the recycle bin, delete removes it for good; the viewer closes and the bin's grid takes taps again.
        val bin = ViewerHost.recycleBin().get()
        val binViewer = ViewerHost.openViewer(bin, 0).get()
        binViewer.findViewById<View>(R.id.deleteButton).performClick()
        Host.waitFor("the photo gone") { ViewerHost.parentAlbum("red") == null && !stored.exists() }
        assertTrue(binViewer.isFinishing)
        assertTrue(bin.viewAdapter.imagesClickable)
    }

    @Test
    fun pinScreen() {
        val album = ViewerHost.albumWith(ViewerHost.photo("red", 0xff0000), ViewerHost.photo("blue", 0x0000ff)).get()
        val viewer = ViewerHost.openViewer(album, 0).get()
        ViewerHost.mapEnterTransition(viewer)
        Host.waitFor("the viewer's menu") { viewer.menu != null }
        val share = viewer.findViewById<View>(R.id.shareButton)

        // In the trial (the flag sign-in stores from the server), pinning freezes paging, the buttons, drag to
        // dismiss and back.
        val prefs = SharedPreferencesUtil(viewer)
        prefs.writeInt(viewer.getString(R.string.in_trial_period), 1)
        viewer.menu!!.performIdentifierAction(R.id.pinScreen, 0)
        assertEquals(View.GONE, share.visibility)
        // The hint on the pin button goes with a tap on it.
        repeat(60) { Host.idle() }
        ViewerHost.tap(viewer, viewer.toolbar!!.findViewById(R.id.pinScreen))
        Host.waitFor("the hint gone") { (viewer.window.decorView as ViewGroup).childCount == 1 }
        ViewerHost.swipeLeft(viewer)
        ViewerHost.drag(viewer, 160f to 150f, 160f to 450f)
        viewer.onBackPressed()
        assertEquals(0, viewer.viewPager.currentItem)
        assertFalse(viewer.isFinishing)

        // Unpinning asks for the master password first.
        viewer.menu!!.performIdentifierAction(R.id.pinScreen, 0)
        val lock = viewer.supportFragmentManager.findFragmentByTag("passcode_fragment") as PasswordFragment
        repeat(15) { Host.idle() }
        Host.typePassword(lock, Host.PASSWORD)
        Host.waitFor("the unlock") { viewer.supportFragmentManager.findFragmentByTag("passcode_fragment") == null }
        assertEquals(View.VISIBLE, share.visibility)
        ViewerHost.swipeLeft(viewer)
        ViewerHost.swipeLeft(viewer)
        assertEquals(2, viewer.viewPager.currentItem)

        // Once the trial is over (and without pro), pinning offers the purchase instead.
        prefs.writeInt(viewer.getString(R.string.in_trial_period), 0)
        viewer.menu!!.performIdentifierAction(R.id.pinScreen, 0)
        Host.waitFor("the purchase sheet", 5000) {
            ShadowDialog.getLatestDialog()?.findViewById<Button>(R.id.continueButton)?.text == "Purchase (€2.99)"
        }
        assertEquals(View.VISIBLE, share.visibility)
    }

    @Test
    fun videoDataSourceReadsFromAnyPosition() {
        // The player re-opens its data source where it seeks: decryption must pick up the AES/CTR stream there,
        // inside a block too, and with the counter carrying over (an IV of all ones wraps to zero).
        App.constant = ByteArray(32) { it.toByte() }
        val iv = ByteArray(16) { 0xff.toByte() }
        val plain = ByteArray(1000) { (it * 7).toByte() }
        val file = File(Host.app.cacheDir, "clip.mp4")
        Encryption(Host.app).encryptImage(plain, iv, file)
        for (position in listOf(0, 16, 37)) {
            val source = EncryptedFileDataSorceFactory(Encryption(Host.app).getDecCypher(iv), null,
                SecretKeySpec(App.constant, "AES"), IvParameterSpec(iv)).createDataSource()
            val length = source.open(DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position.toLong()).build())
            val read = ByteArray(length.toInt())
            var total = 0
            while (total < read.size) total += source.read(read, total, read.size - total)
            source.close()
            assertArrayEquals(plain.copyOfRange(position, plain.size), read)
        }
    }
}
