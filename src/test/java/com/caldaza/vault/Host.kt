package com.caldaza.vault

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.RuntimeEnvironment
import com.caldaza.vault.database.VaultDataBase
import com.caldaza.vault.fragments.PasswordFragment
import hosts.Browser
import org.greenrobot.eventbus.EventBus
import hosts.StandInServers
import hosts.keystore.AndroidKeyStoreProvider
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.RedirectUriReceiverActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

/**
 * The host side of the tests: the device parts Robolectric lacks (keystore, mounted storage with free space, a
 * browser), the stand-in servers, and the user's steps from the launcher.
 */
object Host {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun prepare() {
        // Frames run only as the clock moves (see waitFor), so endless animations don't hold up the looper.
        ShadowChoreographer.setPaused(true)
        // Robolectric runs every test in one process: the statics a new process starts without (the database
        // object, the event bus with the screens of earlier tests on it, the key, the screen in front) are set back.
        VaultDataBase.destroyInstance()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        App.constant = null
        App.currentActivity = null
        App.keepKey = false
        stopTimers()
        dropEarlierLifecycleListeners()
        AndroidKeyStoreProvider.install()
        StandInServers.start()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
        installBrowser()
    }

    /**
     * The process lifecycle is a static too: the listeners that the Apps of earlier tests put on it are taken off, as
     * a new process starts without them (each would run at every stop: drop the key, spend keepKey, run a GC).
     */
    private fun dropEarlierLifecycleListeners() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        @Suppress("UNCHECKED_CAST")
        val observers = LifecycleRegistry::class.java.getDeclaredField("mObserverMap").apply { isAccessible = true }
            .get(lifecycle) as Iterable<Map.Entry<LifecycleObserver, Any>>
        val current = App::class.java.getDeclaredField("lifecycleListener").apply { isAccessible = true }.get(app)
        observers.map { it.key }.filter { it is LifeCycleListener && it !== current }.forEach(lifecycle::removeObserver)
    }

    /**
     * The timers an earlier test left running (a lockout countdown, a progress ring) would have ended with its process;
     * here their threads live on and post into the next test, so each is cancelled as Timer.cancel() does.
     */
    private fun stopTimers() {
        for (thread in Thread.getAllStackTraces().keys.filter { it.javaClass.name == "java.util.TimerThread" }) {
            val queue = thread.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(thread)
            synchronized(queue) {
                thread.javaClass.getDeclaredField("newTasksMayBeScheduled").apply { isAccessible = true }.setBoolean(thread, false)
                queue.javaClass.getDeclaredMethod("clear").apply { isAccessible = true }.invoke(queue)
                (queue as Object).notify()
            }
        }
    }

    /**
     * A process start as on a device (Robolectric creates a provider only when one is asked for): the manifest's
     * providers are created, the lifecycle-process initializer among them, and the process lifecycle counts no
     * activity yet (its counts are statics earlier tests moved).
     */
    fun processStart() {
        val owner = ProcessLifecycleOwner.get()
        for ((field, value) in listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true))
            ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers)
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java)).create(provider)
    }

    private fun installBrowser() {
        val pm = shadowOf(app.packageManager)
        val browser = PackageInfo().apply {
            packageName = "org.example.browser"
            versionName = "1.0"
            signatures = arrayOf(Signature("0123456789abcdef"))
        }
        pm.installPackage(browser)
        val activity = ComponentName(browser.packageName, "org.example.browser.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        })
    }

    /** Moves the main looper's clock on by a frame and runs what is due. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper while background work (network, AsyncTask, coroutines) goes on, until [done]. */
    fun waitFor(what: String, timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts the launcher activity of the manifest, as the device's launcher does. */
    fun launch(): ActivityController<EnteringActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(EnteringActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(EnteringActivity::class.java, intent).setup().also { idle() }
    }

    /** Waits for the app to start [clazz] and starts it with the intent the app sent. */
    fun <T : Activity> next(clazz: Class<T>, timeoutMs: Long = 30000): ActivityController<T> {
        var intent: Intent? = null
        waitFor("${clazz.simpleName} to start", timeoutMs) {
            intent = shadowOf(app).nextStartedActivity
            intent != null && intent!!.component?.className == clazz.name
        }
        return Robolectric.buildActivity(clazz, intent).setup().also { idle() }
    }

    /** The title of the dialog in front. */
    fun dialogTitle(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    /** Presses the login button and goes through the sign-in page as a browser would ([redirected]: what it hands back). */
    fun signIn(login: LoginActivity, redirected: (String) -> String = { it }) {
        login.findViewById<android.view.View>(R.id.loginButton).performClick()
        val started = shadowOf(login).nextStartedActivityForResult
        assertNotNull("the login button starts the authorization", started)
        val management = Robolectric.buildActivity(AuthorizationManagementActivity::class.java, started.intent).setup()
        shadowOf(app).nextStartedActivity // the browser's page
        val redirect = redirected(Browser.follow(Browser.authorizationUri(started.intent)))
        Robolectric.buildActivity(RedirectUriReceiverActivity::class.java, Browser.redirectIntent(app, redirect)).setup()
        val handling = shadowOf(app).nextStartedActivity
        management.pause().newIntent(handling).resume()
        val result = shadowOf(management.get()).resultIntent
        shadowOf(login).receiveResult(started.intent, shadowOf(management.get()).resultCode, result)
    }

    /** From a fresh start: sign in, and the gallery opens. */
    fun startAndSignIn(): ActivityController<GalleryFolder> {
        launch()
        val login = next(LoginActivity::class.java)
        signIn(login.get())
        return next(GalleryFolder::class.java)
    }

    /** The password screen in front of the gallery. */
    fun passwordFragment(gallery: GalleryFolder): PasswordFragment =
        gallery.supportFragmentManager.findFragmentByTag("passcode_fragment") as PasswordFragment

    /** Types [password] into [lock] and sends it with the keyboard's Done key. */
    fun typePassword(lock: PasswordFragment, password: String) {
        lock.password!!.editText!!.setText(password)
        lock.password!!.editText!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /**
     * The user allows (or refuses) what [activity] asked for last; the system answers the activity (the storage
     * permissions are one group).
     */
    fun allowPermission(activity: Activity, allow: Boolean = true) {
        val request = shadowOf(activity).lastRequestedPermission
        assertNotNull("a permission was asked for", request)
        if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions.flatMap {
            if (it.contains("EXTERNAL_STORAGE")) listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) else listOf(it)
        }.toTypedArray())
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
        idle()
    }

    /** Types the new master password twice and sets it; waits for the albums list. */
    fun createPassword(gallery: GalleryFolder, password: String = PASSWORD) {
        val fragment = passwordFragment(gallery)
        fragment.password!!.editText!!.setText(password)
        fragment.confirmPassword!!.editText!!.setText(password)
        fragment.requireView().findViewById<android.view.View>(R.id.setPasswordButton).performClick()
        waitFor("the albums list") { gallery.supportFragmentManager.findFragmentByTag("ALBUM_FRAGMENT")?.isVisible == true }
    }

    /** From a fresh start: sign in and set the master password; the albums list shows. */
    fun startWithPassword(): ActivityController<GalleryFolder> =
        startAndSignIn().also { createPassword(it.get()) }

    const val PASSWORD = "correct horse 42!"

    /**
     * Runs [steps] as a device runs the app: an exception thrown on the main thread outside the steps' own calls (in a
     * coroutine or a posted task), which ends the app there, fails the test.
     */
    fun failingOnCrash(steps: () -> Unit) {
        val thread = Thread.currentThread()
        val crashes = ArrayList<Throwable>()
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            steps()
            crashes.firstOrNull()?.let { throw AssertionError("the app crashed", it) }
        } finally {
            thread.uncaughtExceptionHandler = null
        }
    }
}
