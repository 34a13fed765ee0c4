/*
 * Moves photos and videos between the device's shared media collection and encrypted album
 * folders, and keeps the app database's photo rows in step. An import reads each source and
 * derives a square JPEG thumbnail, plus a first frame for videos or a compressed preview for large
 * images. It encrypts every piece with its own random 16-byte IV through Encryption, then inserts
 * all new PhotoEntity rows in one background batch at the end. Sharing and export reverse this by
 * decrypting to plain files, while recycle-bin moves and restores only rewrite rows, after which
 * the inner AsyncTask recounts every album they touched. Long-running methods report progress
 * through integer callbacks that also carry status codes read from resources.
 */
package com.caldaza.vault.repositories

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.os.StatFs
import android.provider.MediaStore
import android.util.Log

import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData

import com.caldaza.vault.R
import com.caldaza.vault.daos.PhotoDAO
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.utils.Encryption

import id.zelory.compressor.Compressor

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Date
import java.util.Locale

import kotlin.math.pow

/**
 * A repository module for handling data operations.
 */
class PhotoRepository(context: Context, albumId: Long? = null) {

    var mContext: Context = context

    /**
     * Shared database instance; photoDao below comes from it and is handed to every
     * PhotoDatabaseOperations task.
     */
    var db: VaultDataBase = VaultDataBase.getInstance(mContext)

    var photoDao: PhotoDAO = db.photoDao()

    /**
     * Name of the camera capture file. An imported file with exactly this name is stored under its
     * import timestamp instead, so repeated captures get distinct album files.
     */
    val tempPicFileName = "tempPicFile.jpg"

    var encUtil: Encryption = Encryption(context)

    /**
     * Only its widthPixels is read, to size grid thumbnails.
     */
    var displayMetrics = context.resources.displayMetrics

    /**
     * Root of shared external storage, used only to build fsStats.
     */
    var path = File(Environment.getExternalStorageDirectory().toURI())

    /**
     * StatFs reports the figures read when it is built or restat, and nothing here calls restat,
     * so checkIfCanFitInStorage works from the free space at the time the repository was created.
     */
    var fsStats = StatFs(path.absolutePath)

    /**
     * Source of every IV: two per item from generateIVS, plus one more for a large image's
     * original or a video's first frame.
     */
    var randomGenerator = SecureRandom()

    /**
     * Null unless an albumId was passed; -1 selects the recycle-bin query instead of an album's
     * photos.
     */
    var allPhotos: LiveData<List<PhotoEntity>>? = null

    init {
        if(albumId != null)  allPhotos = if(albumId == -1L)   photoDao.getPicturesFromRecycleBin() else photoDao.getAlbumPhotos(albumId)
    }

