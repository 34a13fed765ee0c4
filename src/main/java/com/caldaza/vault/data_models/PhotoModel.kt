package com.caldaza.vault.data_models

import java.io.Serializable
import java.util.Date
import javax.crypto.Cipher

/**
 * This Data model is used to represent a photo/video
 *
 *
 * The primary difference between this and the Photo/Video Entity
 * is that this object has additional field that facilitates calculations
 * that do not belong in the entity like Decryption Cipher and Expiry
 * time intervals
 */
class PhotoModel(
    path: String,
    videoDurtion: String = "",
    deletionTime: Long = 0,
    isCompressed: Boolean = false,
    externalPath: String? = null,
    assetIV: ByteArray? = null,
    thumbIV: ByteArray? = null,
    firstFrameIV: ByteArray? = null,
    sysId: String = "",
    trnname: String = "",
    loaded: Boolean = false
) : Serializable {
    var mPath: String
    var trnName: String
    var mExternalPath: String?
    var mDeletionTime: Long
    /**
     * Not set by the constructor; stays null until setCipher is called.
     */
    var mDecCipher: Cipher? = null
    var mVideoDuration: String
    /**
     * Ten days in milliseconds: 10 × 86,400,000. Divided by ten it gives one day.
     */
    val MS_IN_10_DAYS = 864000000
    var mIsCompressed: Boolean
    var mAssetIV: ByteArray?
    var mThumbIV: ByteArray?
    var mFirstFrameIV: ByteArray?
    var mSysID: String

    // This is used to communicate whether this object was loaded or not yet
    var mLoaded: Boolean

    // Sets trnName to the file name taken from the photo path
    fun settrnName(position: Int) {
        trnName = mPath.split("/").last()
    }

    // Sets the cipher used for decryption
    fun setCipher(cipher: Cipher) {
        mDecCipher = cipher
    }

    // used to calculate remaining available days for this image since it was put in the RecycleBin
    // before it gets permanently deleted
    fun calcExpieryDays(): String {
        // Milliseconds left until the bin entry is ten days old; negative once past.
        val expieryMS = mDeletionTime + MS_IN_10_DAYS - Date().time
        // Integer division truncates, then +1 rounds up: 6.5 days left gives 6 + 1 = "7", and
        // exactly 0 ms left gives "1".
        return (expieryMS / (MS_IN_10_DAYS / 10) + 1).toString()
    }

    // Determines whether this object is an image or not
    val isImage: Boolean
        get() {
            // Only the text after the last dot counts, case-insensitively; a path without a dot
            // never matches.
            val parts = mPath.split(".") // separate the path to find suffix
            val last = parts[parts.size - 1]
            return (last.toLowerCase() == "jpg" || last.toLowerCase() == "jpeg" || last
                .toLowerCase() == "png" || last.toLowerCase() == "webp" || last.toLowerCase() == "bmp")
        }

    // Determines whether this object is a video or not
    val isVideo: Boolean
        get() {
            // Same extension rule as isImage; anything but mp4 or mov is not a video.
            val parts = mPath.split(".") // separate the path to find suffix
            val last = parts[parts.size - 1]
            if (last.toLowerCase() == "mp4" || last.toLowerCase() == "mov") return true
            return false
        }

    init {
        mPath = path
        trnName = path.split("/").last()
        mVideoDuration = videoDurtion
        mDeletionTime = deletionTime
        mIsCompressed = isCompressed
        mExternalPath = externalPath
        mAssetIV = assetIV
        mThumbIV = thumbIV
        mFirstFrameIV = firstFrameIV
        mSysID = sysId
        mLoaded = loaded
    }
}
