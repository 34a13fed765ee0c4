package com.caldaza.vault.utils

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.caldaza.vault.R
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.getkeepsafe.taptargetview.TapTargetView

import java.util.ArrayList

/**
 * Shows a first-run tap-target highlight once per preference key.
 */
class TapTargetHelper {

    companion object {

        /**
         * innerCircleRadius is the target radius in dp, 70 unless given.
         */
        fun showTapTargetForView(activity: Activity, view: View, title: String, description: String, firstTimeEntranceKey: String, innerCircleRadius: Int = 70) {

            val theme = ThemeUtils().getTheme(activity)
            // A missing key reads as "YES", so the target appears on the first call; any other
            // stored value suppresses it for good.
            val sharedPreferencesUtil = SharedPreferencesUtil(activity.baseContext)
            // Show tap target only the first time
            if (sharedPreferencesUtil.readString(firstTimeEntranceKey, "YES") == "YES") {

                TapTargetView.showFor(activity, TapTarget.forView(view, title, description)
                        // All options below are optional
                        .titleTextColor(R.color.white)      // Specify a color for the title text
                        .descriptionTextColor(R.color.white)  // Specify a color for the description text
                        .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                        .targetRadius(innerCircleRadius)                 // Specify the target radius (in dp)
                        .outerCircleColor(if (theme == ThemeType.DARK_THEME) R.color.vaultGreen else R.color.vaultBlue))

                // The flag is written as soon as the target is shown, not on dismissal, so a tour
                // interrupted midway is not repeated.
                sharedPreferencesUtil.writeString(firstTimeEntranceKey, "NO")
            }

        }

        /**
         * Highlights toolbar menu items one after another under a single key, so the whole
         * sequence is shown only once.
         */
        fun showTapTargetSequenceForMenuItem(activity: Activity, toolbar: Toolbar, items: ArrayList<TapTargetSequenceItem>, firstTimeEntranceKey: String) {
            val theme = ThemeUtils().getTheme(activity)
            val sharedPreferencesUtil = SharedPreferencesUtil(activity.baseContext)
            // Show tap target only the first time
            if (sharedPreferencesUtil.readString(firstTimeEntranceKey, "YES") == "YES") {

                val tapTargetSequence = TapTargetSequence(activity)

                // Add all the TapTargets
                val tapTargets = items.map { item ->
                    TapTarget.forToolbarMenuItem(toolbar, item.itemId, item.title, item.description)
                            // All options below are optional
                            .titleTextColor(R.color.white)      // Specify a color for the title text
                            .descriptionTextColor(R.color.white)  // Specify a color for the description text
                            .transparentTarget(true)           // Specify whether the target is transparent (displays the content underneath)
                            .targetRadius(40)                 // Specify the target radius (in dp)
                            .outerCircleColor(if (theme == ThemeType.DARK_THEME) R.color.vaultGreen else R.color.vaultBlue)
                }
                // map keeps the order of items, so targets appear in list order.
                tapTargetSequence.targets(tapTargets).start()

                // Written even when items is empty.
                sharedPreferencesUtil.writeString(firstTimeEntranceKey, "NO")
            }
        }

    }

    data class TapTargetSequenceItem(var itemId: Int = 0, var title: String = "", var description: String = "")
}
