/*
 * Job service that, when constructed, reads the stored access token through SharedPreferencesUtil
 * and builds a VaultApi from it. onStartJob returns true, telling the scheduler the job is still
 * running, and onStopJob returns false, so a stopped job is not rescheduled.
 */
package com.caldaza.vault.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

import com.caldaza.vault.R
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.VaultApi

class CheckPurchaseelegibilityService( context: Context):JobService() {

    var vaultApi: VaultApi? = null
    var prefUtils: SharedPreferencesUtil? = null

    init {
        this.prefUtils = SharedPreferencesUtil(context)
        this.vaultApi = VaultApi(prefUtils?.readString(context.resources?.getString(R.string.access_token)!!, "")!!, null)
    }

    override fun onStartJob(params: JobParameters?): Boolean {

        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {

        return false
    }
}