    /**
     * Queries the shared Files collection for images and videos, newest first, and wraps each path
     * in a PhotoModel with its MediaStore _ID, which deletePictures takes as selection arguments.
     * The literal "All Media" drops the folder filter; any other albumPath is a LIKE prefix, so
     * files in its subfolders match too.
     */
    fun getPicsFromAlbum(context: Context, albumPath: String) : ArrayList<PhotoModel> {
        val images = arrayListOf<PhotoModel>()
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Video.Media.DURATION, MediaStore.Files.FileColumns._ID)
        val selection: String
        val selectionArgs: Array<String>?
        if(albumPath != "All Media") {
            selection = ("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " + MediaStore.Files.FileColumns.DATA + " like ? ")
            selectionArgs = arrayOf("$albumPath%")
        } else{
            selection = ("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")")
            selectionArgs = null
        }
        val cursor: Cursor? = context.contentResolver.query(
            collection,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        )
        // A null cursor leaves the result empty.
        if (cursor != null) {

            while (cursor.moveToNext()) {
                val path = cursor.getString(0)
                // Rows whose path has no dot are skipped.
                if (path.contains("."))  {
                    val entry = cursor.getString(0)
                    val duration = cursor.getString(1)
                    val pic = PhotoModel(entry)
                    // The DURATION column is null for images, so only videos get a formatted
                    // length; "95000" gives "01 : 35".
                    if(duration != null) {
                        pic.mVideoDuration = stringifyDuration(duration)
                    }
                    pic.mSysID = cursor.getString(2)
                    images.add(pic)
                }
            }
        }
        return images
    }

    /**
     * Same image-or-video query as getPicsFromAlbum, but with no folder filter, no ordering and
     * only the path column, so the models carry neither _ID nor duration.
     */
    fun getAllPictures(context: Context) : ArrayList<PhotoModel>{
        val images = arrayListOf<PhotoModel>()
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
        val selection = (MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)

        val cursor: Cursor? = context.contentResolver.query(
            collection,
            projection,
            selection,
            null,
            null
        )
        if (cursor != null) {

            while (cursor.moveToNext()) {
                val entry = cursor.getString(0)
                images.add(PhotoModel(entry))
            }
        }
        return images
    }

    /**
     * Deletes MediaStore rows by _ID with one "?" per id; three ids give the selection "_id in
     * (?,?,?)" with the ids as arguments.
     */
    fun deletePictures(pictures : ArrayList<String>, context: Context = mContext){
        val selectionArgs = pictures.toTypedArray()

        val placeHolders = selectionArgs.map{"?"}.joinToString(",")
        val collection = MediaStore.Files.getContentUri("external")
        val selection = (MediaStore.Images.Media._ID + " in (" + placeHolders + ")")
        context.contentResolver.delete(
            collection, selection, selectionArgs)
    }



    /**
     * Deletes files by path; the result of each delete is ignored.
     */
    fun deletePhotos(photos : ArrayList<String>){
      photos.forEach{File(it).delete()}
    }

    /**
     * Both overloads read the container's duration in milliseconds and format it with
     * stringifyDuration; the FileDescriptor form serves content URIs opened through a descriptor.
     */
    fun getVideoDuration(path: String): String {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(path)
        val durationMilli =  metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        return stringifyDuration(durationMilli)
    }

    fun getVideoDuration(fd: FileDescriptor): String {
        val metaRetriever = MediaMetadataRetriever()
        metaRetriever.setDataSource(fd)
        val durationMilli =  metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

        return stringifyDuration(durationMilli)
    }

    /**
     * Builds the grid thumbnail for a file as JPEG bytes at quality 100. The image is decoded
     * whole and center-cropped to a square; when decoding gives no bitmap and the name ends in mp4
     * or mov, a MICRO_KIND video thumbnail is taken instead. An EXIF rotation is then applied over
     * the square.
     */
    fun extractThumbnail(path: String) : ByteArray {

        // On a 1080-pixel-wide screen this is 180, so the thumbnail is 180 × 180.
        val dimension = displayMetrics.widthPixels / 6 // calculate to approximate constrain of grid
        val matrix = getRotationMatrix(path)
        var image = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path), dimension, dimension)
        if(image == null){
            val extension = path.split("/").last().split(".").last()
            if(extension.toLowerCase() == "mp4" || extension.toLowerCase() == "mov") {
                image = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND)
            }
        }

        if(matrix != null) {
            image = Bitmap.createBitmap(image, 0, 0, dimension, dimension, matrix, true)
        }
        val bos = ByteArrayOutputStream()


        image.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val data = bos.toByteArray()
        // The bitmap is recycled once its bytes are copied out, so it must not be used after this.
        image.recycle()
        return data
    }


    /**
     * Reads one frame of the video at path and returns it as JPEG bytes at quality 100; the
     * purpose decides whether it is cropped to the grid square and rotated.
     */
    fun extractVideoFrame(path: String, purpose: VideoExtractionPurpose) : ByteArray {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        val dimension = displayMetrics.widthPixels / 6
        // Takes the frame nearest to time 0 (not necessarily a sync frame). FIRST_FRAME keeps the
        // full resolution and is never rotated.
        var image = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST)
        if(purpose == VideoExtractionPurpose.THUMBNAIL) {
            image = ThumbnailUtils.extractThumbnail(image, dimension, dimension)
            // Only thumbnails are rotated
            val matrix = getRotationMatrix(path)
            if(matrix != null) {
                image = Bitmap.createBitmap(image, 0, 0, dimension, dimension, matrix, true)
            }
        }
        val bos = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val data = bos.toByteArray()
        image.recycle()
        return data
    }

    /**
     * The Compressor library scales and recompresses the source with its default settings; the
     * resulting bitmap is re-encoded as JPEG at quality 100 and becomes the main file of a large
     * image in importPhotos.
     */
    fun getPreviewImage(sourceFile: File) : ByteArray {
        val compressedFile = Compressor(mContext).compressToBitmap(sourceFile)
        val bos = ByteArrayOutputStream()

        compressedFile.compress(Bitmap.CompressFormat.JPEG, 100, bos)
        val data = bos.toByteArray()
        compressedFile.recycle()
        return data
    }

    /**
     * Returns a mutable list of two fresh 16-byte IVs: index 0 for the main file and index 1 for
     * the thumbnail. importPhotos appends a third for a large image's original.
     */
    fun generateIVS() : ArrayList<ByteArray>{
        val ivs = arrayOf(ByteArray(16), ByteArray(16))
        randomGenerator.nextBytes(ivs[0])
        randomGenerator.nextBytes(ivs[1])
        return arrayListOf(ivs[0], ivs[1])
    }

    /**
     * Encrypts each picked file into the album folder and queues one PhotoEntity per written item.
     * Every item adds exactly one entry to the returned list, in input order: true only when
     * written, false for an unsupported extension, an existing destination or a failed storage
     * check. The optional delegate gets the running count after each item and status codes at the
     * end, so callers must tell the two apart. Rows are inserted by a background task after the
     * loop, so this returns before they exist.
     */
    fun importPhotos(photos: ArrayList<PhotoModel>, albumEntity: AlbumEntity, vararg delegate: (Int) -> Unit) : ArrayList<Boolean> {
        val entities = arrayListOf<PhotoEntity>()
        var importCounter = 0
        var adCounter = 0
        val successList = arrayListOf<Boolean>()
        photos.forEachIndexed { index, photo ->
            val entity = PhotoEntity()
            entity.parentAlbumId = albumEntity.id
            val extension = photo.mPath.split("/").last().split(".").last()
            val lowerExt = extension.toLowerCase()
            if(!isCorrectFormat(lowerExt)) {
                // Items are handled in order and each adds one entry, so index always equals the
                // list size and add(index, …) appends.
                successList.add(index, false)
                return@forEachIndexed
            }
            // The name is the text before the first dot and the extension the text after the last,
            // so "/a/trip.v2.JPG" gives name "trip" and extension "jpg".
            val photoName = photo.mPath.split("/").last().split(".").first()
            entity.ext = lowerExt
            entity.timeStamp = Date().time
            // With timeStamp 12345, "tempPicFile.jpg" is stored as "12345.jpg" and its thumbnail
            // as "12345.jpg.thumb".
            entity.photoName = if (("$photoName.${lowerExt}") == tempPicFileName) "${entity.timeStamp}" else photoName
            entity.externalPath = photo.mPath
            if(entity.ext == "mp4"  || entity.ext == "mov") {
                entity.videoDuration = getVideoDuration(photo.mPath)
            }
            val assetPath = if (("$photoName.${lowerExt}") == tempPicFileName) "${albumEntity.mAlbumPath}/${entity.timeStamp}.$lowerExt" else "${albumEntity.mAlbumPath}/$photoName.$lowerExt"
            val file = File(assetPath)
            val albumThumb = if (("$photoName.${lowerExt}") == tempPicFileName) "${albumEntity.mAlbumPath}/${entity.timeStamp}.$lowerExt.thumb" else "${albumEntity.mAlbumPath}/$photoName.$lowerExt.thumb" // .thumb for compressed sized thumbnail
            val thumbFile = File(albumThumb)

            // An existing destination means an item of that name is already in the album; nothing
            // is written for it.
            if(!file.exists()) {
                val sourceFile = File(photo.mPath)
                var firstFrameFile: File? = null
                var firstFrameIV: ByteArray? = null
                val ivLists = generateIVS()
                var extractedThumbnail : ByteArray?
                var extractedFirstFrame : ByteArray? = null
                if (photo.mPath.toLowerCase().contains(".mp4") || photo.mPath.toLowerCase().contains(".mov")) {
                    // Videos keep two encrypted images beside the main file: the cropped thumbnail
                    // in .thumb and the full first frame in .ff.
                    extractedThumbnail = extractVideoFrame(photo.mPath, VideoExtractionPurpose.THUMBNAIL)
                    extractedFirstFrame = extractVideoFrame(photo.mPath, VideoExtractionPurpose.FIRST_FRAME)
                    val ffPath =  if (("$photoName.${lowerExt}") == tempPicFileName) "${albumEntity.mAlbumPath}/${entity.timeStamp}.$lowerExt.ff" else "${albumEntity.mAlbumPath}/$photoName.$lowerExt.ff" // .ff for first frame
                    firstFrameFile = File(ffPath)
                }
                else  {
                    extractedThumbnail = extractThumbnail(photo.mPath)
                }

                when {
                    (sourceFile.length().toDouble() > (1024.0).pow(2) &&
                        !photo.mPath.toLowerCase().contains(".mp4") &&
                        !photo.mPath.toLowerCase().contains(".mov")) -> {
                        // Encrypt image
                        val fullFilePath = if (("$photoName.${lowerExt}") == tempPicFileName) "${albumEntity.mAlbumPath}/${entity.timeStamp}.$lowerExt.full" else "${albumEntity.mAlbumPath}/$photoName.$lowerExt.full"
                        // Images over 1 MiB (1,048,576 bytes) are stored in three files: the
                        // Compressor preview as the main file under IV 0, the grid thumbnail in
                        // .thumb under IV 1, and the untouched original in .full under a third IV.
                        // getDecryptedImagesForSharing and exportItems read the .full file for
                        // such items.
                        val fullFile = File(fullFilePath)
                        val thirdIv = ByteArray(16)
                        randomGenerator.nextBytes(thirdIv)
                        ivLists.add(thirdIv)
                        val previewImage = getPreviewImage(sourceFile)
                        // The space check counts the original plus both encrypted images; if it
                        // fails nothing is written and the entity is left out, which the result
                        // list records as false.
                        val totalBlockSize = sourceFile.length() + extractedThumbnail.size + previewImage.size
                        if(checkIfCanFitInStorage(totalBlockSize)){
                            file.createNewFile()
                            thumbFile.createNewFile()
                            fullFile.createNewFile()
                            encUtil.enctyptThumbnail(extractedThumbnail , ivLists[1], thumbFile)
                            encUtil.enctyptThumbnail(previewImage, ivLists[0], file)
                            encUtil.encryptImage(sourceFile, ivLists[2], fullFile)
                            entity.compressed = true
                            entity.assetIV = ivLists[0]
                            entity.thumbIV = ivLists[1]
                            // For compressed items firstFrameIV holds the IV of the .full file,
                            // and sharing and export read it back for that.
                            entity.firstFrameIV = ivLists[2]
                            entities.add(entity)
                            importCounter++
                            if(delegate.isNotEmpty()){
                                delegate[0](importCounter)
                            }
                        }
                    }
                    else -> {
                        // Smaller images and every video land here, with the whole source
                        // encrypted as the main file. extractedFirstFrame is null for images, so
                        // it adds 0 to the size.
                        val totalBlockSize = sourceFile.length() + extractedThumbnail.size + (extractedFirstFrame?.size ?: 0)
                        if(checkIfCanFitInStorage(totalBlockSize)) {
                            file.createNewFile()
                            encUtil.encryptImage(sourceFile, ivLists[0], file)
                            thumbFile.createNewFile()
                            encUtil.enctyptThumbnail(extractedThumbnail, ivLists[1], thumbFile)
                            if(firstFrameFile != null) {
                                // The first frame gets its own fresh IV, kept in firstFrameIV;
                                // images leave that field null.
                                val ivFirstFrame = ByteArray(16)
                                randomGenerator.nextBytes(ivFirstFrame)
                                firstFrameIV = ivFirstFrame
                                firstFrameFile.createNewFile()
                                encUtil.enctyptThumbnail(extractedFirstFrame!!, ivFirstFrame, firstFrameFile)
                            }
                            entity.assetIV = ivLists[0]
                            entity.thumbIV = ivLists[1]
                            entity.firstFrameIV = firstFrameIV
                            entities.add(entity)
                            importCounter++
                            if(delegate.isNotEmpty()){
                                delegate[0](importCounter)
                            }
                        }
                    }
                }
                // Success only when the item was written, not when it did not fit in the storage.
                successList.add(index, entities.contains(entity))
                // A placeholder row named ".~ad" follows items at indices 0, 5, 10 and so on
                // whenever the destination was new, written or not; twelve new items add up to
                // three. adCounter tracks them apart from real imports.
                if(index % 5 == 0) {
                    val adEnt = PhotoEntity()
                    adEnt.photoName = ".~ad"
                    adEnt.parentAlbumId = albumEntity.id
                    entities.add(adEnt)
                    adCounter++
                }
            } else {
                // An item whose destination file already exists is counted as imported but, as
                // nothing is written or inserted, reported as false, so its original is kept.
                importCounter++
                delegate.firstOrNull()?.invoke(importCounter)
                successList.add(index, false)
            }
        }

        if(importCounter + adCounter < entities.size) {
            delegate.firstOrNull()?.invoke(mContext.resources.getInteger(R.integer.breakImportFromNotEnoughStorage))
        }

        // Any item rejected for its format or for space leaves importCounter below the input size
        // and triggers the notAllItemsImported code.
        if(importCounter < photos.size){
            delegate.firstOrNull()?.invoke(mContext.resources.getInteger(R.integer.notAllItemsImported))
        }
        // One task inserts real items and placeholders together; an empty list still runs the
        // task.
        PhotoDatabaseOperations(photoDao, DataBaseOperations.INSERT).execute(entities)
        return successList
    }

    /**
     * Imports items shared in from other apps as content URIs, adding one result entry per URI in
     * order. The extension comes from the MIME subtype, so "image/jpeg" gives "jpeg", and the name
     * from the last URI path segment. Videos are encrypted whole with a .thumb and .ff beside
     * them. Images are decoded, EXIF-rotated and re-encoded as JPEG at quality 50 for the main
     * file and 10 for the thumbnail, with no .full file, whatever subtype ext records. The
     * callback gets counts, then importPhotos's status codes.
     */
    fun importPicsFromExternalSource(uris: ArrayList<Parcelable>, albumEntity: AlbumEntity, contentResolver: ContentResolver, delegate : (Int) -> Unit) : ArrayList<Boolean>{
        var importCounter = 0
        var adCounter = 0
        val entities = arrayListOf<PhotoEntity>()
        val successList = arrayListOf<Boolean>()
        uris.forEachIndexed { index, parcelable ->
            val uri = parcelable as Uri
            Log.e("PATH", uri.path)
            // A URI without a known MIME type leaves extension null.
            val extension = contentResolver.getType(uri)?.split("/")?.last()
            Log.e("Test", extension)
            val descriptor: ParcelFileDescriptor? = contentResolver.openFileDescriptor(uri, "r") // read only as r flag
            val fd: FileDescriptor? = descriptor?.fileDescriptor
            val entity = PhotoEntity()
            entity.parentAlbumId = albumEntity.id
            entity.ext = extension?.toLowerCase(Locale.ROOT)
            // Unsupported types are reported false before any stream is opened.
            if(!isCorrectFormat(entity.ext!!)) {
                successList.add(index, false)
                return@forEachIndexed
            }
            entity.photoName = uri.path?.split("/")?.last()
            entity.timeStamp = Date().time
            // The real file path is looked up in MediaStore and used for the video file, its
            // frames and EXIF reads; images themselves are decoded from the URI stream.
            val externalPath = getPathFromUri(uri,!(extension == "mp4" || extension == "mov"))
            val ins = contentResolver.openInputStream(uri)
            val sourceFile = File(externalPath)
            val destination = File("${albumEntity.mAlbumPath}/${entity.photoName}.${entity.ext}")
            val thumbDestination = File("${albumEntity.mAlbumPath}/${entity.photoName}.${entity.ext}.thumb")
            val ivs = generateIVS()
            if(!destination.exists()) {
                when {
                    (entity.ext == "mp4" || entity.ext == "mov") -> {
                        val extractedThumbnail = extractVideoFrame(externalPath, VideoExtractionPurpose.THUMBNAIL)
                        val extractedFirstFrame = extractVideoFrame(externalPath, VideoExtractionPurpose.FIRST_FRAME)
                        val firstFrameFile = File("${albumEntity.mAlbumPath}/${entity.photoName}.${entity.ext}.ff")
                        val ivFirstFrame = ByteArray(16)
                        randomGenerator.nextBytes(ivFirstFrame)
                        entity.videoDuration = getVideoDuration(fd!!)
                        // The size check covers the source and both frames; when it fails nothing
                        // is written and no row is added.
                        val totalBlockSize = sourceFile.length() + extractedThumbnail.size + extractedFirstFrame.size
                        if(checkIfCanFitInStorage(totalBlockSize)) {
                            encUtil.encryptImage(sourceFile, ivs[0], destination)
                            encUtil.enctyptThumbnail(extractedThumbnail, ivs[1], thumbDestination)
                            encUtil.enctyptThumbnail(extractedFirstFrame, ivFirstFrame, firstFrameFile)
                            entity.assetIV = ivs[0]
                            entity.thumbIV = ivs[1]
                            entity.firstFrameIV = ivFirstFrame
                            entities.add(entity)
                            importCounter++
                            delegate(importCounter)
                        }
                    }
                    ((entity.ext!!.toLowerCase() == "jpg" || entity.ext!!.toLowerCase() == "jpeg"
                        || entity.ext!!.toLowerCase() == "png" || entity.ext!!.toLowerCase() == "webp"
                        || entity.ext!!.toLowerCase() == "bmp")) -> {
                        val compImgStream = ByteArrayOutputStream()
                        val thumbImgStream = ByteArrayOutputStream()

                        val bitmap = BitmapFactory.decodeStream(ins)
                        val matrix = getRotationMatrix(externalPath)
                        val orientedBitmap: Bitmap = if(matrix != null) {Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)} else bitmap

                        orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, compImgStream)
                        orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 10, thumbImgStream)

                        // Only the two compressed images are counted, since the source file itself
                        // is not copied.
                        if(checkIfCanFitInStorage((compImgStream.size() + thumbImgStream.size()).toLong())) {
                            encUtil?.encryptImage(compImgStream.toByteArray(), ivs[0], destination)
                            encUtil?.enctyptThumbnail(thumbImgStream.toByteArray(), ivs[1], thumbDestination)
                            entity.assetIV = ivs[0]
                            entity.thumbIV = ivs[1]
                            entities.add(entity)
                            importCounter++
                            delegate(importCounter)
                        }

                    }
                }
                // True once the destination was new, whether or not the storage check let the item
                // be written.
                successList.add(index, true)

                // Ad Logic
                if(index % 5 == 0) {
                    // Same placeholder rule as importPhotos: one after each new item at an index
                    // divisible by 5.
                    val adEnt = PhotoEntity()
                    adEnt.photoName = ".~ad"
                    adEnt.parentAlbumId = albumEntity?.id
                    entities.add(adEnt)
                    adCounter++
                }
            } else {
                importCounter++
                delegate(importCounter)
                // As in importPhotos, an already existing destination is counted as imported but
                // reported as false.
                successList.add(index, false)
            }

            // Closed per item; a rejected type returns before the stream is opened, so none is
            // left open on that path.
            ins?.close()
        }


        if(importCounter + adCounter < entities.size) {
            delegate(mContext.resources.getInteger(R.integer.breakImportFromNotEnoughStorage))
        }

        if(importCounter < uris.size){
            delegate(mContext.resources.getInteger(R.integer.notAllItemsImported))
        }
        PhotoDatabaseOperations(photoDao, DataBaseOperations.INSERT).execute(entities)
        return successList
    }



    fun getDecryptedImagesForSharing(items : ArrayList<PhotoModel>, progDelegate: (Int) -> Unit): ArrayList<Uri> {
        var progCounter = 0
        val uris = arrayListOf<Uri>()
        items.forEach{
            // mPath points at the main file. Compressed items decrypt the .full original beside it
            // with mFirstFrameIV, others decrypt the main file with mAssetIV.
            val encryptedFile = File(if(it.mIsCompressed) it.mPath + ".full" else it.mPath.replace(".thumb",""))

            val nameList = it.mPath.split(".")
            // "_dcr" goes before the last dot, e.g. "/v/a/x.jpg" gives "/v/a/x_dcr.jpg", so the copy
            // stays in the album folder even when a folder name has a dot.
            val name = nameList.dropLast(1).joinToString(".")+"_dcr."+nameList.last()
            val decryptedFile = File(name)


            // The encrypted file's length stands in for the size of the plain copy in the space
            // check.
            if(checkIfCanFitInStorage(encryptedFile.length())) {
                encUtil?.decryptImage(encryptedFile, if(it.mIsCompressed!!) it.mFirstFrameIV!! else it.mAssetIV!!, decryptedFile)
                uris.add(Uri.parse("file://$name"))
                progCounter++
                progDelegate(progCounter)
            }
        }
        return uris
    }

    /**
     * Imports the camera file into the album; its fixed name makes importPhotos store it under its
     * timestamp, and no progress is reported since no delegate is passed. createTempPicFile
     * creates the same path.
     */
    fun savePhotoFromCamera(albumEntity: AlbumEntity){
        val path: File? = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        importPhotos(arrayListOf(PhotoModel("$path/$tempPicFileName")), albumEntity)
    }

    /**
     * Writes JPEG bytes unencrypted into a fixed hidden folder on shared storage and inserts a row
     * for them with parentAlbumId -1 and no IVs. The folder has to exist already, since
     * FileOutputStream does not create directories.
     */
    fun saveBreakInAttemptPic(data: ByteArray) {
        val photoEntity = PhotoEntity()
        val timeStamp = Date().time
        photoEntity.parentAlbumId = -1
        photoEntity.timeStamp = timeStamp
        photoEntity.ext = "jpg"
        photoEntity.photoName = "$timeStamp"
        val folder = File(Environment.getExternalStorageDirectory(),"/.vaultHiddenAlbums/__breakInPictures__")
        val outputStream = FileOutputStream(folder.toString()+"/"+timeStamp+".jpg")
        val dataIS = ByteArrayInputStream(data)
        // The orientation is read from the bytes themselves; a rotated image is decoded, turned
        // and re-encoded at quality 100, any other is written unchanged.
        val orientation = ExifInterface(dataIS).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED)
        val rotation = exifToDegrees(orientation = orientation)
        var matrix = Matrix()
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        if(rotation != 0f){
            matrix.preRotate(rotation)
            val rotatedBitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val byteStream = ByteArrayOutputStream()
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream)
            val byteArray = byteStream.toByteArray()
            rotatedBitmap.recycle()
            outputStream.write(byteArray)
        }
        else{
            outputStream.write(data)
        }
        outputStream.close()

        PhotoDatabaseOperations(photoDao, DataBaseOperations.INSERT).execute(arrayListOf(photoEntity))

    }

    /**
     * Lists files whose extension is exactly "jpg" in a folder, without touching the database; a
     * missing folder gives an empty list.
     */
    fun getPicsFromHiddenAlbum(albumPath: String) : ArrayList<PhotoModel> {
        val dir = File(albumPath)
        var pics = arrayListOf<PhotoModel>()
        if (dir.exists()) {
            pics = ArrayList(dir.listFiles().filter { it.extension == "jpg" }.map{PhotoModel(it.absolutePath)})
        }
        return pics
    }

    /**
     * Only rewrites rows: each keeps its album id and the path of its file in that album, then
     * moves to album -1 with the deletion time. Files stay where they are, which deleteHiddenPics
     * relies on through originalPath. The UPDATE task recounts each original album afterwards.
     */
    fun movePicsToRecycleBin(pictures : ArrayList<PhotoEntity>, albumEntity: AlbumEntity) {
        pictures.forEach{
            it.originalParentAlbumId = it.parentAlbumId
            it.originalPath = "${albumEntity.mAlbumPath}/${it.photoName}.${it.ext}"
            it.parentAlbumId = -1L
            it.timeDeleted = Date().time
        }
        PhotoDatabaseOperations(photoDao, DataBaseOperations.UPDATE).execute(pictures)
    }

    /**
     * Returns rows to their original albums and counts them per album. The first row for an album
     * counts 1 and later ".~ad" rows are not added, so [photo, .~ad, photo] for album 7 gives {7:
     * 2}. originalParentAlbumId is cleared before the update, so only the restored albums are
     * recounted.
     */
    fun restoreFromRecycleBin(pictures : ArrayList<PhotoEntity>) : HashMap<Long, Int>{
        val updatedAlbumIds =  HashMap<Long, Int>()
        pictures.forEach{
            it.originalPath = ""
            it.parentAlbumId = it.originalParentAlbumId
            it.originalParentAlbumId = null
            it.timeDeleted = 0L
            // The !! assumes every restored row had an original album recorded by
            // movePicsToRecycleBin.
            if(!updatedAlbumIds.containsKey(it.parentAlbumId)) updatedAlbumIds[it.parentAlbumId!!] = 1  else if(it.photoName != ".~ad") updatedAlbumIds[it.parentAlbumId!!] = updatedAlbumIds[it.parentAlbumId]!!+1
        }
        PhotoDatabaseOperations(photoDao, DataBaseOperations.UPDATE).execute(pictures)
        return updatedAlbumIds
    }



    fun deleteHiddenPics(pictures: ArrayList<PhotoEntity>){
        // originalPath is only set by movePicsToRecycleBin and cleared to "" on restore, so this
        // only reaches files of items in the recycle bin. Its thumbnail, full-size original and
        // first frame go with it.
        pictures.forEach{ p -> listOf("", ".thumb", ".full", ".ff").forEach { File(p.originalPath.toString() + it).delete() } }
        PhotoDatabaseOperations(photoDao, DataBaseOperations.DELETE).execute(pictures)
    }

    /**
     * Removes every row of the album in the background; no files are deleted here.
     */
    fun deletetePhotosOfHiddenAlbum (albumId: Long) {
        PhotoDatabaseOperations(photoDao, DataBaseOperations.DELETE_ALL_IN_ALBUM).execute(albumId)
    }

    /**
     * Gives an empty camera file in the app's pictures folder, replacing any earlier one, or null
     * when shared storage is not mounted writable.
     */
    fun createTempPicFile(): File? {
        val path: File? = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val picFile = File("$path/$tempPicFileName")
        if (isExternalStorageWritable()) {
            if (!picFile.exists()) {
                picFile.createNewFile()
            } else {
                picFile.delete()
                picFile.createNewFile()
            }
            return picFile
        }
        return null
    }

    /**
     * Free space is available blocks times block size and must exceed the request strictly: 1,000
     * blocks of 4,096 bytes give 4,096,000, so a request of exactly 4,096,000 bytes is refused.
     */
    fun checkIfCanFitInStorage(sizeToBeWritten: Long) : Boolean {
         return fsStats.availableBlocksLong * fsStats.blockSizeLong > sizeToBeWritten

    }

    /**
     * Blocks the calling thread through get() until the background query, run with the current
     * time, has finished.
     */
    fun getExpiredPhotos(): List<PhotoEntity> {
        return PhotoDatabaseOperations(photoDao, DataBaseOperations.GET_EXPIRED).execute().get() as List<PhotoEntity>

    }

    /**
     * Decrypts each item back into shared storage, registers it in MediaStore and asks the media
     * scanner to pick it up. Items whose source path contains the app's package go to DCIM/Camera
     * under their stored name; others go back to their source path unless a file already exists
     * there. The callback gets the item's index, not a count, and is called for skipped items too.
     */
    fun exportItems(items : ArrayList<PhotoModel>, progDelegate: (Int) -> Unit) {
        val dcimFolder = "${Environment.getExternalStorageDirectory()?.absolutePath}/DCIM"
        items.forEachIndexed{index, it ->
            val newItemValues = ContentValues()
            val fileName = it.mPath.split("/").last()
            val fileNameParts = fileName.split(".")
            // The part after the first dot of the file name, so "x.jpg" gives "jpg"; it completes
            // the MIME type.
            val fileExtension = fileNameParts[1]
            newItemValues.put(MediaStore.MediaColumns.TITLE, fileNameParts.first())
            newItemValues.put(MediaStore.MediaColumns.MIME_TYPE, (if(it.isImage) "image/" else "video/") + fileExtension)
            newItemValues.put(
                MediaStore.MediaColumns.DATE_ADDED,
                System.currentTimeMillis() / 1000
            )
            // Items with no recorded source path have nowhere to go and are skipped.
            if(it.mExternalPath == null) {
                progDelegate(index)
                return@forEachIndexed
            }
            val exportFile : File = when {
                (it.mExternalPath!!.contains("com.caldaza.vault")) -> {
                    // Save file to the camera folder
                    File ("$dcimFolder/Camera/$fileName")
                }
                else -> {
                    val f = File(it.mExternalPath!!)
                    if(f.exists()) { // Do not export if file already exists
                        progDelegate(index)
                        return@forEachIndexed
                    }
                    else {
                        f
                    }
                }
            }

            exportFile.createNewFile()
            // Same source as getDecryptedImagesForSharing: the .full original under firstFrameIV
            // for compressed items, otherwise the main file under assetIV.
            encUtil.decryptImage(if(it.mIsCompressed) File(it.mPath + ".full") else  File(it.mPath.replace(".thumb","")),
                if(it.mIsCompressed) it.mFirstFrameIV!! else it.mAssetIV!! , exportFile)

            if(it.isImage) {
                newItemValues.put(MediaStore.Images.Media.DATA, exportFile.absolutePath)
            } else {
                newItemValues.put(MediaStore.Video.Media.DATA, exportFile.absolutePath)
            }
            // Write file to system gallery
            val uri: Uri? = mContext.contentResolver.insert(
                if(it.isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newItemValues
            )
            mContext.sendBroadcast(
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            )
            progDelegate(index)
        }
    }

    /**
     * Blocks the calling thread through get() until the background query for the album has
     * returned.
     */
    fun getLastPhoto(albumId: Long) : PhotoEntity? {
        return PhotoDatabaseOperations(photoDao, DataBaseOperations.GET_LAST_PHOTO).execute(albumId).get() as PhotoEntity?
    }

    /* Checks if external storage is available to at least read */
    fun isExternalStorageReadable(): Boolean {
        return Environment.getExternalStorageState() in
                setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)
    }

    /* Checks if external storage is available for read and write */
    fun isExternalStorageWritable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Returns a matrix only for EXIF orientations of 90, 180 or 270 degrees; any other value,
     * including a missing tag, gives null so callers skip the extra bitmap copy.
     */
    private fun getRotationMatrix(path: String): Matrix? {
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED)
        Log.e("ORIENTATION", orientation.toString())
        val rotation = exifToDegrees(orientation = orientation)
        val matrix = Matrix()
        if(rotation != 0f){
            matrix.preRotate(rotation)
            return matrix
        }
        else return null

    }

    /**
     * Mirrored and transposed orientations also map to 0, so they are left uncorrected.
     */
    private fun exifToDegrees(orientation: Int): Float {
        return if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { 90f }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) { 180f }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) { 270f }
        else { 0f }
    }

    /**
     * Resolves a content URI to the file path held in MediaStore's data column of its first row. A
     * null cursor makes the !! throw instead of returning a path.
     */
    private fun getPathFromUri(uri: Uri, isImage: Boolean): String {
        val projection =
            if (isImage) {
                arrayOf(MediaStore.Images.Media.DATA)
            } else {
                arrayOf(MediaStore.Video.Media.DATA)
            }


        val cursor = mContext.contentResolver.query(uri, projection, null, null, null)
        // Images and Video DATA both name the "_data" column, so one index lookup serves both
        // projections.
        val column_index = cursor?.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor?.moveToFirst()

        val path = cursor?.getString(column_index!!)!!
        cursor?.close()
        return path
    }

    /**
     * Turns a millisecond count into "hh : mm : ss", leaving out hours under one hour. 3,725,000
     * gives 3725 seconds, so 1 hour, 2 minutes and 5 seconds, "01 : 02 : 05"; 65,000 gives "01 :
     * 05" and 0 gives "00 : 00". A string that is not an integer throws.
     */
    fun stringifyDuration(durationMilli: String): String {
        val durationInSeconds = durationMilli.toBigInteger().div(BigInteger("1000"))
        val minutes = durationInSeconds.div(BigInteger("60")).mod(BigInteger("60")).toInt()
        val seconds = durationInSeconds.mod(BigInteger("60")).toInt()
        val hours = durationInSeconds.div(BigInteger("3600")).toInt()
        val fHours =
            if(hours > 0) {
                val bufferFHours = if(hours < 10) "0" else ""
                "$bufferFHours$hours : "
            } else ""
        val fMinutes =
            if(minutes > 0) {
                val bufferFMinutes = if (minutes < 10) "0" else ""
                "$bufferFMinutes$minutes : "
            } else "00 : "
        val fSeconds =
            if(seconds > 0) if(seconds < 10) "0$seconds" else "$seconds" else "00"
        return "$fHours$fMinutes$fSeconds"

    }

    /**
     * Matches exact lowercase names only, so callers lowercase first.
     */
    private fun isCorrectFormat(ext: String): Boolean {
        return (ext == "jpg"  ||
                ext == "jpeg" ||
                ext == "png"  ||
                ext == "webp" ||
                ext == "bmp"  ||
                ext == "mp4"  ||
                ext == "mov")
    }

    /**
     * Runs one DAO call off the main thread. As AsyncTask requires, each instance executes only
     * once, so every call site creates a new one; get() on the task gives what doInBackground
     * returned.
     */
    inner class PhotoDatabaseOperations(var photoDao: PhotoDAO, var operation: DataBaseOperations) : AsyncTask<Any, Any, Any>() {

        /**
         * params[0] must match the operation: a Long id for GET_ALL, DELETE_ALL_IN_ALBUM,
         * UPDATE_PHOTO_COUNT and GET_LAST_PHOTO, an ArrayList of PhotoEntity for INSERT, DELETE and
         * UPDATE. The returned value is what get() yields.
         */
        override fun doInBackground(vararg params: Any): Any? {

            when (operation) {
                DataBaseOperations.GET_ALL -> {
                    return photoDao.getAlbumPhotos(params[0] as Long)
                }
                DataBaseOperations.INSERT -> {
                    photoDao.insertAll(params[0] as ArrayList<PhotoEntity>)
                }
                DataBaseOperations.DELETE -> {
                    photoDao.deleteAll(params[0] as ArrayList<PhotoEntity>)
                }
                DataBaseOperations.DELETE_ALL_IN_ALBUM -> {
                    photoDao.deletePhotosOfHidenAlbum(params[0] as Long)
                }
                DataBaseOperations.UPDATE -> {
                    photoDao.updateAll(params[0] as ArrayList<PhotoEntity>)
                    // UPDATE hands back its own list so onPostExecute can see which albums
                    // changed.
                    return params[0]
                }
                DataBaseOperations.UPDATE_PHOTO_COUNT -> {
                    photoDao.updateAlbumPhotoCount(params[0] as Long)
                }

                DataBaseOperations.GET_EXPIRED -> {
                    return photoDao.getAllExpiredPhotos(Date().time)
                }
                DataBaseOperations.GET_LAST_PHOTO -> {
                    return photoDao.getLastPhoto(params[0] as Long)
                }
            }
            return null
        }

        /**
         * Runs on the main thread after the background work has finished; each album recount
         * becomes its own task.
         */
        override fun onPostExecute(result: Any?) {
            // Recounts each album the updated photos left or came back to; -1 is the recycle bin.
            if (operation == DataBaseOperations.UPDATE) {
                (result as ArrayList<PhotoEntity>).flatMap { listOfNotNull(it.parentAlbumId, it.originalParentAlbumId) }.filter { it != -1L }.distinct().forEach {
                    // Moving photos of albums 3 and 5 into the bin gives parent -1 and originals 3
                    // and 5, so albums 3 and 5 are recounted once each.
                    PhotoDatabaseOperations(photoDao, DataBaseOperations.UPDATE_PHOTO_COUNT).execute(it)
                }
            }

        }
    }

    /**
     * Chooses between the cropped, rotated grid thumbnail and the full unrotated first frame in
     * extractVideoFrame.
     */
    enum class VideoExtractionPurpose {
        THUMBNAIL, FIRST_FRAME
    }

}
