/*
 * Background task that calls destroyPlayer on every VideoPlayer in the first map passed to
 * execute, working from a copied key list.
 */
package com.caldaza.vault.utils

import android.os.AsyncTask

import java.util.ArrayList
import java.util.HashMap

class AsyncDestroyer : AsyncTask<HashMap<Int, VideoPlayer>?, Any, Any>() {
    override fun doInBackground(vararg params: HashMap<Int, VideoPlayer>?): Any {
        var keys = ArrayList(params[0]?.keys)

        for (i in 0..keys.size-1) {
            val player = params[0]?.get(keys[i])
            player?.destroyPlayer()
        }
        return Any()
    }
}
