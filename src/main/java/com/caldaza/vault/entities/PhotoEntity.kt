package com.caldaza.vault.entities

import java.io.Serializable
import java.util.Date

data class PhotoEntity(
    var id: Long?,
    var photoName: String?,
    var parentAlbumId: Long?,
    var originalParentAlbumId: Long?,
    var originalPath: String?,
    var ext: String?,
    var timeStamp: Long?,
    var timeDeleted: Long?,
    var videoDuration: String?,
    var compressed: Boolean,
    var externalPath: String?,
    var assetIV : ByteArray?,
    var thumbIV : ByteArray?,
    var firstFrameIV : ByteArray?,
) : Serializable {
    /**
     * Blank record stamped with the current epoch milliseconds as timeStamp. timeDeleted is zero,
     * compressed is false, and id and every IV stay null.
     */
    constructor() : this(
        null,
        "",
        null,
        null,
        "",
        "",
        Date().time,
        0,
        "",
        false,
        null,
        null,
        null,
        null
    )
}
