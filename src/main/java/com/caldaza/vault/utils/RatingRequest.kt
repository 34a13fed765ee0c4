package com.caldaza.vault.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.caldaza.vault.R

/**
 * A class to request app rating from the user.
 * This class encapsulates the logic for showing a rating dialog based on certain conditions.
 * @property mContext The context used for resources, preferences and launching the store.
 * @property mSharedPreferencesUtil Helper utility to interact with SharedPreferences.
 * @property mDialogUtls Helper utility to show dialogs.
 */
class RatingRequest(context: Context) {
    var mContext = context
    var mSharedPreferencesUtil: SharedPreferencesUtil = SharedPreferencesUtil(context)
    var mDialogUtls: DialogUtls = DialogUtls(mContext)

    /**
     * Shows the rating request dialog to the user, unless the app has already been flagged as rated.
     * If they choose to rate, they will be taken to the Play Store.
     * If they choose the neutral option, the app interaction counter will be reset.
     */
    fun showRatingRequestDialog() {
        // Any non-zero flag counts as rated. Only flagRated writes it, and only with 1. This check
        // ignores the interaction counter, so callers gate on canShowRequest themselves.
        if (mSharedPreferencesUtil.readInt(mContext.getString(R.string.flag_rated), 0) == 0) {
            val delegatePositive: () -> Unit = {
                launchPlaystore()
                flagRated()
            }

            // Declining also sets the rated flag, so a user who says no is never asked again.
            val delegateNegative: () -> Unit = {
                flagRated()
            }

            // Resetting to zero means the request becomes eligible again after
            // APP_ENTRIES_THRESHOLD more increments, for example three more with the value 3.
            val delegateNeutral: () -> Unit = {
                resetCounters()
            }

            mDialogUtls.displayRatingRequestDialog(
                "Enjoying Vault?",
                "Would you mind taking a moment to rate it? It will help us make it even better. Thanks for the support!",
                delegatePositive,
                delegateNegative,
                delegateNeutral
            )
        }
    }

    val APP_ENTRIES_THRESHOLD = 3 //Show request after app interactions threshold is reached.

    /**
     * Increments the count of app interactions.
     */
    fun incrementAppEntries() {
        var counter = mSharedPreferencesUtil.readInt(mContext.getString(R.string.rate_request_counter), 0)
        counter++
        mSharedPreferencesUtil.writeInt(mContext.getString(R.string.rate_request_counter), counter)
    }

    /**
     * Determines if the rating request dialog can be shown based on app interactions count.
     * @return `true` if the rating request can be shown, `false` otherwise.
     */
    fun canShowRequest(): Boolean {
        val counter = mSharedPreferencesUtil.readInt(mContext.getString(R.string.rate_request_counter), 0)
        // Uses >= rather than ==, so the request stays eligible as the counter keeps growing past
        // 3 until resetCounters runs.
        return counter >= APP_ENTRIES_THRESHOLD
    }

    /**
     * Marks the app as rated to ensure the rating request is not shown again.
     */
    fun flagRated() {
        mSharedPreferencesUtil.writeInt(mContext.getString(R.string.flag_rated), 1)
    }

    /**
     * Resets the app interactions counter to zero.
     */
    fun resetCounters() {
        mSharedPreferencesUtil.writeInt(mContext.getString(R.string.rate_request_counter), 0)
    }

    /**
     * Launches the Google Play Store page of the current app.
     */
    fun launchPlaystore() {
        // The market scheme is handled by an installed store app and opens the listing for this
        // package name; without one, the listing's web page opens instead.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.packageName))
        try {
            mContext.startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.packageName)))
        }
    }
}
