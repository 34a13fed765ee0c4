package com.caldaza.vault

import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.BreakInAttemptsViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.repositories.AlbumRepository
import com.caldaza.vault.repositories.AlumDatabaseActions
import com.caldaza.vault.repositories.DataBaseOperations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The Room database (VaultDataBase_Impl and the DAO _Impl classes) on a real SQLite database, written and read
 * back through the app's view models and repositories; each step waits for the observed LiveData to re-emit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DatabaseTest {

    @Before
    fun setUp() = Host.prepare()

    /** Observes the LiveData and runs the main looper until its value satisfies [done]. */
    private fun <T> LiveData<T>.until(what: String, done: (T) -> Boolean): T {
        observeForever {}
        Host.waitFor(what) { value?.let(done) == true }
        return value!!
    }

    private val vault get() = File(Environment.getExternalStorageDirectory(), ".caldazaVault")

    /** Albums: insert (an ad row follows order 0), rename, reorder, delete; Erase everything clears the tables. */
    @Test
    fun albums() {
        val albums = AlbumViewModel(Host.app)
        val names = { list: List<AlbumEntity> -> list.map { if (it.mIsAd) "ad" else it.mAlbumPath.split("/").last() } }
        albums.albums.until("the empty list") { it.isEmpty() }
        albums.createBaseDirectory() // the hidden break-in album (order -1) is not listed
        albums.addNewAlbum("Trips")
        albums.albums.until("Trips and its ad") { names(it) == listOf("Trips", "ad") }
        albums.addNewAlbum("Pets")
        val pets = albums.albums.until("Pets") { names(it) == listOf("Trips", "ad", "Pets") }[2]

        // a folder that cannot be made: the rename fails and the row keeps its folder
        pets.mAlbumPath = File(vault, "Cats/Kittens").path
        albums.updateAlbum(pets, "Pets")
        assertEquals(File(vault, "Pets").path, albums.getAlbumById(pets.id!!).mAlbumPath)
        pets.mAlbumPath = File(vault, "Cats").path
        // a thumbnail in the album's folder, its photo named after the album
        pets.mAlbumThumbnailPath = File(vault, "Pets/Pets 1.jpg.thumb").path
        albums.updateAlbum(pets, "Pets")
        val list = albums.albums.until("the renamed album") { names(it) == listOf("Trips", "ad", "Cats") }
        assertTrue(File(vault, "Cats").isDirectory)
        assertEquals(File(vault, "Cats/Pets 1.jpg.thumb").path, list[2].mAlbumThumbnailPath)
        list[0].mOrderNo = 5
        albums.reorderAlbums(arrayListOf(list[0]))
        albums.albums.until("the new order") { names(it) == listOf("ad", "Cats", "Trips") }

        // a bucket of the device gallery with no image in it has no thumbnail
        Robolectric.setupContentProvider(DeviceGallery::class.java, MediaStore.AUTHORITY)
        assertEquals("", AlbumRepository(Host.app).getAlbumThumbnail(Host.app, 5))

        albums.deleleteAlbum("Cats")
        albums.albums.until("the deleted album gone") { names(it) == listOf("ad", "Trips") }
        Host.waitFor("its folder gone") { !File(vault, "Cats").exists() }

        var quit = false
        var tripsAtQuit = true
        albums.deleteEverything { quit = true; tripsAtQuit = File(vault, "Trips").exists() }
        albums.albums.until("the cleared table") { it.isEmpty() }
        Host.waitFor("the app to quit") { quit }
        assertFalse("the folders are deleted before the app quits", tripsAtQuit)
    }

    /** Photos of an album and the recycle bin: insert, last photo, to the bin and back, delete the album's photos. */
    @Test
    fun photosAndRecycleBin() {
        val photos = PhotoViewModel(Host.app, 7L)
        val bin = PhotoViewModel(Host.app, -1L).allPhotos!!
        val names = { list: List<PhotoEntity> -> list.map { it.photoName } }
        val items = listOf("b" to 2L, "a" to 1L, ".~ad" to 3L).map { (name, time) ->
            PhotoEntity().apply { photoName = name; ext = "jpg"; parentAlbumId = 7L; timeStamp = time }
        }
        // album 7 and another album, each shown with 5 photos
        val albumRows = AlbumRepository(Host.app)
        for (id in listOf(7L, 8L)) albumRows.DatabaseTask(albumRows.albumDao, AlumDatabaseActions.INSERT).execute(AlbumEntity().apply { this.id = id; mImageCount = 5 }).get()
        val repository = photos.photoRepository
        repository.PhotoDatabaseOperations(repository.photoDao, DataBaseOperations.INSERT).execute(ArrayList(items))
        val inAlbum = photos.allPhotos!!.until("the album's photos") { names(it) == listOf("a", "b", ".~ad") }
        assertEquals("b", photos.getLastPhoto(7L)!!.photoName)

        val album = AlbumEntity().apply { mAlbumPath = File(vault, "Trips").path }
        photos.moveToRecycleBin(arrayListOf(inAlbum[0]), album)
        photos.allPhotos!!.until("a out of the album") { names(it) == listOf("b", ".~ad") }
        val binned = bin.until("a in the bin") { names(it) == listOf("a") }.single()
        assertEquals(7L, binned.originalParentAlbumId)
        assertEquals(File(vault, "Trips/a.jpg").path, binned.originalPath)
        // album 7 counts the photo it has left, the ad place not; the other album keeps its count
        Host.waitFor("album 7's count") { PhotosHost.imageCount(7L) == 1 }
        assertEquals(5, PhotosHost.imageCount(8L))

        assertEquals(hashMapOf(7L to 1), photos.restoreFromRecycleBin(arrayListOf(binned)))
        photos.allPhotos!!.until("a back") { names(it) == listOf("a", "b", ".~ad") }
        bin.until("the empty bin") { it.isEmpty() }
        Host.waitFor("album 7's count") { PhotosHost.imageCount(7L) == 2 }
        assertEquals(5, PhotosHost.imageCount(8L))

        photos.deletePhotosOfHiddenAlbum(7L)
        photos.allPhotos!!.until("no photos") { it.isEmpty() }

        // a device photo named as one the album holds is not stored, and not reported imported: its original stays
        File(vault, "Trips").mkdirs()
        File(vault, "Trips/a.jpg").writeText("a's encrypted bytes")
        val device = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "a.jpg")
        assertEquals(listOf(false), repository.importPhotos(arrayListOf(PhotoModel(device.path)), AlbumEntity().apply { id = 7L; mAlbumPath = File(vault, "Trips").path }, {}))
    }

    /** Break-in attempts: saved with their picture, counted for the notification, cleared, deleted. */
    @Test
    fun breakInAttempts() {
        val attempts = BreakInAttemptsViewModel(Host.app, Host.app)
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        attempts.saveBreakInAttempt(jpeg, 0)
        val saved = attempts.biaItems.until("the attempt") { it.size == 1 }.single()
        assertTrue(File(saved.picturePath).exists())
        attempts.notifications.until("one to notify") { it == 1 }
        attempts.clearNotifications()
        attempts.notifications.until("none to notify") { it == 0 }

        attempts.deleteBreakInAttempts(arrayListOf(saved))
        attempts.biaItems.until("no attempts") { it.isEmpty() }
        assertFalse(File(saved.picturePath).exists())
    }
}
