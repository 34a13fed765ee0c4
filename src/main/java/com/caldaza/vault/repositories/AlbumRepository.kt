package com.caldaza.vault.repositories

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import com.caldaza.vault.daos.AlbumDAO
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.entities.AlbumEntity
import java.io.File
import java.io.FileOutputStream
import java.util.Date

/**
 * Keeps the album table, folders and backup kit under one base folder on shared storage; database
 * work runs on AsyncTask so callers return before it finishes.
 */
class AlbumRepository(application: Application, getAds: Boolean = true) {
    var albumDao: AlbumDAO
    var allAlbums: LiveData<List<AlbumEntity>>
    var db: VaultDataBase
    /**
     * The leading slash is needed because addNewHiddenAlbum appends this straight onto the storage
     * path string.
     */
    val baseDirectory = "/.caldazaVault"
    val breakInAttemptsDirectory = ""

    var app: Application
    init {
        this.app = application
        db = VaultDataBase.getInstance(this.app)
        albumDao = db.albumDao()
        allAlbums = if (getAds) albumDao.getAll() else albumDao.getAllNoAds()
    }

    fun createBaseDirectory(): Boolean {
        var success = false
        if (isExternalStorageWritable()) {
                File(Environment.getExternalStorageDirectory(), this.baseDirectory).also {
                if (!it.exists()) {
                    it.mkdirs()

                    // registers the album for break-in attempts pictures
                    addNewHiddenAlbum(breakInAttemptsDirectory, -1L)
                }
            }
        }
        return success
    }


    /**
     * Two chained steps: a task with no path clears all tables, and its onPostExecute starts a
     * second task that deletes the whole base folder and then recreates it.
     */
    fun deleteEverything(quitDelegate: () -> Unit) {
        val rootPath: String = File(Environment.getExternalStorageDirectory(), this.baseDirectory).path
        DeleteFilesRecursivelyTask(
            true,
            rootPath,
            quitDelegate
        ).execute()
    }


    fun addNewHiddenAlbum(albumName: String, orderNo: Long): Boolean {
        var success = false
        var albumDirectory: File? = null
        // An empty name creates no folder; the entry is still inserted with id -1 and a path
        // ending in a slash.
        if (isExternalStorageWritable() && (albumName != "")) {
            albumDirectory = File(Environment.getExternalStorageDirectory(), "$baseDirectory/$albumName")
            if (!albumDirectory.isDirectory()) {
                albumDirectory.mkdir();
            }
        }

        val newAlbum = AlbumEntity()

        if (albumName == "") newAlbum.id = -1L

        val extStorage = Environment.getExternalStorageDirectory()
        newAlbum.mAlbumPath = "${extStorage.path}$baseDirectory/$albumName"
        newAlbum.mAlbumThumbnailPath = ""
        newAlbum.mImageCount = 0
        newAlbum.mLastModifiedDate = Date().time
        newAlbum.mOrderNo = orderNo
        newAlbum.mIsAd = false
        // Passing orderNo as a second argument is what lets the insert add an ad entry after it.
        DatabaseTask(albumDao, AlumDatabaseActions.INSERT).execute(newAlbum, orderNo)
        success = true
        return success
    }

    fun addAdEntry(orderNo: Long) {
        val adAlbumEntity = AlbumEntity()
        adAlbumEntity.mIsAd = true
        adAlbumEntity.mOrderNo = orderNo
        // No orderNo argument here, so inserting an ad never adds a further ad.
        DatabaseTask(albumDao, AlumDatabaseActions.INSERT).execute(adAlbumEntity)
    }


    /**
     * Returns false when the target folder already exists, in which case only the row is
     * updated, and when the folder cannot be renamed, in which case nothing changes. If storage
     * is not writable, nothing changes and it still returns true.
     */
    fun renameHiddenAlbum(newAlbum: AlbumEntity, oldName: String): Boolean {
        if (isExternalStorageWritable()) {

            // the new album folder
            val newFile = File(newAlbum.mAlbumPath)

            // get the old album folder itself
            val oldDir = File(Environment.getExternalStorageDirectory(), "$baseDirectory/$oldName")

            // the new folder exists, only update the db entry and return false
            if (newFile.exists()) {
                DatabaseTask(albumDao, AlumDatabaseActions.UPDATE).execute(newAlbum)
                return false
            }
            // the new folder does not exist, rename old one; if that fails the row is kept as it is
            if (!oldDir.renameTo(newFile)) return false
            // set the last modified date to now
            newAlbum.mLastModifiedDate = Date().time
            // the thumbnail path needs to be changed, as the path has changed
            val folderName = newAlbum.mAlbumPath!!.split("/").last()
            // Replaces only the old album folder at the start of the path, e.g. ".../Trips/a.jpg"
            // with oldName "Trips" and folder "Holidays" becomes ".../Holidays/a.jpg"; other
            // thumbnails (the lock picture, none) stay as they are.
            if (newAlbum.mAlbumThumbnailPath.startsWith("${oldDir.path}/")) newAlbum.mAlbumThumbnailPath = "${oldDir.parent}/$folderName" + newAlbum.mAlbumThumbnailPath.removePrefix(oldDir.path)
            // update the album in the db
            DatabaseTask(albumDao, AlumDatabaseActions.UPDATE).execute(newAlbum)
        }
        return true
    }

