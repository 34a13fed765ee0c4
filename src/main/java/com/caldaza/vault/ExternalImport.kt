/*
 * Lets the user pick an album and import into it the images another app shares with this activity
 * through ACTION_SEND or ACTION_SEND_MULTIPLE intents. When a key is stored, the album list stays
 * empty and a PasswordFragment covers the screen until a BuildExternalImportLayout event arrives
 * on the EventBus. buildLayout then starts observing the albums and re-arms forceShow, so that
 * onPause locks the screen again. Tapping an album runs ImportPicsAsyncTask, whose worker thread
 * calls importPictures; that hands the shared Uris to PhotoViewModel and moves a
 * ProgressIndicatorView through progDelegate on the UI thread. The FAB creates albums once storage
 * permission is granted, with App.currentActivity marking the permission request so onPause leaves
 * the screen unlocked meanwhile.
 */
package com.caldaza.vault

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldaza.vault.adapters.ExternalImportAdapter
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.eventClasses.BuildExternalImportLayout
import com.caldaza.vault.eventClasses.RemovePasscodeFragmentEvent
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ProgressIndicatorView
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeUtils
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Implements the passcode fragment listener only through the empty onFragmentInteraction; EventBus
 * registration lasts from onCreate to onDestroy.
 */
class ExternalImport :  AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener{

