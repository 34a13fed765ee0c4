/*
 * Shows an album's photos and videos one page at a time in a pager, with a fading overlay of
 * toolbar and buttons, sharing of the current item, screen pinning and a passcode overlay. The
 * album comes from the launching intent, and its id keys a PhotoViewModel whose photo list is
 * observed once the screen is created. State passes through EventBus: the activity registers in
 * onCreate and unregisters in onDestroy. It receives taps, rotations and passcode requests, and
 * posts page changes, transition and rotation notices and dragger on/off events. Fields such as
 * currentPosition, frozen, flagEntering and isReturning are shared by the transition, back, pin
 * and share paths, so each path must set them before the step that reads them.
 */
package com.caldaza.vault

import android.animation.Animator
import android.app.Instrumentation
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.transition.Transition
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.SharedElementCallback
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.caldaza.vault.adapters.ImageViewerPagerAdapter
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.eventClasses.ActivateDragger
import com.caldaza.vault.eventClasses.DeactivateDragger
import com.caldaza.vault.eventClasses.ImageChangeEvent
import com.caldaza.vault.eventClasses.ImageClickedEvent
import com.caldaza.vault.eventClasses.ImageViewerRotatedEvent
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.eventClasses.ScreenRotated
import com.caldaza.vault.eventClasses.SharedElementTransitionEnded
import com.caldaza.vault.eventClasses.SharedElementTransitionStarted
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.utils.Billing
import com.caldaza.vault.utils.CustomViewPager
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ProgressIndicatorView
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.TapTargetHelper
import com.caldaza.vault.utils.ThemeUtils
import com.caldaza.vault.utils.VideoPlayer
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.gms.ads.InterstitialAd

import java.io.Serializable
import java.util.ArrayList

import javax.crypto.Cipher

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Full-screen viewer that also hosts the passcode overlay in passcodeFragmentContainer, and
 * returns the starting and current page positions to its caller when it closes.
 */
