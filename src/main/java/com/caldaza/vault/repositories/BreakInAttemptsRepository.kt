/*
 * Records break-in attempts: a camera JPEG is written into a folder on external storage, and a
 * matching row is inserted through the DAO. Every database call goes through the inner
 * BIADatabaseTask, an AsyncTask that runs one DAO operation off the main thread. For
 * GET_UNENCRYPTED, its result flows back into encryptBias, which shrinks each stored picture,
 * encrypts it with a fresh IV, deletes the JPEG and queues an UPDATE. The constructor must finish
 * first, because it sets the DAO, LiveData sources, storage stats and encryption helper that every
 * method shares.
 */
package com.caldaza.vault.repositories

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.util.Log

import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData

import com.caldaza.vault.daos.BreakInAttemptsDAO
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.entities.BreakInAttemptEntity
import com.caldaza.vault.utils.Encryption

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.Date

/**
 * BreakInAttemptsRepository takes care of saving break in attempts to {@link VaultDataBase}
 * and to the file system.
 */
class BreakInAttemptsRepository(application: Application, context: Context) {
    lateinit var app: Application
    lateinit var db: VaultDataBase
    lateinit var biaDao: BreakInAttemptsDAO
    lateinit var biaItems: LiveData<List<BreakInAttemptEntity>>
    lateinit var notifications: LiveData<Int>
    lateinit var path: File
    /**
     * Describes the external storage root as measured when the constructor ran; nothing here calls
     * restat, so checkIfCanFitInStorage sees the free space from that snapshot.
     */
    lateinit var fsStats: StatFs
    /**
     * Joined to the external storage root; saveBreakInAttempt names the files inside it by
     * millisecond timestamp.
     */
    val baseBIADirectory = "/.caldazaVault/__breakInPictures__"
    lateinit var encUtil: Encryption
    /**
     * Only extractReduced reads it, to size thumbnails to half the screen width.
     */
    var displayMetrics: DisplayMetrics?

    init {
        path = File(Environment.getExternalStorageDirectory().toURI())
        fsStats = StatFs(path.absolutePath)

        val resources = context.resources
        displayMetrics = resources.displayMetrics
        app = application
        db = VaultDataBase.getInstance(app)
        biaDao = db.biaDao()
        biaItems = biaDao.getAll()
        notifications = biaDao.checkForNotifications()
        encUtil = Encryption(context)
        // Runs last so the folder exists before any picture is saved; if storage is not mounted
        // writable, nothing is created.
        createBIADirectory()
    }

    fun createBIADirectory() {
        if (isExternalStorageWritable()) {
            val file = File(Environment.getExternalStorageDirectory(), baseBIADirectory)
            if (!file.exists()) {
                file.mkdirs()
            }
        }
    }

    /**
     * Decodes and writes the file on the caller's thread, and only the insert is deferred. Two
     * calls in the same millisecond target the same file, so the second overwrites the first.
     */
    fun saveBreakInAttempt(data: ByteArray, orientation: Int) {
        val bia = BreakInAttemptEntity()
        val timestamp = Date().time
        val file = File(Environment.getExternalStorageDirectory(),
                        baseBIADirectory + "/" + timestamp + ".jpg")
        val outPutStream = FileOutputStream(file)

        val matrix = Matrix()
        val unrotatedBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)

        // just save the picture if the orientation is not specified
        if (orientation != 0) {
            // The orientation is taken as degrees, e.g. 90 turns the decoded image a quarter turn
            // clockwise. The result is re-encoded at JPEG quality 100, so the file holds a new
            // encoding rather than the camera bytes.
            matrix.preRotate(orientation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(unrotatedBitmap,
                                                   0,
                                                   0,
                                                   unrotatedBitmap.width,
                                                   unrotatedBitmap.height,
                                                   matrix,
                                                   true)

            val byteOutPutStream = ByteArrayOutputStream()
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutPutStream)

            val rotatedDataToWrite = byteOutPutStream.toByteArray()
            // Freed as soon as its bytes are copied out, before the file write.
            rotatedBitmap.recycle()
            outPutStream.write(rotatedDataToWrite)
        }else {
            outPutStream.write(data)
        }

        outPutStream.close()

        // The iv and encrypted fields keep their entity defaults here; encryptBias fills them in
        // later.
        bia.notified = 0
        bia.picturePath = file.path
        bia.dateCreated = timestamp

