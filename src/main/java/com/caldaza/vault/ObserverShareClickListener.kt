/*
 * Starts the activity's ShareImagesAsyncTask on each click.
 */
package com.caldaza.vault

import android.view.View

internal class ObserverShareClickListener(private val observer: PhotoListObserver) : View.OnClickListener {
    override fun onClick(v: View) {
        observer.activity.ShareImagesAsyncTask().execute()
    }
}
