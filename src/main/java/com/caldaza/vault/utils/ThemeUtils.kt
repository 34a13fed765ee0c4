/*
 * Reads the "night_mode" string from a private shared-preferences file and turns it into a style
 * to apply, a ThemeType value, or themed icon drawables. A missing value defaults to "YES", which
 * selects the night styles and DARK_THEME. Activity.setTheme only takes effect before views are
 * inflated, so the set methods belong early in activity setup.
 */
package com.caldaza.vault.utils

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window

import com.caldaza.vault.R

class ThemeUtils {

    /**
     * Every method here reads the night_mode key from this file.
     */
    val SHARED_PREFERENCES = "photolock_shared_preferences"

    fun updateTheme() {
    }

    fun setTheme(activity: Activity) {
        val sharedPref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        // Values other than "YES" or "NO" match no branch, so the activity keeps its current
        // theme.
        when (sharedPref.getString("night_mode","YES")) {
            "YES" -> {
                activity.setTheme(R.style.AppThemeNight)
            }
            "NO" -> {
                activity.setTheme(R.style.AppThemeDay)
                val window: Window = activity.window
                val decorView: View = window.decorView
                // These flags draw dark status and navigation bar icons over the light day
                // background.
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                activity.window.navigationBarColor = activity.resources.getColor(R.color.white)
            }
        }
    }

    fun setThemeForImageViewer(activity: Activity) {
        val sharedPref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        when (sharedPref.getString("night_mode","YES")) {
            "YES" -> {
                activity.setTheme(R.style.ImageViewerThemeNight)
            }
            "NO" -> {
                activity.setTheme(R.style.ImageViewerThemeDay)
            }
        }
    }

    fun getTheme(activity: Activity): ThemeType {
        val sharedPref = activity.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        when (sharedPref.getString("night_mode","YES")) {
            "YES" -> {
                return ThemeType.DARK_THEME
            }
            "NO" -> {
                return ThemeType.LIGHT_THEME
            }
        }
        // Reached for any stored value other than "YES" or "NO", so unknown settings count as
        // light.
        return ThemeType.LIGHT_THEME
    }

    fun getbackIcon(activity: Activity): Drawable {
        val attrs = intArrayOf(R.attr.backIcon)
        // Resolved from the activity's current theme, so call after setTheme; the non-null
        // assertion throws if the theme lacks this drawable.
        val ta = activity.theme.obtainStyledAttributes(attrs)
        val backIcon = ta.getDrawable(0)
        ta.recycle()
        return backIcon!!
    }

    fun getClearIcon(activity: Activity): Drawable {
        val attrs = intArrayOf(R.attr.clearIcon)
        val ta = activity.theme.obtainStyledAttributes(attrs)
        val clearIcon = ta.getDrawable(0)
        ta.recycle()
        return clearIcon!!
    }

    fun getEnabledCheckIcon(activity: Activity): Drawable {
        val attrs = intArrayOf(R.attr.passcodeCheck)
        val ta = activity.theme.obtainStyledAttributes(attrs)
        val checkIcon = ta.getDrawable(0)
        ta.recycle()
        return checkIcon!!
    }

    fun getDisabledCheckIcon(activity: Activity): Drawable {
        val attrs = intArrayOf(R.attr.passcodeCheckDissabled)
        val ta = activity.theme.obtainStyledAttributes(attrs)
        val checkIcon = ta.getDrawable(0)
        ta.recycle()
        return checkIcon!!
    }

}
