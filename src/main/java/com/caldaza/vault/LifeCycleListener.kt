/*
 * Ties the passcode lock and the in-memory key to the observed lifecycle, sharing state through
 * App.currentActivity, App.keepKey and App.constant. Each pause posts LaunchPasscodeFromBackground
 * on the default EventBus. Each stop clears App.constant unless the app is leaving for an ad or an
 * external intent, or keepKey is set. A resume from an ad resets currentActivity and posts the
 * lock event again.
 */
package com.caldaza.vault

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.utils.SharedPreferencesUtil
import org.greenrobot.eventbus.EventBus

class LifeCycleListener(prefUtil: SharedPreferencesUtil, context: Context)
    : LifecycleObserver {

    var mPrefUtil: SharedPreferencesUtil? = prefUtil
    var mContext: Context? = context

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun moveToBackground(){
        EventBus.getDefault().post(LaunchPasscodeFromBackground())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun destroyKey(){
        if (App.currentActivity != "Ad Intent"
            && App.currentActivity != "External Intent"
            && App.currentActivity != "com.google.android.gms.ads.AdActivity") {
            // keepKey spares only one stop: it is cleared here, so the next stop drops the key.
            if (App.keepKey) {
                App.keepKey = false
                return
            } else {
                //drop the key from memory when the app goes to the background
                App.constant = null
                System.gc()
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun lockAfterGetingBackFromAd(){
        if (App.currentActivity == "Ad Intent") {
            App.currentActivity = "GalleryFolder"
            EventBus.getDefault().post(LaunchPasscodeFromBackground())
        }
    }
}
