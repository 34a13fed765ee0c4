package com.caldaza.vault.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.caldaza.vault.entities.AlbumEntity

@Dao
interface AlbumDAO {
    /**
     * Room re-emits this list whenever the album table changes.
     */
    @Query("SELECT * FROM ALBUM_TABLE WHERE ALBUM_TABLE.order_no <> -1 ORDER BY ORDER_NO")
    fun getAll(): LiveData<List<AlbumEntity>>

    @Query("SELECT * FROM ALBUM_TABLE WHERE ALBUM_TABLE.id = (:albumId)")
    fun getAlbumById(albumId: Long): AlbumEntity?

    @Query("SELECT * FROM ALBUM_TABLE WHERE ALBUM_TABLE.order_no <> -1 AND ALBUM_TABLE.is_ad = 0 ORDER BY ORDER_NO")
    fun getAllNoAds(): LiveData<List<AlbumEntity>>

    @Insert
    fun insert(album: AlbumEntity)

    @Update
    fun update(album: AlbumEntity)

    /**
     * Each album is updated by primary key, so saved order_no values set the order getAll
     * returns.
     */
    @Update
    fun reorder(albums: ArrayList<AlbumEntity>)

    @Delete
    fun delete(album: AlbumEntity)
}
