/*
 * Serializable holder for one image path, with active starting true.
 */
package com.caldaza.vault.data_models

import java.io.Serializable

class ViewPagerImageModel(path: String) : Serializable {
    var mPath: String
    var active: Boolean

    init {
        mPath = path
        active = true
    }
}