    fun reorderAlbums(albums: ArrayList<AlbumEntity>) {

        DatabaseTask(albumDao, AlumDatabaseActions.UPDATE_ALL).execute(albums)
    }


    fun getAlbumById(id: Long): AlbumEntity {
        val task = DatabaseTask(albumDao, AlumDatabaseActions.GET_BY_ID).execute(id)
        // get() blocks the calling thread until the lookup ends; a null result throws at the cast.
        return task.get() as AlbumEntity
    }

    fun deleteHiddenAlbum(album: AlbumEntity): Boolean {
        var success = false
        // The row delete and the folder delete are separate tasks, so one can run without the
        // other.
        DatabaseTask(albumDao, AlumDatabaseActions.DELETE).execute(album)
        if (isExternalStorageWritable()) {
            DeleteFilesRecursivelyTask().execute(album.mAlbumPath!!)
        }
        success = true
        return success
    }

    fun swapAlbums(mainAlbumEntity: AlbumEntity, secondaryAlbumEntity: AlbumEntity) {
        val orderNo: Long = mainAlbumEntity.mOrderNo
        mainAlbumEntity.mOrderNo = secondaryAlbumEntity.mOrderNo
        secondaryAlbumEntity.mOrderNo = orderNo
        // Two independent updates; the swap is not written as one transaction.
        DatabaseTask(albumDao, AlumDatabaseActions.UPDATE).execute(mainAlbumEntity)
        DatabaseTask(albumDao, AlumDatabaseActions.UPDATE).execute(secondaryAlbumEntity)
    }

    fun getAllAlbums(context: Context): ArrayList<AlbumEntity> {
        val albums = ArrayList<AlbumEntity>()
        val imagesCount = HashMap<String, Int>()

        // external media uri, which is images and videos
        val uri = MediaStore.Files.getContentUri("external")
        // only retrieve the file path; the first file found in each folder
        // becomes the thumbnail of that album
        val projection = arrayOf("_data")

        // no sort order
        val sortOrder = ""

        val cursor = app.contentResolver.query(
            uri, projection, "media_type=1 OR media_type=3", null, sortOrder
        )
        // a cursor for albums with images
        if (cursor != null) {
            while (cursor.moveToNext()) {
                var albumPath = cursor.getString(0)

                // get parent file, which is the folder
                albumPath = File(albumPath).parent!!
                // split it from "/" and get the last element
                val folderName = albumPath.split("/").last()

                // Albums are keyed by last folder name only, so folders with the same name under
                // different parents share one entry and one count.
                if (!imagesCount.containsKey(folderName)) {
                    val album = AlbumEntity()

                    // The id is the cursor position of the album's first file, valid only for this
                    // result, not a database id.
                    album.id = cursor.position.toLong()
                    album.mAlbumPath = albumPath

                    val imgPath = cursor.getString(0)
                    album.mAlbumThumbnailPath = imgPath
                    albums.add(album)
                    imagesCount[folderName] = 1
                } else {
                    imagesCount[folderName] = imagesCount[folderName]!!.plus(1)
                }
            }

            // add image count to each album
            var count = 0
            albums.forEach { album ->
                // indicate how many images each album has
                val albumName = album.mAlbumPath.split("/").last()
                album.mImageCount = imagesCount[albumName]!!
                count += album.mImageCount
            }

            // add alias album - display all media
            val allMedia = AlbumEntity()
            allMedia.mAlbumPath = "All Media"
            allMedia.mImageCount = count

            // get the first image path
            allMedia.mAlbumThumbnailPath = if (albums.isNotEmpty()) albums[0].mAlbumThumbnailPath else ""
            // Always placed first, with the sum of all counts. A null cursor returns an empty list
            // without this entry.
            albums.add(0, allMedia)
        }

        return albums
    }

