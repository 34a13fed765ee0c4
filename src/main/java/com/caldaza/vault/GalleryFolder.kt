/*
 * Runs the vault's main screen: it hosts the albums, settings, album-editing and passcode
 * fragments, and connects them to the album and photo view models. Album data flows from the
 * AlbumViewModel LiveData into albumList and then into the albums fragment, while the fragments
 * call back through the listener methods to change albums, launch other activities or ask for
 * permissions. A passcode fragment is laid over the content on a fresh start and whenever a
 * LaunchPasscodeFromBackground event arrives, gated by App.currentActivity and the
 * showPasscodeFragment flag. Camera, storage and picker flows leave through startActivityForResult
 * or permission requests and come back through onActivityResult and onRequestPermissionsResult.
 */
package com.caldaza.vault

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.eventClasses.LaunchAlbumsFragment
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.eventClasses.RemoveNotificationEvent
import com.caldaza.vault.fragments.AlbumsFragment
import com.caldaza.vault.fragments.EditAlbumFragment
import com.caldaza.vault.fragments.LockAlbumFragment
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.fragments.SettingsFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.services.ClearRecycleBinJobService
import com.caldaza.vault.settings.BreakInAttempts
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.RatingRequest
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeUtils
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The main activity; it also listens for sensor events so that a gravity reading can trigger the
 * lock screen.
 */
