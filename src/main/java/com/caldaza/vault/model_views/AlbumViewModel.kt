/*
 * View model that exposes the repository's album list as LiveData and passes album, photo, backup
 * and wipe operations on to an AlbumRepository built from the application. Lookups by name compare
 * the last path segment of each album's path with the given name, using the current LiveData
 * snapshot. New order numbers come from the last album in that snapshot, so these calls assume the
 * list has already loaded.
 */
package com.caldaza.vault.model_views

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.repositories.AlbumRepository
import com.caldaza.vault.utils.SharedPreferencesUtil

import java.io.File
import java.io.FileOutputStream

class AlbumViewModel(
    application: Application,
    getAds: Boolean = true): AndroidViewModel(application)
{
    private var albumRepository : AlbumRepository =
            AlbumRepository(
                application,
                getAds
            )

    /**
     * This is only a placeholder until init swaps in the repository's LiveData.
     */
    var albums : LiveData<List<AlbumEntity>> =
            MutableLiveData()

    var context : Context = application

    var prefUtils : SharedPreferencesUtil = SharedPreferencesUtil(context)

    init
    {
        albums = albumRepository.allAlbums
    }

    fun createBaseDirectory() = albumRepository.createBaseDirectory()

    fun addNewAlbum(albumName : String) : Int
    {
        // Throws if albums.value is still null. An empty list starts the order numbers at 0.
        if (albums.value?.size!! == 0)
        {
            albumRepository.addNewHiddenAlbum(albumName, 0)
            return 0
        }

        // The new order number is one more than the last album's: with orders 0, 1 and 4, the new
        // album gets 5.
        val orderNo = albums.value?.last()?.mOrderNo
        albumRepository.addNewHiddenAlbum(albumName, orderNo?.plus(1)!!)

        // Returns the snapshot size, for example 3 for three albums, which is the index at the end
        // where the new album goes.
        return albums.value?.size!!
    }

    fun deleleteAlbum(albumName : String) =
            albumRepository.deleteHiddenAlbum(albums.value?.filter { album -> album.mAlbumPath.split("/").last() == albumName }!![0])

    fun renameAlbum(oldName: String, newName: String) : Boolean
    {
        val result = albumRepository.renameHiddenAlbum(
            albums.value?.filter { album -> album.mAlbumPath.split("/").last() == oldName }!![0],
            newName)

        if (result)
            return true

        return false
    }

    fun updateAlbum(album: AlbumEntity, oldName: String) { albumRepository.renameHiddenAlbum(album, oldName) }

    fun reorderAlbums(albums: ArrayList<AlbumEntity>) = albumRepository.reorderAlbums(albums)

    fun getAllVisibleAlbums() : ArrayList<AlbumEntity> = albumRepository.getAllAlbums(context)

    /**
     * Returns the snapshot index of the first album whose last path segment equals albumName, so
     * "x/y/Trips" matches "Trips". Throws when nothing matches.
     */
    fun getElementPosition(albumName: String) : Int =
            albums.value?.indexOf(
                albums.value?.filter { album -> album.mAlbumPath.split("/").last() == albumName }!![0]
            )!!

    fun swapAlbums(mainAlbumPosition: Int, secondaryAlbumPosition: Int) {}

    fun getAllPhotosCount(albumPaths: ArrayList<String>) : Int = albumRepository.getPhotoCount(context, albumPaths)

    fun getAllPhotosThumbnail() : String = albumRepository.getAlbumThumbnail(context, -1)

    fun deleteSharedImages(albumPath: String) { albumRepository?.deleteSharedImages(albumPath) }

    fun getAlbumById(id : Long) : AlbumEntity = albumRepository.getAlbumById(id)

    fun deleteEverything(quitDelegate: () -> Unit) = albumRepository.deleteEverything(quitDelegate)

    fun createBackupKitFile() : FileOutputStream = albumRepository.createBackupKitFile()

    fun getBackupKitFile() : File? = albumRepository.getBackupKitFile()

    fun destroyBackupKitFile() = albumRepository.destroyBackupKitFile()
}
