package com.caldaza.vault.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "break_in_attempts")
data class BreakInAttemptEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "break_in_attempt_id")
    var id: Long?,
    @ColumnInfo(name = "break_in_attempt_picture_path")
    var picturePath: String,
    @ColumnInfo(name = "date_created")
    var dateCreated: Long,
    @ColumnInfo(name = "notified")
    var notified: Int,
    @ColumnInfo(name = "iv")
    var iv: ByteArray?,
    @ColumnInfo(name = "encrypted")
    var encrypted: Int
): Serializable{
    /**
     * Defaults are null id and iv, an empty picture path, and zero for date, notified and
     * encrypted.
     */
    constructor(): this(null, "", 0, 0, null, 0)
}
