/*
 * Forwards photo operations from the UI layer to a single PhotoRepository, so the view model holds
 * no photo logic of its own. The repository is built once per view model, scoped to an album when
 * an album id is passed. The album's photo list is exposed as LiveData only in that case.
 * Long-running imports, shares and exports report progress through callbacks passed straight on to
 * the repository.
 */
package com.caldaza.vault.model_views

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.repositories.PhotoRepository
import java.io.IOException

/**
 * A null albumId builds an unscoped repository and leaves allPhotos null.
 */
class PhotoViewModel(application: Application, albumId: Long? = null) :
    AndroidViewModel(application) {
    /**
     * The two-argument constructor is chosen only when an album id is given.
     */
    var photoRepository = if(albumId == null) PhotoRepository(application)
    else PhotoRepository(application, albumId)

    var mApplication = application
    /**
     * Stays null unless an album id was supplied, so observers must handle null.
     */
    var allPhotos: LiveData<List<PhotoEntity>>? = null

    /**
     * The album's LiveData is taken from the repository once, when the view model is created.
     */
    init {
        if (albumId != null){
            allPhotos = photoRepository.allPhotos
            print("hello")
        }
    }

    /**
     * Any IOException from the repository is passed on to the caller.
     */
    @Throws(IOException::class)
    fun saveBreakInAttemptPic(data: ByteArray) {
        photoRepository.saveBreakInAttemptPic(data)
    }

    fun moveToRecycleBin(pictures: ArrayList<PhotoEntity>, albumEntity: AlbumEntity) {
        photoRepository.movePicsToRecycleBin(pictures, albumEntity)
    }

    fun restoreFromRecycleBin(pictures: ArrayList<PhotoEntity>) = photoRepository.restoreFromRecycleBin(pictures)

    /**
     * Uses the stored application as the context for reading the album at albumPath.
     */
    fun getPhotosOfAlbum(albumPath: String): ArrayList<PhotoModel>? {
        photoRepository?.let {
            return it.getPicsFromAlbum(mApplication, albumPath)
        }
        return null
    }

    fun importPhotos(
        photos: ArrayList<PhotoModel>,
        albumEntity: AlbumEntity,
        delegate: (progress: Int) -> Unit
    ) = photoRepository.importPhotos(photos, albumEntity, delegate)

    fun deleteHiddenPictures(pictures: ArrayList<PhotoEntity>) =
        photoRepository.deleteHiddenPics(pictures)

    fun deletePhotosOfHiddenAlbum(albumId: Long) =
        photoRepository.deletetePhotosOfHiddenAlbum(albumId)

    fun importPhotosFromUri(
        uris: ArrayList<Parcelable>,
        albumEntity: AlbumEntity,
        contentResolver: ContentResolver,
        delegate: (progress: Int) -> Unit,
    ): ArrayList<Boolean> = photoRepository.importPicsFromExternalSource(uris, albumEntity, contentResolver,delegate)

    /**
     * Hands the same list of strings to two repository deletions, in this order.
     */
    fun deleteImportedPhotos(importedPhotos: ArrayList<String>){
        photoRepository.deletePhotos(importedPhotos)
        photoRepository.deletePictures(importedPhotos)
    }

    //SAVE PHOTO FROM CAMERA
    fun savePhotoFromCamera(albumEntity: AlbumEntity) =
        photoRepository.savePhotoFromCamera(albumEntity)

    fun createTempPicFile() = photoRepository.createTempPicFile()

    /**
     * The progress callback is passed to the repository unchanged.
     */
    fun getDecryptedImagesForSharing(items: ArrayList<PhotoModel>, progDelegate: (progress: Int) -> Unit): ArrayList<Uri>? {
        photoRepository?.let {
            return it.getDecryptedImagesForSharing(items, progDelegate)
        }
        return null
    }

    fun getExpiredPhotos(): List<PhotoEntity> = photoRepository.getExpiredPhotos()

    fun exportItems(items: ArrayList<PhotoModel>,progDelegate: (progress: Int) -> Unit ){
        photoRepository.exportItems(items, progDelegate)
    }

    /**
     * Returns null when the repository finds no photo for the album.
     */
    fun getLastPhoto(albumId: Long): PhotoEntity? = photoRepository.getLastPhoto(albumId)
}
