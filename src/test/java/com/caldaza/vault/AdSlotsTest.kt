package com.caldaza.vault

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** With the trial over and no Pro, the ad slots are there; the ads stand-in serves none. */
@RunWith(RobolectricTestRunner::class)
class AdSlotsTest {

    @Before
    fun setUp() = Host.prepare()

    @Test
    fun adSlotsStayEmptyAndNothingBreaks() {
        val album = ViewerHost.albumWith(ViewerHost.photo("red", 0xff0000), ViewerHost.photo("blue", 0x0000ff)).get()

        // the albums list: the album, then its ad slot, an ad view left empty
        val list = ViewerHost.gallery.findViewById<RecyclerView>(R.id.albumList)
        Host.waitFor("the ad slot in the albums list") { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(0, list.adapter!!.getItemViewType(1))
        assertEquals("", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.ad_headline).text.toString())

        // the album grid: red, a slot of no size, blue
        val grid = album.findViewById<RecyclerView>(R.id.albumRV)
        assertEquals("", album.viewAdapter.data[1].mPath)
        Host.waitFor("the grid's slot") { grid.findViewHolderForAdapterPosition(1) != null }
        assertEquals(0, grid.findViewHolderForAdapterPosition(1)!!.itemView.width)

        // the viewer: the slot's page shows the placeholder, and the next photo follows it
        val viewer = ViewerHost.openViewer(album, 0).get()
        Host.waitFor("the decrypted photo") { (ViewerHost.page(viewer, 0) as? ImageView)?.drawable != null }
        ViewerHost.mapEnterTransition(viewer)
        ViewerHost.swipeLeft(viewer)
        assertEquals(1, viewer.viewPager.currentItem)
        val placeholder = (ViewerHost.page(viewer, 1) as android.view.ViewGroup).getChildAt(0) as ImageView
        assertEquals(R.drawable.image_placeholder, shadowOf(placeholder.drawable).createdFromResId)
        assertTrue(viewer.viewPagerAdapter.adCache.isEmpty())
        ViewerHost.swipeLeft(viewer)
        assertEquals(2, viewer.viewPager.currentItem)
        Host.waitFor("the blue photo") { (ViewerHost.page(viewer, 2) as? ImageView)?.drawable != null }
    }
}
