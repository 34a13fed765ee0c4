/*
 * Derives the Pro status once, at construction, from two stored preferences. Ownership takes
 * priority: "YES" gives OWNED, then a trial value of 1 gives IN_TRIAL, and anything else,
 * including the -1 default, gives TRIAL_EXPIRED. The trial methods re-read the first-login
 * timestamp on every call.
 */
package com.caldaza.vault.utils

import android.content.Context
import com.caldaza.vault.R
import java.text.DateFormat
import java.util.Date

class ProFeaturesStatusReporter(context: Context) {

    private val mContext: Context = context
    private var mSharedPreferencesUtil: SharedPreferencesUtil = SharedPreferencesUtil(mContext)
    var proFeaturesStatus: ProFeaturesStatus
    /**
     * A day is 86,400,000 ms and a week is seven of them, 604,800,000, which still fits in an Int.
     */
    val MS_IN_DAY:Int = 86400000
    val MS_IN_WEEK:Int = 604800000

    init {
        val hasProFeaturesKey : String? = context.getResources()?.getString(R.string.has_pro_features_key)
        // Determine if the user owns the Pro features.
        val hasProFeatures: Boolean = mSharedPreferencesUtil.readString(hasProFeaturesKey!!, "NO").equals("YES")

        // Determine if the user is in trial or not
        val isTrialKey: String = context.getString(R.string.in_trial_period)
        val isTrial: Boolean = mSharedPreferencesUtil.readInt(isTrialKey, -1) == 1

        if (hasProFeatures) {
            proFeaturesStatus = ProFeaturesStatus.OWNED
        } else if (isTrial) {
            proFeaturesStatus = ProFeaturesStatus.IN_TRIAL
        } else {
            proFeaturesStatus = ProFeaturesStatus.TRIAL_EXPIRED
        }
    }

    /**
     * Get expiration date of the trial.
     */
    fun getTrialExpirationDate(): String {
        var expDate = ""
        // toLong throws NumberFormatException if the stored value is not numeric.
        val firstTimeLoginMs = mSharedPreferencesUtil.readString(mContext.resources.getString(R.string.first_time_login), ""
        ).toLong()
        var trialExpMs = firstTimeLoginMs + MS_IN_WEEK

        val df1 = DateFormat.getDateInstance(DateFormat.YEAR_FIELD)
        expDate = df1.format(Date(trialExpMs))
        return expDate
    }

    /**
     * Get amount of days left in the trial.
     */
    fun getTrialDaysLeft(): Int {
        val firstTimeLoginMs = mSharedPreferencesUtil.readString(mContext.resources.getString(R.string.first_time_login), ""
        ).toLong()
        var trialExpMs = firstTimeLoginMs + MS_IN_WEEK
        val curTimeMs = System.currentTimeMillis()
        // For example, 2.5 days left ceils to 3, and half a day past expiry gives -0.5, which
        // ceils to 0.
        val daysRemaining : Float = (trialExpMs - curTimeMs).toFloat() / MS_IN_DAY
        return Math.ceil(daysRemaining.toDouble()).toFloat().toInt()
    }

}
