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
     * Room re-emits this list whenever the albums table changes.
     */
    @Query("SELECT * FROM albums ORDER BY mPosition ASC")
    fun getAll(): LiveData<List<AlbumEntity?>?>?

    @Query("SELECT * FROM albums WHERE mAlbumID =:albumId")
    fun getAlbumById(albumId: Long): AlbumEntity?

    @Query("SELECT * FROM albums WHERE isStealth = 0 ORDER BY mPosition ASC")
    fun getAllNoAds(): LiveData<List<AlbumEntity?>?>?

    @Insert
    fun insert(album: AlbumEntity?)

    @Update
    fun update(album: AlbumEntity?)

    /**
     * Each album is updated by primary key, so saved mPosition values set the order getAll
     * returns.
     */
    @Update
    fun reorder(albums: ArrayList<AlbumEntity?>?)

    @Delete
    fun delete(album: AlbumEntity?)
}
