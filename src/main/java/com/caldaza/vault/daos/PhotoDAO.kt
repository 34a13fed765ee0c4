package com.caldaza.vault.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.caldaza.vault.entities.PhotoEntity

@Dao
interface PhotoDAO {
    /**
     * Album ID -1 marks the recycle bin, so getAlbumPhotos(-1) returns the same rows.
     */
    @Query("SELECT * FROM photos WHERE mAlbumID = :albumID")
    fun getAlbumPhotos(albumID: Long): LiveData<List<PhotoEntity?>?>?

    @Query("SELECT * FROM photos WHERE mDeletionTime < :timeNow")
    fun getAllExpiredPhotos(timeNow: Long): List<PhotoEntity?>?

    @Query("SELECT * FROM photos WHERE mAlbumID = -1")
    fun getPicturesFromRecycleBin(): LiveData<List<PhotoEntity?>?>?

    @Insert
    fun insertAll(photos: ArrayList<PhotoEntity?>?)

    @Delete
    fun deleteAll(photos: ArrayList<PhotoEntity?>?)

    @Query("UPDATE albums SET mPhotoCount = :photoCount")
    fun updateAlbumPhotoCount(photoCount: Int)

    /**
     * Removes only the photos rows for that album, not the album row.
     */
    @Query("DELETE FROM photos WHERE mAlbumID = :albumID")
    fun deletePhotosOfHidenAlbum(albumID: Long)

    /**
     * Newest photo by mTimeCreated; null when the album has none.
     */
    @Query("SELECT * FROM photos WHERE mAlbumID = :albumID ORDER BY mTimeCreated DESC LIMIT 1")
    fun getLastPhoto(albumID: Long): PhotoEntity?

    @Update
    fun updateAll(photos: ArrayList<PhotoEntity?>?)
}