@Suppress("unused", "IMPLICIT_CAST_TO_ANY")
class GalleryFolder : AppCompatActivity(),
    EditAlbumFragment.OnEditAlbumFragmentInteractionListener,
    AlbumsFragment.OnAlbumsFragmentInteractionListener,
    SettingsFragment.OnSettingsFragmentInteractionListener,
    PasscodeTestFragment.OnFragmentInteractionListener,
    LockAlbumFragment.OnFragmentInteractionListener, SensorEventListener {

    /**
     * Channel id shared by channel creation and the notification builder in
     * showBreakInNotification; on Android O and later, both must match for the notification to
     * show.
     */
    val NOTI_CHANNEL_ID = "VAULT_NOTIFICATION_CHANNEL"
    /**
     * Tag used to add the passcode fragment and to find it again in showPasscodeFragment and
     * onActivityResult.
     */
    val PASSCODE_FRAGMENT_TAG = "passcode_fragment"


    /**
     * Created in onCreate through a custom factory, because the constructor needs the ad decision.
     */
    private lateinit var albumViewModel: AlbumViewModel

    private lateinit var photoViewModel: PhotoViewModel

    /**
     * Latest album list from the LiveData observer; null until the first emission, and read by
     * position in vmUpdateAlbum.
     */
    var albumList: List<AlbumEntity>? = null

    var themeUtils = ThemeUtils()

    var layout: ConstraintLayout? = null

    private var pendingIntent: Intent? = null


    // permissions
    var permissionUtils: PermisionsUtil? = null

    // fragments
    private var passwordFragment: PasswordFragment? = null
    /**
     * The albums fragment currently shown, replaced each time an albums screen is launched;
     * callbacks go through the nullable reference, so calls are skipped while it is null.
     */
    private var albumFragment: AlbumsFragment? = null
    var settingsFragment: SettingsFragment? = null
    var editAlbumFragment: EditAlbumFragment? = null

    // bottom nav
    var bottomNavigationView: BottomNavigationView? = null
    /**
     * Kept as a field so the same listener instance can be attached to the bottom navigation in
     * onCreate.
     */
    var mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener? = null

    var blurView: RealtimeBlurView? = null

    /**
     * Item id of the last selected tab, saved in onSaveInstanceState and used on restore to
     * relaunch that tab's fragment.
     */
    var bottomMenuPressedBeforeLeaving: Int = 0

    // when picking a thumbnail image
    var IMAGE_PICKER: Int = 0
        /**
         * Request code for the thumbnail picker; onActivityResult uses it to send the picked album
         * back to the edit fragment.
         */
        private set

    // when using take picture intent
    val IMAGE_CAPTURE: Int = 1

    /**
     * Not read anywhere in this activity.
     */
    var shotBitmap: Bitmap? = null

    var switchingTheme = false

    // to use rating request
    var ratReq: RatingRequest?= null

    // when editing an album for ex
    var importingPhotos = false

    /**
     * When false, showPasscodeFragment does nothing. It is cleared while the camera permission
     * dialog is up and set again once that flow ends, so the dialog does not trigger the lock
     * screen.
     */
    var showPasscodeFragment = true

    /**
     * One-shot flag: the next album emission shows an empty list and then resets it to false.
     */
    var deleted = false

    /**
     * Pushes a copy of the cached album list into the albums fragment; does nothing before the
     * first LiveData emission.
     */
    override fun bindItemData() {
        albumList?.let {
            albumFragment?.setAdapterData(ArrayList(it))
        }

    }

    // first starting, after pressing home button and then relaunching
    override fun onCreate(savedInstanceState: Bundle?) {
        // must be before super so it can override f. themes
        themeUtils.setTheme(this)

        // Runs after setTheme and before setContentView, so the inflated layout uses the chosen
        // theme.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gallery_folder)

        // Registered here and unregistered in onDestroy, so the @Subscribe handlers below receive
        // events only while this activity exists.
        EventBus.getDefault().register(this)

        ratReq = RatingRequest(this)

        // To pass layout for in revealActivity, calling "revealActivity"
        layout = findViewById(R.id.folderGalleryLayout)

        // These views are looked up once; the fragment callbacks later toggle their visibility.
        bottomNavigationView = findViewById(R.id.bottomNavView)
        blurView = findViewById(R.id.blurView)


        permissionUtils = PermisionsUtil(this)


        // ViewModelProviders returns the same instance across configuration changes, so this
        // factory, and the decideIfGetAds read inside it, run only when the view model is first
        // created.
        albumViewModel = ViewModelProviders.of(this, object: ViewModelProvider.NewInstanceFactory(){
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {

                return AlbumViewModel(application, decideIfGetAds()) as T
            }
        }).get(AlbumViewModel::class.java)

        photoViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory(){
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return PhotoViewModel(application) as T
            }
        }).get(PhotoViewModel::class.java)

        // Every emission refreshes the albums fragment. It also rebuilds albumNames from the last
        // path segment of each album, so the path "a/b/Trips" gives the name "Trips".
        albumViewModel.albums.observe(this, Observer<List<AlbumEntity>> { albums ->
            albumList = albums!!
            // displaying albums
            if (albums.size == 0 || deleted){
                // An empty list, or the one emission after a deletion, clears the adapter without
                // touching albumNames.
                albumFragment?.setAdapterData(ArrayList())
            }
            else{
                albumFragment?.setAdapterData(ArrayList(albums))
                albumFragment?.albumNames = ArrayList(albums.map { it.mAlbumPath.split("/").last() })
            }
            deleted = false
        })


        // getInt returns 0 when the key is missing, so only a positive count posts the
        // notification. The value is null only when the intent has no extras at all.
        val breakInAttemptsNr = intent.extras?.getInt("breakInAttemptsNotifications")

        if (breakInAttemptsNr != null && breakInAttemptsNr > 0)
            showBreakInNotification(breakInAttemptsNr)



        // The reveal is played only on a fresh start that carries both coordinates; a restored or
        // plain start just makes the layout visible.
        if (savedInstanceState == null && intent.hasExtra("revealX") && intent.hasExtra("revealY")){
            // get the location for the reveal animation from the intent
            val revealX = intent.extras?.getInt("revealX")
            val revealY = intent.extras?.getInt("revealY")
            // check if the layout has been laid out so that we can perform the reveal animation
            val viewTreeObserver = layout?.viewTreeObserver
            if (viewTreeObserver?.isAlive!! && viewTreeObserver != null) {
                // revealActivity needs the layout's measured width and height, so it waits for the
                // first global layout pass. The listener then removes itself so the reveal plays
                // once.
                viewTreeObserver.addOnGlobalLayoutListener(object:
                    ViewTreeObserver.OnGlobalLayoutListener{
                    override fun onGlobalLayout() {
                        // create the actual reveal animation
                        this@GalleryFolder.revealActivity(revealX!!, revealY!!)
                        // remove the listener again
                        layout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
            }

        }
        else{
            layout?.visibility = View.VISIBLE
        }

        // Records the chosen tab first, so that onSaveInstanceState sees it even when a branch
        // below launches nothing.
        mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
            bottomMenuPressedBeforeLeaving = it.itemId

            when(it.itemId){
                R.id.albumSection -> {
                    // Replaces the content only when the albums fragment is not already visible;
                    // reselecting the albums tab does not rebuild it.
                    val fragment = supportFragmentManager.findFragmentByTag("ALBUM_FRAGMENT")

                    settingsFragment?.pendingIntent = null

                    if (fragment ==null || !fragment.isVisible){
                        launchAlbumsFragment(true)
                    }
                }

                R.id.cameraSection -> {

                    // With permission, the camera opens at once. Without it, the passcode overlay
                    // is suppressed while the system permission dialog takes focus, and
                    // onRequestPermissionsResult continues the flow.
                    if (permissionUtils?.checkCameraPermission()!!){
                        launchCameraIntent()
                    }
                    else{
                        App.keepKey = true
                        showPasscodeFragment = false
                        permissionUtils?.getCameraPermission()
                    }
                }

                R.id.settingsSection -> {
                    val fragment = supportFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")

                    // Drops any album launch that was waiting for storage permission, so it does
                    // not start later from the settings tab.
                    pendingIntent = null

                    if (fragment ==null || !fragment.isVisible){
                        launchSettingsFragment(true)
                    }
                }
            }

            // Returning true marks the tapped item as selected in the bottom navigation.
            return@OnNavigationItemSelectedListener true
        }
        // attach the listener to the bottom navigation
        bottomNavigationView?.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)



        // when user selects to import images that our app has in Share menu
        val receivedIntent = intent

        // An image share shows the albums fragment in import mode and then locks it behind the
        // passcode. A restored share does nothing here, because the fragment manager restores its
        // own fragments.
        if (receivedIntent.type != null){
            if (receivedIntent.type!!.startsWith("image/") && savedInstanceState == null){
                (applicationContext as App).currActivity = localClassName
                val importBundle = Bundle()
                importBundle.putString("launchMode", "Importing")

                // passing importing images bundle
                albumFragment = AlbumsFragment()
                albumFragment?.arguments = importBundle

                // display albums importing fragment
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, albumFragment!!)
                    .attach(albumFragment!!)
                    .commit()


                // Adds the lock screen only if the check on App.currentActivity inside
                // showPasscodeFragment passes.
                showPasscodeFragment()

            }
        }
        else{
            // A fresh, non-share start always begins on the passcode screen, with the albums tab
            // as the default.
            if (savedInstanceState == null){
                launchPasscodeFragmentFirstTime()
                bottomMenuPressedBeforeLeaving = R.id.albumSection
            }

            else{
                // Restores the value written by onSaveInstanceState. The cast assumes the bundle
                // came from that method.
                App.constant = savedInstanceState.getSerializable("constant") as ByteArray
                val lastActiveTab = savedInstanceState.getInt("lastActiveTab", -1)

                // A saved tab other than albums or settings, such as the -1 default, launches no
                // fragment.
                if (lastActiveTab == R.id.albumSection){
                    launchAlbumsFragment(false)
                }
                else if (lastActiveTab == R.id.settingsSection){
                    launchSettingsFragment(false)
                }

                bottomMenuPressedBeforeLeaving = lastActiveTab
            }

        }

        // Safe to call on every launch, because it schedules only when no job with that id is
        // pending.
        startRBClearJob()

        ratReq?.incrementAppEntries()

    }


    /**
     * Without animation, all four transition slots are 0. Passing !animate lets the fragment know
     * it was launched without a transition. commitAllowingStateLoss lets this run from an EventBus
     * event even after state has been saved.
     */
    fun launchAlbumsFragment(animate: Boolean){

        albumFragment = AlbumsFragment.newInstance(!animate)
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                if (animate) R.anim.fragment_slide_up_anim else 0, 0, 0,
                if (animate) R.anim.fragment_slide_down_anim else  0
            )
            .replace(R.id.fragmentContainer, albumFragment!!, "ALBUM_FRAGMENT")
            .attach(albumFragment!!)
            .commitAllowingStateLoss()
    }

    /**
     * Works like launchAlbumsFragment, but uses commit(), which throws if called after
     * onSaveInstanceState.
     */
    fun launchSettingsFragment(animate: Boolean){
        settingsFragment = SettingsFragment()

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                if (animate) R.anim.fragment_slide_up_anim else 0, 0, 0,
                if (animate) R.anim.fragment_slide_down_anim else  0
            )
            .replace(R.id.fragmentContainer, settingsFragment!!, "SETTINGS_FRAGMENT")
            .attach(settingsFragment!!)
            .commit()
    }

    fun launchPasscodeFragmentFirstTime(){

        // Precondition: the launching intent must carry a PinLockCase under this key, otherwise
        // the non-null cast fails.
        val whichUseCase = intent.getSerializableExtra("passCodeUseCase") as PinLockCase

        passwordFragment = PasswordFragment.newInstance(whichUseCase, true)

        // to be able to intercept clicks onto the rest of the views
        findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
            .apply {
                // Being clickable and brought to the front lets the container absorb touches meant
                // for the views beneath it.
                isClickable = true
                bringToFront()
            }
        if (whichUseCase != null){
            val bundle = Bundle()
            bundle.putSerializable("passCodeUseCase", whichUseCase)
            passwordFragment?.arguments = bundle
        }

        // Uses add rather than replace in its own container, so the content fragment stays
        // underneath the lock screen.
        supportFragmentManager.beginTransaction()
            .add(R.id.passcodeFragmentContainer, passwordFragment!!, PASSCODE_FRAGMENT_TAG)
            .attach(passwordFragment!!)
            .commit()
    }

    override fun updateAlbumPassword(password: String) {
    }

    /**
     * Only the first requested permission and its first result are checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (permissions.isNotEmpty()){
            // Marks this activity as current again after the dialog, so that
            // showPasscodeFragment's check can pass.
            App.currentActivity = localClassName

            when(permissions[0]){
                Manifest.permission.CAMERA -> {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        launchCameraIntent()
                    }
                    else{
                        // A denied camera permission re-enables the lock screen that was turned
                        // off before the request.
                        showPasscodeFragment = true
                    }

                }
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // With storage granted, the base directory is created first, then the
                        // action that needed the permission is resumed.
                        albumViewModel.createBaseDirectory()

                        // A launch deferred by launchAlbumActivity is started once and then
                        // cleared; without one, the permission came from the add-album button, so
                        // that click is replayed.
                        if (pendingIntent != null){
                            startActivityForResult(pendingIntent, 0)
                            pendingIntent = null
                        }
                        else{
                            // continue the add album action
                            albumFragment?.view?.let {
                                albumFragment?.addButtonClicked(it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the camera app to a FileProvider URI for a temp file from the photo view model, so the
     * full image is written to that file rather than returned in the result intent.
     */
    fun launchCameraIntent() {

        val takePictureIntent  = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val photo = photoViewModel.createTempPicFile()

        val photoURI = FileProvider.getUriForFile(this,
            "com.caldaza.vault.provider",
            photo!!)

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)


        // Setting this value makes showPasscodeFragment ignore lock requests while the camera app
        // is open.
        App.currentActivity = "External Intent"

        startActivityForResult(takePictureIntent, IMAGE_CAPTURE)
    }

    override fun onFragmentInteraction(uri: Uri) {

    }

    /**
     * Unlike the share path in onCreate, this path does not call showPasscodeFragment.
     */
    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)
        // The import reads its images from getIntent, so it must be the intent just received.
        setIntent(intent)

        if (intent?.type != null){
            if (intent.type!!.startsWith("image/")){
                val importBundle = Bundle()
                importBundle.putString("launchMode", "Importing")

                // passing importing images bundle; a new fragment, as launchMode is read in onCreate
                albumFragment = AlbumsFragment()
                albumFragment?.arguments = importBundle

                // display albums fragment
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, albumFragment!!)
                    .attach(albumFragment!!)
                    .commit()
            }
        }
    }

    /**
     * Always 0 here, so each new break-in notification replaces the previous one, and the removal
     * event cancels it by the same id.
     */
    var NOTI_ID = 0
        private set

    fun showBreakInNotification(biaNr: Int){

        // Notification channels exist only from Android O onward; creating a channel that already
        // exists with the same values does nothing, so calling this again is harmless.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val notificationChannel = NotificationChannel(NOTI_CHANNEL_ID, "Vault Notification", NotificationManager.IMPORTANCE_DEFAULT)

            notificationChannel.description = ""

            val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        // activity to be launched based on tapping
        val notificationIntent = Intent(this, BreakInAttempts::class.java)

        // Tapping the notification opens the break-in attempts screen; setAutoCancel below
        // dismisses the notification on that tap.
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)


        val builder = NotificationCompat.Builder(this, NOTI_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("Break-in attempt detected")
            .setContentText("There are $biaNr break-in attempts")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)


        val manager = NotificationManagerCompat.from(this)



        manager.notify(NOTI_ID, builder.build())

    }

    // remove the break-in notification
    @Subscribe
    fun onEvent(event: RemoveNotificationEvent){
        // Cancels by the same fixed id used in showBreakInNotification.
        NotificationManagerCompat.from(this).cancel(NOTI_ID)
    }

    // lock the app
    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground){
        showPasscodeFragment()
    }

    @Subscribe
    fun onEvent(event: LaunchAlbumsFragment){
        launchAlbumsFragment(false)
    }

    /**
     * Does nothing unless this activity is current and showPasscodeFragment is true, which keeps
     * the lock screen from showing during camera or permission flows. If a passcode fragment is
     * already visible, it is reused rather than stacked again.
     */
    fun showPasscodeFragment(){
        if (App.currentActivity == localClassName && showPasscodeFragment){

            val passCodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

            // to be able to intercept clicks onto the rest of the views
            findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
                .isClickable = true

            if (passCodeFragment != null && passCodeFragment.isVisible){
                if (passCodeFragment.isVisible){
                    passCodeFragment as PasswordFragment

                    // to avoid showing unlock app on screen after user changes pass, while creation pass frag is on
                    if (passCodeFragment.USE_CASE != PinLockCase.CREATE_PIN){
                        // Switches a visible passcode screen to unlock mode, except while a PIN is
                        // being created.
                        passCodeFragment.USE_CASE = PinLockCase.UNLOCK_APP
                        passCodeFragment.setInformativeText()
                    }
                }

            }
            else{
                // to be able to intercept clicks onto the rest of the views
                findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
                    .apply {
                        bringToFront()
                    }

                // A new unlock fragment goes on the back stack so a back-stack pop can remove it.
                // executePendingTransactions runs it right away, and finishAffinity closes the
                // task if the fragment manager refuses.
                passwordFragment = PasswordFragment.newInstance(PinLockCase.UNLOCK_APP)

                supportFragmentManager.beginTransaction()
                    .add(R.id.passcodeFragmentContainer, passwordFragment!!, PASSCODE_FRAGMENT_TAG)
                    .addToBackStack(null)
                    .attach(passwordFragment!!)
                    .commitAllowingStateLoss()

                try {
                    supportFragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    // leave the app if the transaction can't be executed
                    finishAffinity()
                }

            }
        }
    }

    fun editPressed(v: View){
        // Opens the Album activity with no album extra.
        startActivity(Intent(this, Album::class.java))
    }

    override fun vmAddNewAlbum(albumName: String): Int {
        return albumViewModel.addNewAlbum(albumName)
    }

    override fun vmUpdateAlbum(albumPosition: Int) {
        // Clears the password and protection flag of the album at that position in the cached
        // list, then saves it under its current name. A position beyond the list, or a list that
        // is still null, makes the non-null assertion below throw.
        val currentAlbum = albumList?.get(albumPosition)
        currentAlbum?.mPassword = ""
        currentAlbum?.mPasswordProtected = false

        val oldAlbumName = currentAlbum!!.mAlbumPath.split("/").last()

        albumViewModel.updateAlbum(currentAlbum,
            oldAlbumName)

        albumFragment?.viewAdapter?.notifyDataSetChanged()
    }

    override fun mvUpdateAlbum(album: AlbumEntity, oldName: String) {
        albumViewModel.updateAlbum(album, oldName)
        albumFragment?.viewAdapter?.notifyDataSetChanged()
    }

    override fun vmReorderAlbums(albums: ArrayList<AlbumEntity>) {
        albumViewModel.reorderAlbums(albums)
    }

    /**
     * Deletion is by album name, from the last path segment, while the photos are removed by album
     * id, so the album must have a non-null id.
     */
    override fun vmDeleteAlbum(album: AlbumEntity) {
        val albumName = album.mAlbumPath.split("/").last()


        albumViewModel.deleleteAlbum(albumName)
        photoViewModel.deletePhotosOfHiddenAlbum(album.id!!)

        // keep the album names in sync
        albumFragment?.albumNames?.remove(albumName)
    }

    override fun getIVOfLastPhoto(albumId: Long): PhotoEntity? {
        return photoViewModel.getLastPhoto(albumId)
    }

    override fun vmGetElementPosition(albumName: String): Int {
        return albumViewModel.getElementPosition(albumName)
    }

    override fun showBottomImageView() {
        bottomNavigationView?.visibility = View.VISIBLE
    }

    override fun blurNavBar() {
        blurView?.visibility = View.VISIBLE
    }

    override fun cleanNavBar() {
        blurView?.visibility = View.GONE
    }

    override fun getStoragePermission() {
        permissionUtils?.getWritePermissionOnExternalStorage()
    }

    /**
     * Opens the edit fragment on top of the content and hides the bottom navigation meanwhile. It
     * passes the album and all current album names as a serializable ArrayList. The enter
     * animation plays only when animate is true, but the slide-down pop animation always plays.
     */
    override fun launchEditActivity(album: AlbumEntity, animate: Boolean) {
        editAlbumFragment = EditAlbumFragment()

        val albNames = albumList?.map { it.mAlbumPath.split("/").last() }

        val editBundle = Bundle()
        editBundle.putSerializable("album", album)
        editBundle.putSerializable("albumNames", albNames?.let { ArrayList(it) })
        editAlbumFragment?.arguments = editBundle

        bottomNavigationView?.visibility = View.GONE

        val transaction = supportFragmentManager.beginTransaction()

        if (animate)
            transaction.setCustomAnimations(R.anim.fragment_slide_up_anim, 0, 0, R.anim.fragment_slide_down_anim)
        else
            transaction.setCustomAnimations(0, 0, 0, R.anim.fragment_slide_down_anim)

        // Added on the back stack, so onBackPressed pops it, uncovering the fragment beneath.
        transaction.add(R.id.fragmentContainer, editAlbumFragment!!, "EDIT_ALBUM_FRAGMENT")
            .addToBackStack("EditAlbumFragment")
            .attach(editAlbumFragment!!)
            .commit()
    }

    override fun launchAlbumActivity(album: AlbumEntity) {

        val enterActivityIntent = Intent(applicationContext, Album::class.java)
        enterActivityIntent.putExtra("albumEntity", album)


        // Without storage permission, the intent is kept in pendingIntent and started from
        // onRequestPermissionsResult once access is granted. App.currentActivity is changed for
        // the duration of the dialog, so the lock screen stays away.
        if (permissionUtils?.checkStoragePermission()!!)
            startActivityForResult(enterActivityIntent, 0)
        else{
            pendingIntent = enterActivityIntent
            App.currentActivity = "External Intent"
            permissionUtils?.getWritePermissionOnExternalStorage()
        }

    }

    /**
     * Shows a bottom sheet with three thumbnail choices. Picking a photo starts AlbumImport for a
     * result handled in onActivityResult, while the other two run the callbacks from the caller.
     * Every choice dismisses the sheet.
     */
    override fun launchPickerActivity(album: AlbumEntity,
                                      setLastPhotoAsThumbnail: () -> Unit,
                                      setLockPhotoAsThumbnail: () -> Unit) {

        val bottomSheet = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.album_thumbnail_bottom_sheet, null)

        val selectPhoto = view.findViewById<Button>(R.id.selectPhotoButton)
        val lockPhoto = view.findViewById<Button>(R.id.photoLockButton)
        val lastPhoto = view.findViewById<Button>(R.id.lastPhotoButton)

        selectPhoto.setOnClickListener {

            val galleryIntent = Intent(this@GalleryFolder.application, AlbumImport::class.java)

            galleryIntent.putExtra("albumEntity", album)
            galleryIntent.putExtra("caller", "AlbumEdit")

            startActivityForResult(galleryIntent, IMAGE_PICKER)

            bottomSheet.dismiss()
        }

        lockPhoto.setOnClickListener {
            setLockPhotoAsThumbnail()
            bottomSheet.dismiss()
        }

        lastPhoto.setOnClickListener {
            setLastPhotoAsThumbnail()
            bottomSheet.dismiss()
        }


        bottomSheet.setContentView(view)
        bottomSheet.show()

    }

    override fun launchAlbumActivityForImport(album: AlbumEntity) {

        // Reads the shared images from the current intent, which onNewIntent keeps up to date; the
        // value is null when the intent has no such list.
        val receivedImages: ArrayList<Parcelable>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)

        val enterActivityIntent = Intent(applicationContext, Album::class.java)
        enterActivityIntent.putExtra("albumEntity", album)
        enterActivityIntent.putExtra("importedPics", receivedImages)

        startActivity(enterActivityIntent)
    }

    override fun launchAlbumForPhotoSaving(album: AlbumEntity) {

        val savingPicIntent = Intent(applicationContext, Album::class.java)
        savingPicIntent.putExtra("albumEntity", album)
        // The flag is passed as the string "true", not as a boolean.
        savingPicIntent.putExtra("shotPic", "true")

        startActivity(savingPicIntent)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results are handled; cancelled ones fall through to re-checking the
        // albums tab.
        if (resultCode == Activity.RESULT_OK){
            if (requestCode == IMAGE_PICKER){
                val modifiedAlbum = data?.getSerializableExtra("modifiedAlbumEntity") as AlbumEntity

                if (modifiedAlbum != null)
                    editAlbumFragment?.onFragmentReenter(modifiedAlbum)
            }

            // when returning from taking a picture intent
            else if (requestCode == IMAGE_CAPTURE){
                // launch the albums fragment in picture saving mode
                val savingPicBundle = Bundle()
                // After a photo is taken, the albums fragment opens in saving mode so the user can
                // pick the target album, and the lock screen is enabled again.
                savingPicBundle.putString("launchMode", "SavingPicture")

                albumFragment = AlbumsFragment()

                albumFragment!!.arguments = savingPicBundle

                supportFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, albumFragment!!)
                        .attach(albumFragment!!)
                        .commitAllowingStateLoss()

                showPasscodeFragment = true
            }
            else if (requestCode == 111) {
                // The activity becomes current again, and the result goes to the passcode fragment
                // found by its tag.
                App.currentActivity = localClassName
                val fragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
                fragment?.onActivityResult(requestCode, resultCode, data)
            }

            else if (requestCode == 112){
                albumFragment?.onActivityResult(requestCode, resultCode, data)
            }

            else if (requestCode == resources.getInteger(R.integer.gallery_to_album_code)){
                albumFragment?.onActivityResult(requestCode, resultCode, data)
            }
        }

        // Runs for every result, so the bottom navigation always returns to the albums tab, even
        // after the camera tab was used.
        bottomNavigationView?.menu?.findItem(R.id.albumSection)?.isChecked = true
    }


    /**
     * Hands a successful reentry result to the edit fragment, just like an IMAGE_PICKER result in
     * onActivityResult.
     */
    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK){
            val modifiedAlbum = data?.getSerializableExtra("modifiedAlbumEntity") as AlbumEntity

            if (modifiedAlbum != null)
                editAlbumFragment?.onFragmentReenter(modifiedAlbum)
        }
    }

    override fun onBackPressed() {

        // Back pops an open lock dialog first, otherwise the visible edit fragment. In any other
        // state the task goes to the background instead of the activity finishing.
        if (editAlbumFragment != null){
            if (editAlbumFragment!!.getVisibility()){
                // checking first if lock dialog is up
                val lockDialog = supportFragmentManager.findFragmentByTag("LockAlbumFragment")
                if (lockDialog != null && lockDialog.isVisible){
                    supportFragmentManager.popBackStack()
                }
                else{

                    // Passes the last child of the content container, which is the edit fragment's
                    // view since it was added on top, before popping it.
                    editAlbumFragment?.removeViewFromContainer(
                        findViewById<FrameLayout>(R.id.fragmentContainer).getChildAt(findViewById<FrameLayout>(R.id.fragmentContainer).childCount - 1)
                    )

                    supportFragmentManager.popBackStack()
                }
            }
            else{
                moveTaskToBack(true)
            }
        }
        else{
            // if no overlay
            moveTaskToBack(true)
        }

    }

    /**
     * Schedules a persisted periodic job at the interval in ms_in_day. The check matters because
     * scheduling the same id again replaces the pending job and restarts its period on every
     * launch.
     */
    fun startRBClearJob(){
        if (!checkJobScheduled(111)){
            val clearRecycleBinService = ComponentName(this, ClearRecycleBinJobService::class.java)

            val builder = JobInfo.Builder(111, clearRecycleBinService)
                .setPeriodic(resources.getInteger(R.integer.ms_in_day).toLong())
                .setPersisted(true)

            val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            scheduler.schedule(builder.build())
        }
    }

    fun checkJobScheduled(jobId: Int): Boolean{
        val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        var hasBeenScheduled = false

        // Linear scan of pending jobs; it returns true at the first id match and false when
        // nothing matches or the list is empty.
        for (jobInfo in scheduler.allPendingJobs){
            if (jobInfo.id == jobId) {
                hasBeenScheduled = true
                break
            }
        }
        return hasBeenScheduled
    }

    fun revealActivity(revealX: Int, revealY: Int){

        // The radius is 10% beyond the larger side, so the circle covers the layout from the touch
        // point. For a 1080 by 1920 layout, that is 1920 × 1.1 = 2112.
        val finalRadius = Math.max(layout!!.width, layout!!.height) * 1.1

        val circularReveal = ViewAnimationUtils.createCircularReveal(layout, revealX, revealY, 0f, finalRadius.toFloat())

        circularReveal.duration = 500

        circularReveal.interpolator = AccelerateInterpolator()

        circularReveal.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }
        })

        // make the view visible and start the circular reveal animation
        layout?.visibility = View.VISIBLE

        circularReveal.start()

    }

    /**
     * Ads are shown only when the pro flag reads "NO" (also its default when unset) and the trial
     * value is exactly 0. A missing trial value (-1), or any other number, gives false.
     */
    fun decideIfGetAds(): Boolean{
        val sharedPreferencesUtil = SharedPreferencesUtil(this)

        val proFeaturesKey= resources.getString(R.string.has_pro_features_key)
        val proFeaturesState = sharedPreferencesUtil.readString(proFeaturesKey, "NO")

        val inTrialPeriodKey = resources.getString(R.string.in_trial_period)
        val trialPeriodState = sharedPreferencesUtil.readInt(inTrialPeriodKey, -1)

        if (proFeaturesState == "NO" && trialPeriodState == 0)
            return true
        return false
    }

    override fun onCreateThumbnail(outBitmap: Bitmap?, canvas: Canvas?): Boolean {
        return super.onCreateThumbnail(outBitmap, canvas)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("lastActiveTab", bottomMenuPressedBeforeLeaving)
        // Writes the two values that the restore branch of onCreate reads back.
        outState.putSerializable("constant", App.constant)
    }

    private var sensorManager: SensorManager? = null

    /**
     * Registers this activity for gravity readings, if the device has that sensor; onDestroy
     * unregisters it.
     */
    fun activateGravitySensor(){
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY)

        if (gravSensor != null){
            sensorManager?.registerListener(this, gravSensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onDestroy() {
        // Pairs the register calls: the bus and the gravity sensor let go of this screen.
        EventBus.getDefault().unregister(this)
        sensorManager?.unregisterListener(this)
        super.onDestroy()
    }


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event != null && event.sensor != null){
            if (event.sensor.type == Sensor.TYPE_GRAVITY){
                val xValue = event.values[0]
                val yValue = event.values[1]
                val zValue = event.values[2]

                // Locks only when gravity acts mostly along the z axis and is negative, which
                // means the screen faces down. For example, (0.3, 0.5, -9.7) posts the lock event,
                // while (0.3, 0.5, 9.7) does not.
                if (Math.abs(zValue) > Math.abs(xValue) && Math.abs(zValue) > Math.abs(yValue)){
                    if (zValue < 0){
                        // lock the app
                        EventBus.getDefault().post(LaunchPasscodeFromBackground())
                    }
                }
            }
        }
    }

}
