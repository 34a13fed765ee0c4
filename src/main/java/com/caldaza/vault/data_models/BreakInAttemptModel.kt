/*
 * Wraps a break-in image path, its creation time and IV bytes; selected always starts false.
 */
package com.caldaza.vault.data_models

class BreakInAttemptModel(path: String, date: Long, iv: ByteArray) {
    var imagePath: String
    var timeCreated: Long
    var selected: Boolean
    var initV: ByteArray

    init {
        imagePath = path
        timeCreated = date
        selected = false
        initV = iv
    }
}