class ImageViewerActivity : AppCompatActivity(),
    PasscodeTestFragment.OnFragmentInteractionListener {
    var mAlbumEntity: AlbumEntity? = null
    var photoViewModel: PhotoViewModel? = null
    var albumViewModel: AlbumViewModel? = null
    var swipingEnabled = false
    /**
     * Index into mImagePaths of the page on screen; sharing, the returned result, rotation
     * handling and the shared-element mapping all index with it.
     */
    var currentPosition = 0
    var mCurrentPosition = 0
    /**
     * Page index given by the intent, returned unchanged as extra_starting_item_position; stays 0
     * when the intent has no position.
     */
    var startingPosition = 0
    var mImagePaths: ArrayList<PhotoModel> = arrayListOf()
    lateinit var viewPager: CustomViewPager
    lateinit var viewPagerAdapter: ImageViewerPagerAdapter
    var shareButton: Button? = null
    var deleteButton: Button? = null
    var gradientOverlay: ImageView? = null
    var swiped = false
    /**
     * True while the screen is pinned; it makes back do nothing and stops a tap from bringing the
     * overlay back.
     */
    var frozen = false
    var toolbar: Toolbar? = null
    var dialogUtls: DialogUtls? = null
    var menu: Menu? = null
    var pinClickListener: MenuItem.OnMenuItemClickListener? = null
    var progressIndicator: ProgressIndicatorView? = null
    var blurView: RealtimeBlurView? = null
    /**
     * Persisted to shared preferences on every pause under the int_ad_count key.
     */
    var adSwipeCounter = 0
    var deleting = false
    var encUtils: Encryption? = null
    var syncSharedView = true
    lateinit var viewImageChanged: ViewerImageChanged
    /**
     * Set only by finishAfterTransition, so shared elements are remapped on the way out and never
     * on entry.
     */
    var isReturning: Boolean = false
    var transitionListener: Transition.TransitionListener? = null
    /**
     * True while entering; back and finishAfterTransition set it to false so the transition
     * listener treats the next transition as the return one.
     */
    var flagEntering = true
    var intAd: InterstitialAd? = null
    var decCipher: Cipher? = null
    /**
     * Guards onDestroy, which must not touch the lateinit viewPagerAdapter before the pager has
     * been set up.
     */
    var initializedViewPager: Boolean = false
    var themeUtils: ThemeUtils = ThemeUtils()
    var passcodeFragment: PasscodeTestFragment? = null
    var PASSCODE_FRAGMENT_TAG: String = "passcode_fragment"
    var sharedPreferencesUtil: SharedPreferencesUtil? = null
    var passcodeScreenVisible = false
    var updateViewPager: Boolean = false
    /**
     * One-shot flag: set just before the share chooser opens, handed to the password fragment as
     * blockBioPrompt, and cleared after the next passcode launch.
     */
    var blockBioAuth = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated views pick it up.
        themeUtils.setThemeForImageViewer(this)
        setContentView(R.layout.activity_image_viewer)
        // The enter transition stays held until startPostponedEnterTransition is called, so it
        // does not run before the pager has content.
        ActivityCompat.postponeEnterTransition(this)
        ActivityCompat.setEnterSharedElementCallback(this, EnterElementCallback(this))

        Log.e("KeyReassignment", "Here")

        if (savedInstanceState != null) {
            Log.e("KeyReassignment", "Done")

            // Puts back the byte array that onSaveInstanceState stored under "constant", so
            // App.constant is set again after the process or activity is recreated.
            App.constant = savedInstanceState.getSerializable("constant") as ByteArray
        } else {
            Log.e("KeyReassignment", "Skipped")
        }

        encUtils = Encryption(this)
        sharedPreferencesUtil = SharedPreferencesUtil(this)
        // This must run before the PhotoViewModel factory below, because the factory reads
        // mAlbumEntity when get() creates the model.
        getExtraContent()
        // Together with the layout flags below, content draws behind the status and navigation
        // bars; setupToolbar pads the toolbar down by the status bar height to make up for this.
        window.addFlags(
            WindowManager.LayoutParams
                .FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )


        val decorView = this.window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions

        // Registration is paired with the unregister in onDestroy; the @Subscribe handlers below
        // receive events only between the two.
        EventBus.getDefault().register(this)
        // -----------------------------
        // Album Details
        // -----------------------------
        albumViewModel = ViewModelProviders.of(this, object :
            ViewModelProvider.NewInstanceFactory() {
            // A custom factory is needed because AlbumViewModel takes the application as a
            // constructor argument.
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AlbumViewModel(
                    application
                ) as T
            }
        }).get(AlbumViewModel::class.java)

        photoViewModel = ViewModelProviders.of(this, object :
            ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // With no album in the intent the model is created for album id -1L.
                @Suppress("UNCHECKED_CAST")
                return PhotoViewModel(
                    application,
                    if (mAlbumEntity != null) mAlbumEntity?.id else -1L
                ) as T
            }
        }).get(PhotoViewModel::class.java)

        // The observer also receives savedInstanceState, so it can tell a fresh start from a
        // recreated one.
        photoViewModel?.allPhotos?.observe(this, PhotoListObserver(this, savedInstanceState))
        setupToolbar()

    }

    /**
     * Menu item 0 is the pin item. The safe calls make both this method and disableButtons do
     * nothing to the menu before onCreateOptionsMenu has run.
     */
    fun enableButtons() {

        shareButton?.isEnabled = true
        deleteButton?.isEnabled = true
        menu?.getItem(0)?.isEnabled = true
    }

    fun disableButtons() {

        shareButton?.isEnabled = false
        deleteButton?.isEnabled = false
        menu?.getItem(0)?.isEnabled = false
    }

    /**
     * On the return trip, the callback makes the shared element match the page now shown, looking
     * up the view through the pager's first child.
     */
    val enterElementCallback: SharedElementCallback =
        object : SharedElementCallback() {
            override fun onSharedElementStart(
                sharedElementNames: MutableList<String>?,
                sharedElements: MutableList<View>?,
                sharedElementSnapshots: MutableList<View>?
            ) {
            }

            override fun onMapSharedElements(
                names: MutableList<String>?,
                sharedElements: MutableMap<String, View>?
            ) {
                if (isReturning) {
                    val currentImage: View? = viewPager
                        .getChildAt(0)
                    if (currentImage == null) {
                        // If shared element is null, then it has been scrolled off screen and
                        // no longer visible. In this case we cancel the shared element transition by
                        // removing the shared element from the shared elements map.
                        names?.clear()
                        sharedElements?.clear()
                    } else if (mImagePaths[currentPosition].mPath != names?.get(0)) {
                        // If the user has swiped to a different ViewPager page, then we need to
                        // remove the old shared element and replace it with the new shared element
                        // that should be transitioned instead.
                        names?.clear()
                        sharedElements?.clear()
                        sharedElements?.put(
                            mImagePaths[currentPosition].mPath, currentImage
                        )
                    }
                }
            }
        }

    fun setupToolbar() {
        toolbar = findViewById(R.id.ivToolbar)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Calls the superclass directly, skipping this class's onBackPressed and its
                // passcode and frozen checks.
                super@ImageViewerActivity.onBackPressed()
            }
        })

        // The status bar height is read from the platform's own dimension resource and used as top
        // padding, so the toolbar sits below the translucent status bar.
        val statusBarResId: Int =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight: Int = resources.getDimensionPixelSize(statusBarResId)
        toolbar?.setPadding(0, statusBarHeight, 0, 0)
    }

    /**
     * Serializable so an implementation can travel in a Bundle, as onRestoreInstanceState reads
     * it; the default body does nothing.
     */
    interface ViewerImageChanged : Serializable {
        fun imageChanged(position: Int) {}
    }

    /**
     * The listener is handed the currentPosition field, not currPos, so callers must update
     * currentPosition before calling this.
     */
    fun syncSharedElements(precPos: Int, currPos: Int) {
        // The listener is notified first, then subscribers receive the old and new positions
        // through EventBus. A recreated screen has no listener until a transition maps it.
        if (::viewImageChanged.isInitialized) viewImageChanged.imageChanged(currentPosition)

        EventBus.getDefault().post(ImageChangeEvent(precPos, currPos))

    }

    /**
     * Adds one listener to the window's shared-element enter transition; dropVideoTransition
     * removes that same instance.
     */
    fun supportVideoTransition() {
        transitionListener =
            object : Transition.TransitionListener {


                override fun onTransitionEnd(p0: Transition?) {
                    // Entering posts SharedElementTransitionEnded; on the return trip the app's
                    // current-activity name is set to Album instead.
                    if (flagEntering) {
                        EventBus.getDefault().post(SharedElementTransitionEnded())
                    } else {
                        (applicationContext as App).currActivity = Album::class.java
                            .simpleName
                    }

                }

                override fun onTransitionResume(p0: Transition?) {

                }

                override fun onTransitionPause(p0: Transition?) {

                }

                override fun onTransitionCancel(p0: Transition?) {

                }

                override fun onTransitionStart(p0: Transition?) {
                    EventBus.getDefault().post(SharedElementTransitionStarted())

                    // On the return trip the adapter's video players are torn down as the
                    // transition starts, before the screen goes away.
                    if (!flagEntering) {
                        viewPagerAdapter.destroyPlayers()
                    }
                }

            }
        window.sharedElementEnterTransition.addListener(transitionListener)
    }

    /**
     * onPreExecute shows the blur and progress views on the UI thread, doInBackground runs
     * shareImage off it, and onPostExecute hides them again.
     */
    inner class ShareImagesAsyncTask : AsyncTask<Any, Any, Any>() {

        override fun onPreExecute() {
            super.onPreExecute()
            blurView?.bringToFront()
            progressIndicator?.bringToFront()
            blurView?.visibility = View.VISIBLE
            progressIndicator?.visibility = View.VISIBLE
            // The user cannot dismiss the indicator while the decrypted copy is being prepared.
            progressIndicator?.setDismissable(false)
            progressIndicator?.setProgress(0.0f)
            progressIndicator?.setActionNames("Sharing Image")

        }

        override fun doInBackground(vararg params: Any?): Any? {

            shareImage()
            return null
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            blurView?.visibility = View.GONE
            progressIndicator?.visibility = View.GONE
        }
    }

    /**
     * Runs on the task's background thread, which is why the indicator animation is posted with
     * runOnUiThread. It shares only the current item: a one-item list is decrypted and the first
     * returned URI is attached.
     */
    fun shareImage() {
        var progressFunc: (Int) -> Unit =
            { progress ->
                progressIndicator?.setProgress(progress.toFloat())
            }
        progressIndicator?.setItemsNr(1)
        runOnUiThread {
            progressIndicator?.animateIndicator(this)
        }
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/*"
        val decryptedUriImages =
            photoViewModel?.getDecryptedImagesForSharing(
                arrayListOf(mImagePaths[currentPosition]), progressFunc
            )
        shareIntent.putExtra(Intent.EXTRA_STREAM, decryptedUriImages?.get(0))
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The passcode screen that appears when the user returns from the chooser will not start
        // the biometric prompt.
        blockBioAuth = true
        // Request code 123 is matched in onActivityResult to clean up after the share.
        startActivityForResult(
            Intent.createChooser(
                shareIntent, "Share Item Using"
            ), 123
        )
    }

    fun dropVideoTransition() {
        window.sharedElementEnterTransition.removeListener(transitionListener)
    }

    /**
     * With the passcode overlay visible, back sends the whole task to the background instead of
     * closing the lock. While pinned, back is ignored. Otherwise flagEntering is cleared first so
     * the transition listener treats this exit as the return transition.
     */
    override fun onBackPressed() {
        val passcodeFragment = supportFragmentManager.findFragmentByTag(
            PASSCODE_FRAGMENT_TAG
        )
        if (passcodeFragment != null && passcodeFragment.isVisible) {
            moveTaskToBack(true)

        } else if (!frozen) {

            flagEntering = false
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            super.onBackPressed()

        }
    }

    /**
     * Toggles the overlay. Whether it is showing is read once, at the time of the tap, and the
     * same listener is attached to all four animators, so its callbacks run four times and only
     * set visibilities.
     */
    @Subscribe
    fun onEvent(imageClickedEvent: ImageClickedEvent) {
        val isOverlayShowing = gradientOverlay?.visibility == View.VISIBLE
        val listener = object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator?) {
                // When showing, views are made visible when the fade starts, so the fade-in can be
                // seen.
                if (!isOverlayShowing) {
                    shareButton?.visibility = View.VISIBLE
                    deleteButton?.visibility = View.VISIBLE
                    gradientOverlay?.visibility = View.VISIBLE
                    toolbar?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }

            override fun onAnimationEnd(p0: Animator?) {
                // When hiding, views become invisible only after the 200 ms fade to alpha 0 ends.
                if (isOverlayShowing) {
                    shareButton?.visibility = View.INVISIBLE
                    deleteButton?.visibility = View.INVISIBLE
                    gradientOverlay?.visibility = View.INVISIBLE
                    toolbar?.visibility = View.INVISIBLE
                }
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

        }
        if (isOverlayShowing) {
            shareButton?.animate()?.alpha(0.0f)?.setDuration(200)?.setListener(listener)
                ?.start()
            deleteButton?.animate()?.alpha(0.0f)?.setDuration(200)?.setListener(listener)
                ?.start()
            gradientOverlay?.animate()?.alpha(0.0f)?.setDuration(200)
                ?.setListener(listener)?.start()
            toolbar?.animate()?.alpha(0.0f)?.setDuration(200)?.setListener(listener)
                ?.start()
            // Hiding the overlay also hides the status and navigation bars in immersive mode;
            // showing it puts back the layout flags set in onCreate.
            val decorView = this.window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
            decorView.systemUiVisibility = uiOptions

        } else if (!isOverlayShowing && !frozen) {
            shareButton?.animate()?.alpha(1.0f)?.setDuration(200)?.setListener(listener)
                ?.start()
            deleteButton?.animate()?.alpha(1.0f)?.setDuration(200)?.setListener(listener)
                ?.start()
            gradientOverlay?.animate()?.alpha(1.0f)?.setDuration(200)
                ?.setListener(listener)?.start()
            toolbar?.animate()?.alpha(1.0f)?.setDuration(200)?.setListener(listener)
                ?.start()
            val decorView = this.window.decorView
            val oldUiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            decorView.systemUiVisibility = oldUiOptions
        }
    }

    /**
     * The album is read only when a position extra is present; without it startingPosition stays 0
     * and mAlbumEntity stays null.
     */
    fun getExtraContent() {
        if (intent.hasExtra("currentPosition")) {
            startingPosition =
                intent.extras?.getInt("currentPosition") ?: throw NullPointerException()
            mAlbumEntity =
                intent.getSerializableExtra("albumEntity") as (AlbumEntity?)
        }
    }

    /**
     * The page position and App.constant are saved here; onCreate reads "constant" back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("showPasscodeFragment", true)
        outState.putInt(SAVED_CURRENT_PAGE_POSITION, currentPosition)
        outState.putSerializable("constant", App.constant)

    }

    /**
     * isReturning is set before super so the shared-element callback remaps to the current page.
     * Example: opened on 3 and swiped to 5, the result carries 3 and 5 so the caller can find the
     * matching grid item.
     */
    override fun finishAfterTransition() {
        isReturning = true
        flagEntering = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        val mIntent = Intent()
        mIntent.putExtra(
            "extra_starting_item_position",
            startingPosition
        )
        mIntent.putExtra("extra_current_item_position", currentPosition)


        setResult(RESULT_OK, mIntent)
        super.finishAfterTransition()

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Neither key is saved: the list comes from the database and the listener from the
        // transition, so a missing key leaves them as they are.
        (savedInstanceState?.getSerializable("imagePaths") as ArrayList<PhotoModel>?)?.let { mImagePaths = it }
        (savedInstanceState?.getSerializable("viewerImageChanged") as ViewerImageChanged?)?.let { viewImageChanged = it }
    }

    /**
     * Reports the current page to the listener after a rotation event.
     */
    @Subscribe
    fun onEvent(imageViewerRotatedEvent: ImageViewerRotatedEvent) {
        viewImageChanged.imageChanged(currentPosition)

    }

    /**
     * When the user leaves, for example with Home, the player at startingPosition is paused if
     * that item's path contains "mp4".
     */
    override fun onUserLeaveHint() {
        if (mImagePaths[startingPosition].mPath.contains("mp4")) {
            val videoPlayer =
                viewPagerAdapter.items[startingPosition]
            videoPlayer?.pauseVideo()
        }
    }

    @Subscribe
    fun onEvent(passcodeFromBackground: LaunchPasscodeFromBackground) {
        // A finishing activity does not put up the passcode overlay.
        if (!this@ImageViewerActivity.isFinishing) {
            launchPasscodeFragment()
        }
    }


    /**
     * Acts only when the app's current-activity name equals this activity's local class name. It
     * unpins the screen first, which is how a pinned screen gets unlocked, and then either adds a
     * new password fragment or resets the one already visible.
     */
    fun launchPasscodeFragment() {
        if (App.currentActivity == this@ImageViewerActivity.localClassName) {
            val passcodeFragment = supportFragmentManager.findFragmentByTag(
                PASSCODE_FRAGMENT_TAG
            )
            val passcodeFragmentLayout = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
            passcodeFragmentLayout?.isClickable = true
            defreezeEverything()

            if (passcodeFragment == null || !passcodeFragment.isVisible()) {
                passcodeFragmentLayout.bringToFront()
                val passwordFragment = PasswordFragment.newInstance(PinLockCase.UNLOCK_APP)
                passwordFragment.blockBioPrompt = blockBioAuth
                // commitAllowingStateLoss lets the overlay be added even after the state has been
                // saved, for example while returning from the background.
                this@ImageViewerActivity.supportFragmentManager.beginTransaction()
                    .add(R.id.passcodeFragmentContainer, passwordFragment, PASSCODE_FRAGMENT_TAG)
                    .addToBackStack(null).commitAllowingStateLoss()


                // Pending transactions are run now so the overlay is attached at once. If the
                // fragment manager throws IllegalStateException, the whole task is closed instead.
                try {
                    this@ImageViewerActivity.supportFragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    this@ImageViewerActivity.finishAffinity()
                }
            } else {
                if (passcodeFragment.isVisible) {
                    // The overlay already on screen is reused: it is switched to unlock mode,
                    // given the current biometric flag and asked to refresh its text.
                    val passwordFragment =
                        passcodeFragment as PasswordFragment
                    passwordFragment.USE_CASE = PinLockCase.UNLOCK_APP
                    passwordFragment.blockBioPrompt = blockBioAuth
                    passwordFragment.setInformativeText()
                }
            }
            blockBioAuth = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 123) {
            // Example: a current path of /a/b/c.jpg gives /a/b, and that directory is passed to
            // deleteSharedImages. This runs for any result code from the chooser.
            var currPath = mImagePaths[currentPosition].mPath.split("/").dropLast(1)
                .joinToString("/")
            albumViewModel?.deleteSharedImages(currPath)
        }
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Pins the screen: it hides the buttons, stops paging, disables the back arrow and turns menu
     * item 0 into an unpin button that opens the passcode overlay. Only launchPasscodeFragment,
     * through defreezeEverything, undoes this.
     */
    fun freezeEverything() {

        shareButton?.visibility = View.GONE
        deleteButton?.visibility = View.GONE
        viewPager.setPagingEnabled(false)

        toolbar?.setNavigationOnClickListener { }
        menu?.getItem(0)?.setIcon(R.drawable.ic_unpin_screen)
        menu?.getItem(0)?.setOnMenuItemClickListener {
            launchPasscodeFragment()
            true
        }

        frozen = true
        // Subscribers, such as the pages' drag handling, are told to stop responding while the
        // screen is pinned.
        EventBus.getDefault().post(DeactivateDragger())
        TapTargetHelper.showTapTargetSequenceForMenuItem(
            this@ImageViewerActivity,
            toolbar!!,
            arrayListOf(
                TapTargetHelper.TapTargetSequenceItem(
                    menu?.getItem(0)?.itemId
                        ?: throw NullPointerException(),
                    "Screen pinned.",
                    "Your screen is pinned to the current item. Tap this button to unpin it."
                )
            ),
            "YES"
        )
        Toast.makeText(this@ImageViewerActivity, "Vault screen pinned.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Undoes freezeEverything: it restores the back arrow and the pin handler saved in
     * onCreateOptionsMenu, re-enables paging and reactivates the dragger.
     */
    fun defreezeEverything() {
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                super@ImageViewerActivity.onBackPressed()
            }
        })
        menu?.getItem(0)?.setIcon(R.drawable.ic_pin_screen)
        menu?.getItem(0)?.setOnMenuItemClickListener(pinClickListener)
        shareButton?.visibility = View.VISIBLE
        deleteButton?.visibility = View.VISIBLE
        viewPager.setPagingEnabled(true)
        frozen = false
        passcodeScreenVisible = false
        EventBus.getDefault().post(ActivateDragger())

        Toast.makeText(this@ImageViewerActivity, "Vault screen unpinned.", Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Returns the playback position in milliseconds for a .mp4 or .mov item, or -1 for anything
     * else. It throws NullPointerException when the adapter has no player for the current page.
     */
    private fun getCurrentPositionMs(): Long {
        return if (mImagePaths[currentPosition].mPath.contains(".mp4") ||
            mImagePaths[currentPosition].mPath.contains(".mov")
        ) {

            val videoPlayer: VideoPlayer? =
                viewPagerAdapter.items[currentPosition]
            videoPlayer?.mPlayer?.currentPosition ?: throw NullPointerException()

        } else {
            -1
        }
    }

    override fun onFragmentInteraction(uri: Uri) {}

    fun launchBillongFlow() {
        // The dialog text is the two purchase strings joined together; dialogUtls must be set
        // before this is called.
        val desc = resources?.getString(R.string.sp_purchase_click_desc) + resources?.getString(
            R.string.purchase_general_desc
        )
        Billing.querySkuDetails(this@ImageViewerActivity, desc, dialogUtls!!)
    }

    fun setupAd() {

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.image_viewer_menu, menu)
        // Kept in a field so that unpinning (defreezeEverything) puts this check back.
        pinClickListener = MenuItem.OnMenuItemClickListener {
            val shouldShowPremiumFeatures =
                sharedPreferencesUtil?.readString(
                    resources.getString(R.string.has_pro_features_key),
                    "NO"
                )
            val inTrialPeriod =
                sharedPreferencesUtil?.readInt(resources.getString(R.string.in_trial_period), -1)
            // Billing opens only when the pro key reads "NO" and the trial value is exactly 0.
            // Example: pro "NO" with trial 0 opens billing, while an unset trial (-1) or pro "YES"
            // pins the screen.
            if (shouldShowPremiumFeatures == "NO" &&
                inTrialPeriod != null &&
                inTrialPeriod == 0
            ) {
                launchBillongFlow()
            } else {
                freezeEverything()
            }
            true
        }
        menu?.getItem(0)?.setOnMenuItemClickListener(pinClickListener)
        this.menu = menu
        return true
    }

    override fun onPause() {
        sharedPreferencesUtil?.writeInt(getString(R.string.int_ad_count), adSwipeCounter)
        super.onPause()
    }

    override fun onStop() {
        // On Android 10 and later, when the activity is stopped but not finishing, the save-state
        // path is run by hand into a fresh Bundle that is not kept.
        if (!isFinishing && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Instrumentation().callActivityOnSaveInstanceState(
                this,
                Bundle()
            )
        }
        super.onStop()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // The adapter and its video players end with this screen.
        if (initializedViewPager) {
            EventBus.getDefault().unregister(viewPagerAdapter)
            // Once the pager is set up, the adapter is unregistered from EventBus and its players
            // released here, along with this activity's own registration.
            viewPagerAdapter.destroyPlayers()
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // For a video page, the adapter records that a rotation happened, on which page and at
        // what playback position. This lets the rebuilt page resume there; a missing player throws
        // NullPointerException.
        if (mImagePaths[currentPosition].mPath.contains(".mp4") or
            mImagePaths[currentPosition].mPath.contains(".mov")
        ) {
            viewPagerAdapter.rotated = true
            viewPagerAdapter.rotatedPosition = currentPosition
            viewPagerAdapter.rotatedMs =
                viewPagerAdapter.items[currentPosition]?.mPlayer?.currentPosition
                    ?: throw NullPointerException()
        }

        // Setting the adapter to null and back makes the pager rebuild every page for the new
        // configuration. The page is then restored to currentPosition and subscribers are told
        // with ScreenRotated.
        viewPager.setAdapter(null)
        viewPager.setAdapter(viewPagerAdapter)

        viewPager.setCurrentItem(currentPosition)

        EventBus.getDefault().post(ScreenRotated())
    }

    companion object {
        /**
         * Bundle key for the page position written in onSaveInstanceState.
         */
        private const val SAVED_CURRENT_PAGE_POSITION = "current_page_position"
    }
}
