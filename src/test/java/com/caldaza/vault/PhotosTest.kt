package com.caldaza.vault

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Jobs 15 to 21: the photos of an album. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {

    private lateinit var originals: List<File>
    private lateinit var originalBytes: List<ByteArray>

    @Before
    fun setUp() {
        Host.prepare()
        originals = PhotosHost.installGallery()
        originalBytes = originals.map { it.readBytes() }
    }

    @Test
    fun importFromTheDeviceGallery() {
        val gallery = Host.startWithPassword().get()
        val entity = PhotosHost.createAlbum(gallery, "Trips")
        val album = PhotosHost.openAlbum(gallery, "Trips").get()
        PhotosHost.importCameraFolder(album, deleteOriginals = true)

        val rows = PhotosHost.photoRows()
        assertEquals(listOf("IMG_0001", "IMG_0002", "VID_0003"), rows.map { it.name }.sorted())
        Host.waitFor("the album count") { PhotosHost.imageCount(entity.id!!) == 3 }
        val folder = File(entity.mAlbumPath)
        for (row in rows) {
            val i = originals.indexOfFirst { it.nameWithoutExtension == row.name }
            val stored = File(folder, "${row.name}.${row.ext}")
            assertTrue(File(folder, "${row.name}.${row.ext}.thumb").length() > 0)
            // encrypted on disk; the original comes back with the app's key and the row's IV
            val original = if (row.compressed) File("$stored.full") else stored
            assertFalse(originalBytes[i].contentEquals(original.readBytes()))
            assertArrayEquals(originalBytes[i], PhotosHost.decrypt(original, if (row.compressed) row.firstFrame!! else row.asset!!))
        }
        assertTrue(rows.single { it.name == "IMG_0002" }.compressed)
        assertTrue(File(folder, "VID_0003.mp4.ff").exists())
        // the originals were deleted as asked
        originals.forEach { assertFalse(it.exists()) }
        assertEquals(emptyList<String>(), PhotosHost.gallery.paths())
    }
}
