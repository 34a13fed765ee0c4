package com.caldaza.vault

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.caldaza.vault.utils.SharedPreferencesUtil

class App: Application(), Application.ActivityLifecycleCallbacks{
    private var lifecycleListener: LifeCycleListener? = null
    val NOTI_CHANNEL_ID = "VAULT_NOTIFICATION_CHANNEL"

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity?) {
        // Once currentActivity is "External Intent" or "Ad Intent", this method leaves it alone.
        // The ad activity and ExternalImport never overwrite it.
        if((currentActivity != "External Intent" && currentActivity != "Ad Intent") &&
            (activity?.localClassName != "com.google.android.gms.ads.AdActivity" &&
                activity?.localClassName != "ExternalImport")){
            currentActivity = activity?.localClassName
        }
    }

    override fun onActivityResumed(activity: Activity?) {

    }

    override fun onActivityPaused(activity: Activity?) {

    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }

    override fun getApplicationContext(): Context {
        return super.getApplicationContext()
    }

    /**
     * Process-wide values shared by every activity for the life of the process.
     */
    companion object{
        var keepKey = false
        var constant: ByteArray? = null
        var currentActivity: String? = null
    }

    var prefUtil: SharedPreferencesUtil? = null
    var currActivity: String? = null

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        // prefUtil must exist before the listener, which takes it. The observer on
        // ProcessLifecycleOwner sees whole-app foreground and background changes.
        prefUtil = SharedPreferencesUtil(this)
        lifecycleListener = LifeCycleListener(prefUtil!!, this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleListener!!)
        createNotificationChannel()
    }

    fun createNotificationChannel(){
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Vault Notification"
            val descr = ""
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Notifications must be posted with this same id. Creating a channel that already
            // exists does not add a second one, so running this on every start is harmless.
            val channel = NotificationChannel(NOTI_CHANNEL_ID, name, importance).apply {
                description = descr
            }
            // Register the channel with the system
            val notificationManager: NotificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
