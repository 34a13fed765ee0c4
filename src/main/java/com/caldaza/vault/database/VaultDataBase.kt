/*
 * Holds one process-wide Room database file, vault.db, over the photo, album and break-in-attempt
 * tables, and hands out a DAO for each. Callers go through getInstance, which builds the database
 * on first use from the application context and caches it in the companion. destroyInstance clears
 * that cache, so the next getInstance call builds a new object.
 */
package com.caldaza.vault.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.caldaza.vault.daos.AlbumDAO
import com.caldaza.vault.daos.BreakInAttemptsDAO
import com.caldaza.vault.daos.PhotoDAO
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.BreakInAttemptEntity
import com.caldaza.vault.entities.PhotoEntity

@Database(
    entities = [
        PhotoEntity::class,
        AlbumEntity::class,
        BreakInAttemptEntity::class
    ],
    version = 6,
    exportSchema = false
)
abstract class VaultDataBase : RoomDatabase() {
    abstract fun photoDao(): PhotoDAO
    abstract fun albumDao(): AlbumDAO
    abstract fun biaDao(): BreakInAttemptsDAO

    companion object {
        private var INSTANCE: VaultDataBase? = null
        fun getInstance(context: Context): VaultDataBase {
            if (INSTANCE == null) {
                synchronized(VaultDataBase::class) {
                    // The application context keeps the cached singleton from holding an Activity;
                    // with destructive fallback, a version change that has no migration makes Room
                    // drop and recreate the tables, losing stored rows.
                    INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        VaultDataBase::class.java,
                        "vault.db"
                    ).fallbackToDestructiveMigration().build()
                }
            }
            return INSTANCE!!
        }

        fun destroyInstance() {
            INSTANCE = null
        }
    }
}