        // The insert runs on a background thread, so this method returns before the row exists.
        BIADatabaseTask(biaDao, BIADatabaseOperations.INSERT).execute(arrayListOf(bia))
    }

    /**
     * Each instance runs one DAO operation. The list operations expect an ArrayList of entities as
     * the first argument to execute, and the others take none.
     */
    inner class BIADatabaseTask(biaDao: BreakInAttemptsDAO,
                                operation: BIADatabaseOperations
                                ): AsyncTask<Any, Unit, Any?>() {
        var operation: BIADatabaseOperations
        var dao: BreakInAttemptsDAO

        init {
            this.dao = biaDao
            this.operation = operation
        }

        /**
         * Only GET_UNENCRYPTED yields a result; every other branch returns null.
         */
        override fun doInBackground(vararg params: Any?): Any?{
            when(operation) {
                BIADatabaseOperations.INSERT -> dao.insert(params[0] as ArrayList<BreakInAttemptEntity>)
                BIADatabaseOperations.DELETE -> dao.delete(params[0] as ArrayList<BreakInAttemptEntity>)
                BIADatabaseOperations.UPDATE -> dao.update(params[0] as ArrayList<BreakInAttemptEntity>)
                BIADatabaseOperations.CLEAR_NOTIFICATIONS -> dao.clearNotifications()
                BIADatabaseOperations.GET_UNENCRYPTED -> return dao.getUnencrypted()
                else -> {}
            }

            return null
        }

        /**
         * Runs on the main thread after doInBackground ends, so encryptBias and its bitmap work
         * run there too.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            if (operation == BIADatabaseOperations.GET_UNENCRYPTED) {
                encryptBias( result as List<BreakInAttemptEntity>)
            }
        }
    }

    /**
     * Returns as soon as the lookup task is queued; the encrypting and the UPDATE happen later
     * through onPostExecute.
     */
    suspend fun updateEncrypted() {
        BIADatabaseTask(biaDao, BIADatabaseOperations.GET_UNENCRYPTED).execute()
    }

    private fun encryptBias(bias: List<BreakInAttemptEntity>) {
        val toBeUpdated = ArrayList<BreakInAttemptEntity>()
        bias.forEach {
            val originalFile = File(it.picturePath)
            val reduced = extractReduced(it.picturePath)

            // A new random 16-byte IV for each picture, stored on the entity alongside the
            // encrypted file.
            val iv = ByteArray(16)
            val rand = SecureRandom()
            rand.nextBytes(iv)

            // Removes every ".jpg" in the path, e.g. .../123.jpg becomes .../123, so the encrypted
            // file sits beside the JPEG.
            val encryptFile =  File(it.picturePath.replace(".jpg",""))

            // Only the reduced size is checked. An entity that does not fit keeps its JPEG, flags
            // and path, and is left out of the UPDATE list.
            if (checkIfCanFitInStorage(reduced.size.toLong())) {
                encUtil.enctyptThumbnail(reduced, iv, encryptFile)
                it.iv = iv
                it.encrypted = 1
                it.picturePath = encryptFile.path
                originalFile.delete()
                toBeUpdated.add(it)
            }
        }
        // Queued even when toBeUpdated is empty.
        BIADatabaseTask(biaDao, BIADatabaseOperations.UPDATE).execute(toBeUpdated)
    }

    private fun getRotationMatrix(path: String): Matrix? {
        val exifInterface = ExifInterface(path)
        // Undefined, normal, flip and transpose values map to 0 in exifToDegrees, so only plain
        // 90, 180 and 270 rotations get a matrix.
        val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        Log.e("ORIENTATION", orientation.toString())
        val rotation = exifToDegrees(orientation)
        val imageMatrix = Matrix()
        if (rotation == 0.0f)
            return null
        else {
            imageMatrix.preRotate(rotation)
            return imageMatrix
        }
    }

    private fun exifToDegrees(exifOrientation: Int): Float {
        return if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            90f
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            180f
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            270f
        } else 0f
    }

    private fun extractReduced(path: String): ByteArray {

        // Side of the square thumbnail, e.g. a screen 1080 pixels wide gives 540 by 540.
        val side = displayMetrics!!.widthPixels / 2

        val rotateMatrix = getRotationMatrix(path)
        // extractThumbnail centre-crops and scales to side by side before any rotation, so
        // rotating the square keeps its size.
        var bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), side, side)
        if (rotateMatrix != null) {
            bitmap = Bitmap.createBitmap(bitmap, 0 ,0 ,side, side, rotateMatrix, true);

        }
        val byteOutPutStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutPutStream)

        val data = byteOutPutStream.toByteArray()
        bitmap.recycle()
        return data
    }
    /**
     * deleteBreakInAttempt deletes the break in attempt and the picture associated with it.
     *
     * @param attempts break in attempt entity to be deleted.
     */
    fun deleteBreakInAttempt(attempts: ArrayList<BreakInAttemptEntity>) {
        // Files are removed before the rows; a failed file delete is ignored and the row is still
        // deleted.
        attempts.forEach{attempt ->
            val imageFile = File(attempt.picturePath)
            imageFile.delete()
        }
        BIADatabaseTask(biaDao, BIADatabaseOperations.DELETE).execute(attempts)
    }

    /**
     * clearNotifications clears all notifications on the database
     */
    fun clearNotifications() {
        BIADatabaseTask(biaDao, BIADatabaseOperations.CLEAR_NOTIFICATIONS).execute()
    }

    /**
     * isExternalStorageReadable checks if  external storage is readable
     *
     * @return bool
     */
    fun isExternalStorageReadable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() ||
                Environment.MEDIA_MOUNTED_READ_ONLY == Environment.getExternalStorageState()
    }

    /**
     * isExternalStorageWritable checks if  external storage is writeable
     *
     * @return bool
     */
    fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * checkIfCanFitInStorage checks if the bytestream can fit in the phones storage
     *
     * @param sizeToBeWritten long representing the byte size to be written
     */
    private fun checkIfCanFitInStorage(sizeToBeWritten:Long): Boolean {
        // e.g. 4096-byte blocks times 1000 available blocks gives 4,096,000 bytes; the size must
        // be strictly below that.
        val freeBytes:Long = fsStats.blockSizeLong * fsStats.availableBlocksLong
        return freeBytes > sizeToBeWritten
    }

}