    fun getPhotoCount(
        context: Context,
        albumPaths: ArrayList<String>
    ): Int {
        val uri = MediaStore.Files.getContentUri("external")
        val projection =
            arrayOf("count(*) as count")
        // One path matches files named "path.<ext>", e.g. "/s/a" matches "/s/a.jpg"; several paths
        // must match exactly. An empty list throws at albumPaths[0].
        val selection =
            if (albumPaths.size > 1)
                "_data in (" +
                        "${
                            albumPaths.joinToString(
                                ","
                            ) { "?" }
                        }" + ")"
            else
                "_data like ?"
        val selectionArgs =
            if (albumPaths.size > 1) albumPaths.toTypedArray() else arrayOf("${albumPaths[0]}.%")

        val cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        cursor?.moveToFirst()
        // A null cursor throws instead of reporting zero.
        return cursor?.getInt(0) ?: throw NullPointerException()
    }

    fun getAlbumThumbnail(context: Context, albumId: Int): String {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection =
            arrayOf("_data")
        // albums with no id will make albumId = -1
        val selection = if (albumId != -1) "bucket_id = $albumId" else null

        // sort ascending by id, only the first image is taken
        val cursor = context.contentResolver.query(uri, projection, selection, null, "_id asc limit 1")
        // A bucket with no images has no thumbnail: "", as for an album without one.
        if (cursor?.moveToFirst() == false) return ""
        return cursor?.getString(0) ?: throw NullPointerException()
    }

    @SuppressLint("StaticFieldLeak")
    fun deleteSharedImages(albumPath: String) {
        DeleteSharedImagesTask().execute(albumPath)
    }

    fun createBackupKitFile(): FileOutputStream {
        val backupKitFile = File(Environment.getExternalStorageDirectory(), "$baseDirectory/vault_backup_kit.pdf")
        if(!backupKitFile.exists()) {
            backupKitFile.createNewFile()
        }
        return FileOutputStream(backupKitFile)
    }

    fun getBackupKitFile(): File? {
        val backupKitFile = File(Environment.getExternalStorageDirectory(), "$baseDirectory/vault_backup_kit.pdf")
        return if(backupKitFile.exists()) backupKitFile else null
    }

    fun destroyBackupKitFile() {
        val backupKitFile = File(Environment.getExternalStorageDirectory(), "$baseDirectory/vault_backup_kit.pdf")
        if(backupKitFile.exists()) backupKitFile.delete()
    }

    fun isExternalStorageReadable(): Boolean {
        // A read-only mount counts as readable but not writable.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() ||
                Environment.MEDIA_MOUNTED_READ_ONLY == Environment.getExternalStorageState()
    }

    // Checks if a volume containing external storage is available
    // for read and write.
    fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    inner class DatabaseTask(albumDao: AlbumDAO, var action: AlumDatabaseActions):
        AsyncTask<Any?, Unit, Any?>() {

        var dao: AlbumDAO = albumDao
        var orderNo: Long = -1

        override fun doInBackground(vararg params: Any?): Any? {
            when (action) {
                AlumDatabaseActions.INSERT -> {
                    dao.insert(params[0] as AlbumEntity)
                    if (params.size > 1) orderNo = params[1] as Long
                }
                AlumDatabaseActions.DELETE -> dao.delete(params[0] as AlbumEntity)
                AlumDatabaseActions.UPDATE -> dao.update(params[0] as AlbumEntity)
                AlumDatabaseActions.UPDATE_ALL -> dao.reorder(params[0] as java.util.ArrayList<AlbumEntity>)
                AlumDatabaseActions.GET_BY_ID -> { return dao.getAlbumById(params[0] as Long) }
            }
            return null
        }

        override fun onPostExecute(result: Any?) {
            if (action == AlumDatabaseActions.INSERT) {
                // Ads go right after order 1 and after every multiple of 10: order 1 gives an ad
                // at 2, order 20 gives one at 21, and order 0 gives one at 1.
                if (orderNo != -1L) {
                    if (orderNo == 1L) {
                        addAdEntry(this.orderNo+1)
                    } else if (orderNo % 10L == 0L) {
                        addAdEntry(this.orderNo+1)
                    }
                }
            }
        }
    }

    inner class DeleteFilesRecursivelyTask(
        var quitApp: Boolean = false,
        chainItPath: String = "",
        var quitDelegate: () -> Unit = {}
    ): AsyncTask<String, Any, Any>() {

        var chainIt: String = chainItPath

        override fun doInBackground(vararg params: String): Any? {
            // No path means clear all tables instead of deleting files.
            if (params.isEmpty()) {
                db.clearAllTables()
            } else {
                File(params[0]).deleteRecursively()
            }
            return Any()
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            // Runs the chained folder delete after the tables are cleared; that task recreates the
            // folder and quits once the folder is deleted.
            if (this.chainIt != "") {
                DeleteFilesRecursivelyTask(true, "", quitDelegate).execute(this.chainIt)
            } else if (quitApp) {
                createBaseDirectory()
                quitDelegate.invoke()
            }
        }
    }

    inner class DeleteSharedImagesTask: AsyncTask<String, Any, Any>() {

        override fun doInBackground(vararg params: String): Any? {
            // Only direct children are checked; listFiles gives null when the path is not a
            // readable directory, so nothing is deleted.
            val files = File(params[0]).listFiles()
            if (files != null) {
                for (file in files) {
                    if (file.absolutePath.contains("_dcr"))
                        file.delete()
                }
            }

            return Any()
        }
    }
}
