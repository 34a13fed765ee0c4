package com.caldaza.vault

import android.view.View

/**
 * Stateless singleton; attaching it makes a view swallow clicks with no effect.
 */
internal object FreezeEverythingClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // Consumes the click without doing anything
    }
}