    private var viewManager: RecyclerView.LayoutManager? = null
    private var dialogUtils: DialogUtls? = null
    private var permissionsUtil: PermisionsUtil? = null
    private var prefUtils: SharedPreferencesUtil? = null
    private  var eiToolbar: Toolbar? = null
    /**
     * Shared by the UI thread and the import thread: ImportPicsAsyncTask sets it up, and
     * importPictures and progDelegate drive it. It stays null when the key is empty, because
     * initComponents looks it up only in the keyed branch.
     */
    var progressIndicator: ProgressIndicatorView?= null
    private var recyclerView: RecyclerView? = null
    private var accNotSetUp: TextView? = null
    private var photoViewModel: PhotoViewModel? = null
    private val themeUtils: ThemeUtils = ThemeUtils()
    private var viewAdapter: ExternalImportAdapter? = null
    private var albumViewModel: AlbumViewModel? = null
    /**
     * Last path segment of every album shown, e.g. a path ending in /Trips gives Trips; the
     * observer refreshes it and the new-album dialog receives it.
     */
    private var albumNames = ArrayList<String>()
    private var emptyStateView: ImageView? = null
    /**
     * Read from preferences in onCreate. initComponents uses it to choose between the not-set-up
     * message and the full screen, and onCreate and onPause use it to decide whether the passcode
     * screen appears.
     */
    private var key: String = ""
    /**
     * Built in initComponents but attached only in buildLayout, so the list stays empty while the
     * screen is locked.
     */
    private var observer: Observer<List<AlbumEntity>>? = null
    private var passcodeFragment: PasswordFragment? = null
    private var passwordFragment: PasswordFragment? = null
    var blurView: RealtimeBlurView? = null
    private  var passcodeContainer: FrameLayout? = null
    /**
     * A property initializer, so it captures App.currentActivity when the instance is constructed,
     * before onCreate; onRequestPermissionsResult puts this value back.
     */
    private val suspendedActivity: String? = App.currentActivity
    /**
     * Used both to add the passcode fragment and to look up an existing one, so a visible instance
     * can be reused instead of adding another.
     */
    private val PASSCODE_FRAGMENT_TAG: String = "passcode_fragment_ei"



    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_external_import)

        // Needed for onEvent to receive BuildExternalImportLayout; onDestroy unregisters it.
        EventBus.getDefault().register(this)

        prefUtils = SharedPreferencesUtil(this)
        permissionsUtil = PermisionsUtil(this)
        dialogUtils =  DialogUtls(this)
        // A missing preference yields the empty default, which takes the not-set-up branch.
        key = prefUtils!!.readString(resources.getString(R.string.mp_key_iv), "")!!
        initComponents()

        // forceShow is still true from its initializer, so the passcode fragment is added on first
        // creation.
        if(key != ""){
            showPasscodeFragment()
        }

    }

    fun initComponents(){

        recyclerView = findViewById(R.id.eiRecyclerView)
        accNotSetUp = findViewById(R.id.accNotSetUp)
        emptyStateView = findViewById(R.id.emptyStateView)

        // With no key, only the not-set-up message shows; the toolbar, adapter, view models and
        // FAB listener are never set up.
        if(key == ""){
            recyclerView?.visibility = View.GONE
            emptyStateView?.visibility = View.GONE
            accNotSetUp?.visibility = View.VISIBLE
        }else{
            recyclerView?.visibility = View.VISIBLE
            accNotSetUp?.visibility = View.GONE

            passcodeContainer = findViewById(R.id.passcodeFragmentContainer)

            blurView = findViewById(R.id.blurFilter)
            progressIndicator = findViewById(R.id.progIndc)

            eiToolbar  = findViewById(R.id.eiToolbar)
            setSupportActionBar(eiToolbar!!)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            viewManager = LinearLayoutManager(this)
            viewAdapter = ExternalImportAdapter(this)


            // AlbumViewModel takes the Application, which NewInstanceFactory's no-argument
            // creation cannot supply, so create is overridden. The unchecked cast holds because
            // only AlbumViewModel is requested.
            albumViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return AlbumViewModel(application) as T
                }
            }).get(AlbumViewModel::class.java)

            // Each emission shows the empty-state image for zero albums and hides it otherwise,
            // replaces the adapter data with a copy, and recomputes albumNames before redrawing.
            observer = Observer<List<AlbumEntity>> { t ->
                if (t.size > 0) emptyStateView?.visibility = View.GONE
                else emptyStateView?.visibility = View.VISIBLE
                emptyStateView?.requestLayout()
                viewAdapter?.data = ArrayList(t)
                albumNames = ArrayList(viewAdapter?.data?.map{ t -> t.mAlbumPath.split("/").last()})
                viewAdapter?.notifyDataSetChanged()
            }


            // Same factory pattern as above; this model performs the actual import in
            // importPictures.
            photoViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return PhotoViewModel(application) as T
                }
            }).get(PhotoViewModel::class.java)



            recyclerView?.layoutManager = viewManager
            recyclerView?.adapter = viewAdapter

            // Set item click listener for recyclerview
            viewAdapter?.itemClickListener = object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Maps the tapped row back to its adapter position to pick the album. The
                    // import runs off the UI thread because importPictures waits for
                    // importPhotosFromUri to return its results.
                    val position: Int? = recyclerView?.getChildAdapterPosition(v!!)
                    val album: AlbumEntity? =  viewAdapter?.data?.get(position!!)
                    ImportPicsAsyncTask().execute(album)
                }
            }

            // FAB click listener for creating a new album
            val fab: FloatingActionButton = findViewById(R.id.floatingActionButtonExternal)
            // Creating an album needs storage write permission. Without it, the permission is
            // requested and onRequestPermissionsResult opens the dialog once it is granted.
            fab.setOnClickListener { _ ->
                val permissionGiven : Boolean? = permissionsUtil?.checkStoragePermission()
                if(permissionGiven == null){throw NullPointerException()}
                if (permissionGiven) {
                    addButtonClicked()
                } else {
                    // Set before the request; onRequestPermissionsResult swaps it back to
                    // suspendedActivity.
                    App.currentActivity = "External Intent"
                    permissionsUtil?.getWritePermissionOnExternalStorage()
                }
            }
        }
    }

    /**
     * Runs on each unlock via onEvent: it starts album observation, which fills the list, then
     * posts RemovePasscodeFragmentEvent.
     */
    private fun buildLayout(){
        // Unlocked: leaving the screen again puts the passcode screen back (onPause).
        forceShow = true
        Toast.makeText(this, "Select the album to import pictures.", Toast.LENGTH_LONG).show()
        albumViewModel?.albums?.observe(this, observer!!)

        EventBus.getDefault().post(RemovePasscodeFragmentEvent())

    }

    private fun addButtonClicked(){
        // Empty names are ignored; the dialog also receives albumNames, the names of the albums
        // currently listed.
        val positiveCallback: (TextInputLayout) -> Unit = {inputName ->
            val albumName = inputName.editText?.text.toString()
            if(albumName != ""){
                albumViewModel?.addNewAlbum(albumName)
            }
        }
        dialogUtils?.displayDialogForNewAlbum("New album", "Please enter the album name", positiveCallback, albumNames)
    }

    // Constructs the layout of the activity when a BuildExternalImportLayout event is posted
    @Subscribe
    fun onEvent(buildExternalImportLayout: BuildExternalImportLayout) {
        buildLayout()
    }

    /**
     * Leaving the activity puts the passcode screen back over the content, unless no account is set
     * up (no passcode exists) or the FAB's permission dialog is in front ("External Intent" keeps
     * the key).
     */
    override fun onPause() {
        super.onPause()
        if (key != "" && App.currentActivity != "External Intent") showPasscodeFragment()
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate, so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Starts true, so the first call from onCreate adds the fragment. dismissOnClick clears it, so
     * finishing after an import doesn't lock again through onPause.
     */
    var forceShow = true
    /**
     * forceShow is cleared here and set again by each unlock (buildLayout), so the fragment is
     * added once per locking; later calls until the next unlock do nothing.
     */
    fun showPasscodeFragment(){
            if(forceShow) {
                val passcodeFragTest = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
                val passFragContainer: FrameLayout = findViewById(R.id.passcodeFragmentContainer)
                // A clickable container consumes touches, keeping taps from reaching the list
                // beneath the lock screen.
                passFragContainer.isClickable = true
                forceShow = false
                // Absent or hidden: a fresh UNLOCK_APP fragment is brought to the front and kept
                // on the back stack.
                if ((passcodeFragTest == null) || !passcodeFragTest.isVisible) {
                    passFragContainer.bringToFront()
                    passwordFragment = PasswordFragment.newInstance(PinLockCase.UNLOCK_APP, passcodeTag = PASSCODE_FRAGMENT_TAG)

                    // commitAllowingStateLoss lets this run from onPause, when state may already
                    // be saved.
                    supportFragmentManager.beginTransaction()
                        .add(R.id.passcodeFragmentContainer, passwordFragment!!, PASSCODE_FRAGMENT_TAG)
                        .addToBackStack(null)
                        .attach(passwordFragment!!)
                        .commitAllowingStateLoss()

                    // Applies the transaction at once; if the manager throws
                    // IllegalStateException, finishAffinity closes every activity of the task.
                    try {
                        supportFragmentManager.executePendingTransactions()
                    } catch (e: IllegalStateException) {
                        finishAffinity()
                    }
                } else {
                    // A visible fragment is reused: unless it is creating a PIN, it switches to
                    // unlock mode and refreshes its text.
                    if (passcodeFragTest.isVisible) {
                        val pwFragment: PasswordFragment = passcodeFragTest as PasswordFragment
                        if (pwFragment.USE_CASE != PinLockCase.CREATE_PIN){
                            pwFragment.USE_CASE = PinLockCase.UNLOCK_APP
                            pwFragment.setInformativeText()
                        }
                    }
                }
            }
    }

    /**
     * Runs importPictures on a worker thread. onPreExecute shows the overlay on the UI thread
     * before the work starts; onPostExecute adds nothing.
     */
    inner class ImportPicsAsyncTask : AsyncTask<Any?, Any?, Any?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            blurView?.visibility = View.VISIBLE
            progressIndicator?.visibility = View.VISIBLE
            // Stays non-dismissable until progDelegate or importPictures signals the end.
            progressIndicator?.setDismissable(false)
            progressIndicator?.setProgress(0f)
            progressIndicator?.setActionNames("Saving", " items saved", "Tap to continue")
        }

        override fun doInBackground(vararg params: Any?): Any? {
            // The album passed to execute arrives as params[0]; anything that is not an
            // AlbumEntity fails this cast.
            importPictures(params[0] as AlbumEntity)
            return null
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
        }
    }



    fun importPictures(album: AlbumEntity){

        // Filled from the intent that started the activity: one Uri for ACTION_SEND, the extra's
        // list for ACTION_SEND_MULTIPLE, and nothing for any other action.
        var picsStream: ArrayList<Uri> = java.util.ArrayList()
        when {
            intent?.action == Intent.ACTION_SEND -> {
                picsStream.add(intent.getParcelableExtra(Intent.EXTRA_STREAM))
            }
            intent?.action == Intent.ACTION_SEND_MULTIPLE -> {
                picsStream = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            }
        }


        // Closes the screen after an import. forceShow is cleared first so the onPause caused by
        // finishing adds no passcode fragment; then finishAffinity ends every activity of the
        // task.
        val dismissOnClick = View.OnClickListener {
            this.runOnUiThread {
                blurView?.visibility = View.GONE
                progressIndicator?.visibility = View.GONE
                progressIndicator?.stopAnimation()
                forceShow = false
                finishAffinity()
            }

        }


        // prog is either the number of items saved so far or one of two sentinel integer
        // resources. Import ends when prog equals the total or either sentinel. With 3 shared
        // items, 1 and 2 move the bar and 3 makes it dismissable. notAllItemsImported leaves the
        // bar where it was and records the stop reason. The import thread calls it; its work runs
        // on the UI thread, after the reset to 0 posted below.
        val progDelegate:(Int) -> Unit = {prog: Int -> this.runOnUiThread {
            // Not enough storage: the animation pauses and the bar keeps its current value.
            if(prog == this.resources.getInteger(R.integer.breakImportFromNotEnoughStorage)){
                progressIndicator?.pauseAnimation()
            }
            else{
                if(prog != this.resources.getInteger(R.integer.notAllItemsImported)){
                    progressIndicator?.setProgress(prog.toFloat())
                }
            }

            if((prog == picsStream.size) ||
                (prog == this.resources.getInteger(R.integer.breakImportFromNotEnoughStorage)) ||
                (prog == this.resources.getInteger(R.integer.notAllItemsImported))){

                    if(prog == this.resources.getInteger(R.integer.notAllItemsImported)){
                        progressIndicator?.animStopReason = ProgressIndicatorView.ProgIntStopReason.UNSUPORTED_FORMAT
                    }
                    // The delegate runs on the import thread; views are touched on the UI thread.
                    this.runOnUiThread {
                        blurView?.setOnClickListener(dismissOnClick)
                        progressIndicator?.setOnClickListener(dismissOnClick)
                        progressIndicator?.setDismissable(true)
                    }
                }
        }}


        // The total sets the bar's scale and is what the prog == picsStream.size end test compares
        // against. It is set here on the worker thread, before the UI reset is posted.
        progressIndicator?.setItemsNr(picsStream.size)

        this.runOnUiThread( object  : Runnable {
            override fun run() {
                blurView?.visibility = View.VISIBLE
                progressIndicator?.visibility = View.VISIBLE
                progressIndicator?.setProgress(0f)
                progressIndicator?.animateIndicator(this@ExternalImport)
            }
        })



        // Blocks this worker thread while calling progDelegate along the way. result.count{it}
        // counts the true entries, e.g. [true, false, true] adds 2 to the album.
        val result: List<Boolean> = photoViewModel?.importPhotosFromUri(ArrayList<Parcelable>(picsStream), album, this.contentResolver, progDelegate)!!
        // Makes the indicator dismissable once the import returns, even if no sentinel or final
        // count reached progDelegate.
        progressIndicator?.setDismissable(true)
        updateAlbumPhotoCount(album, result.count{it})
    }





    fun updateAlbumPhotoCount(albumEntity: AlbumEntity, increment: Int){
        // Changes the passed entity in place, e.g. a count of 5 with increment 2 becomes 7. The
        // album is then saved under the last segment of its path; a null path throws here.
        albumEntity.mImageCount += increment
        albumViewModel?.updateAlbum(albumEntity, albumEntity.mAlbumPath?.split("/")?.last()!!)
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The dialog is gone: the "External Intent" marker set by the FAB gives way to the screen
        // that was current when this one opened, so going to the background drops the key again.
        App.currentActivity = suspendedActivity
        // An empty permissions array ends here with no action. Only the first entry is examined,
        // and only a granted WRITE_EXTERNAL_STORAGE continues.
        when (permissions.size) {
            0 -> {
                /* No permissions were returned, nothing to handle */
            }
            else -> when (permissions[0]) {
                WRITE_EXTERNAL_STORAGE -> if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the base directory is created before the new-album dialog opens,
                    // completing the FAB tap that triggered the request.
                    albumViewModel?.createBaseDirectory()
                    addButtonClicked()
                }
            }
        }
    }

    /**
     * Required by PasscodeTestFragment.OnFragmentInteractionListener; nothing is done with the
     * Uri.
     */
    override fun onFragmentInteraction(uri: Uri) {
    }


}
