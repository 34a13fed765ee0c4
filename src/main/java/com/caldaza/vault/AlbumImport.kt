/*
 * Shows an album's photos in a staggered grid and runs one of two flows, chosen by the "caller"
 * extra. With "GalleryFolderImport" the user multi-selects photos by tap, long press or drag and
 * imports them into a destination album. With "AlbumEdit" the user taps one photo to become the
 * album thumbnail. onCreate wires AlbumImportAdapter, DragManager and a PhotoViewModel that gives
 * photos either synchronously or through LiveData. The import menu item starts
 * ImportInternalAsyncTask, whose worker thread imports the photos, sends progress to a
 * ProgressIndicatorView through a delegate, then raises the destination album's count. EventBus
 * events and restored state put a PasswordFragment over the screen.
 */
package com.caldaza.vault

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.caldaza.vault.adapters.AlbumImportAdapter
import com.caldaza.vault.adapters.DragManager
import com.caldaza.vault.adapters.Multiselector
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ProgressIndicatorView
import com.caldaza.vault.utils.ThemeUtils
import com.github.mmin18.widget.RealtimeBlurView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * With a caller other than the two handled values, no photo data is loaded and item clicks do
 * nothing.
 */
class AlbumImport : AppCompatActivity(),  PasscodeTestFragment.OnFragmentInteractionListener {

    /**
     * Required by the listener interface; fragment interactions are ignored here.
     */
    override fun onFragmentInteraction(uri: Uri) {}

    lateinit var permisionsUtil: PermisionsUtil
    var mLayoutManager: StaggeredGridLayoutManager? = null
    /**
     * True from onPreExecute and from the start of importImagesFromInternalResource, and false
     * again in onPostExecute.
     */
    var importing: Boolean = false
    var blurFilter: RealtimeBlurView? = null
    var progInd: ProgressIndicatorView? = null
    var albumEntity: AlbumEntity? = null
    /**
     * Set only in the GalleryFolderImport flow; the import and count update dereference it with
     * !!, so they depend on that flow.
     */
    var destAlbumEntity: AlbumEntity? = null
    var recyclerView: RecyclerView? = null
    var caller: String? = null
    var toolbar: Toolbar? = null
    var photoViewModel: PhotoViewModel? = null
    var albumViewModel: AlbumViewModel? = null
    var menu: Menu? = null

    private var passcodeFragment: PasscodeTestFragment? = null
    var viewAdapter: AlbumImportAdapter? = null
    var dialogUtils: DialogUtls? = null
    var themeUtils = ThemeUtils()
    /**
     * Tag under which the PasswordFragment is added and later found by showPasscodeFragment,
     * onActivityResult and onBackPressed.
     */
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"

    /**
     * Built for every caller but attached to the RecyclerView only in the GalleryFolderImport
     * flow.
     */
    lateinit var touchListener: DragManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_album_import)

        recyclerView = findViewById(R.id.recyclerView)

        // Four columns in portrait and seven otherwise; onConfigurationChanged makes the same
        // choice after rotation.
        if(this.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            mLayoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        else
            mLayoutManager = StaggeredGridLayoutManager( 7, StaggeredGridLayoutManager.VERTICAL)
        recyclerView?.layoutManager = mLayoutManager


        toolbar = findViewById(R.id.toolbar)

        caller = intent.extras?.getString("caller")
        // Both casts are to non-null types, so a missing albumEntity extra, or a missing destAlbum
        // extra for GalleryFolderImport, throws here.
        albumEntity = intent.extras?.getSerializable("albumEntity") as AlbumEntity


        destAlbumEntity= if(caller == "GalleryFolderImport"){
            intent.extras?.getSerializable("destAlbum") as AlbumEntity
        } else {
            null
        }

        // The !! on caller means the activity needs the caller extra to start.
        viewAdapter = AlbumImportAdapter(this, caller!!, recyclerView!!)
        viewAdapter?.setHasStableIds(true)


        //Initialize Dialogs util
        dialogUtils = DialogUtls(this)
        //Initialize Permissions util
        permisionsUtil = PermisionsUtil(this)
        // Initialise toolbar
        var toolbarTV = findViewById<TextView>(R.id.toolbarTV)
        //show the album folder name as the toolbar title
        var folderName = albumEntity?.mAlbumPath?.split("/")?.last()
        toolbarTV.text =  folderName

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)

        if (savedInstanceState == null) {
            passcodeFragment = PasscodeTestFragment()
        }
        // Lets onEvent receive LaunchPasscodeFromBackground while this activity exists.
        EventBus.getDefault().register(this)
        blurFilter = findViewById(R.id.blurFilter)
        progInd = findViewById(R.id.progIndc)

        touchListener = DragManager(this.recyclerView!!)

        if(caller == "GalleryFolderImport"){

            // The adapter calls these to switch the toolbar. Menu item 0 is the import action, so
            // the menu must already be stored by onCreateOptionsMenu or the !! throws.
            viewAdapter?.toolbarManager = object : Multiselector.ToolbarManager{
                override fun setToolbarInSelectMode() {
                    val importMenu = this@AlbumImport.menu?.getItem(0)!!
                    importMenu.isVisible = true
                    toolbar?.setNavigationIcon(themeUtils.getClearIcon(this@AlbumImport))
                }

                // Hides the import action, puts the folder name back as the title and restores the
                // back icon.
                override fun setToolbarInNormalMode() {
                    val importMenu = this@AlbumImport.menu?.getItem(0)!!
                    importMenu.isVisible = false
                    //show the album folder name as the toolbar title
                    val folderName = albumEntity?.mAlbumPath?.split("/")?.last()
                    findViewById<TextView>(R.id.toolbarTV).text = folderName!!
                    toolbar?.setNavigationIcon(themeUtils.getbackIcon(this@AlbumImport))
                }

                // While selecting, the title shows the selected count instead of the folder name.
                override fun updateNumberOfItemsSelected(numberSelected: Int) {
                    findViewById<TextView>(R.id.toolbarTV).text = numberSelected.toString()
                }

            }

            // While a finger drags across the grid, DragManager reports the covered range and the
            // adapter selects or deselects it; fingerUp caches the result so later changes start
            // from it.
            touchListener.setSelectListener(object : DragManager.onSelectListener{
                override fun onSelectChange(start: Int, end: Int, isSelected: Boolean?, movingDown: Boolean?) {
                    viewAdapter?.selectRangeChange(start, end, isSelected, movingDown)

                }

                override fun fingerUp() {
                    viewAdapter?.multiselector?.cacheSelection()
                }

                // Gives DragManager the current selection state of the item at position, read from
                // the adapter's multiselector.
                override fun getStartingItemSelectionStatus(position: Int): Boolean {
                    return (recyclerView?.adapter as AlbumImportAdapter).multiselector?.isSelected(position)!!
                }

            })

            recyclerView?.addOnItemTouchListener(touchListener)

            // A long press vibrates, toggles the pressed item, marks it as the drag start and
            // caches the selection. Returning false leaves the long click unconsumed.
            viewAdapter?.setOnLongClickListener(View.OnLongClickListener { v ->
                val vibrator = this@AlbumImport.getSystemService(VIBRATOR_SERVICE) as Vibrator
                //Vibrate for 50 milliseconds
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // createOneShot takes a duration in milliseconds and an amplitude from 1 to
                    // 255; older APIs take only the duration.
                    vibrator.vibrate(VibrationEffect.createOneShot(50, 10))
                } else {
                    vibrator.vibrate(50)
                }

                val position = this@AlbumImport.recyclerView?.getChildAdapterPosition(v!!)

                viewAdapter?.multiselector?.setSelected(position!!, !(viewAdapter?.multiselector?.isSelected(position!!)!!))

                // A drag that follows this long press selects from this position.
                touchListener.setStartSelectPosition(position!!)

                viewAdapter?.multiselector?.cacheSelection()

                //true if the callback consumed the long click, false otherwise.
                return@OnLongClickListener false
            })
            // Create the view model for the album photos.
            val factory = object : ViewModelProvider.NewInstanceFactory() {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return PhotoViewModel(application) as T
                }
            }

            photoViewModel = ViewModelProviders.of(this, factory).get(PhotoViewModel::class.java)

            //photos of the album are fetched synchronously
            val photos = photoViewModel?.getPhotosOfAlbum(albumEntity?.mAlbumPath!!)!!

            viewAdapter?.setAdapterData(photos)

        } else if(caller == "AlbumEdit") {
            // The observer below refills this same list with every non-empty emission before
            // handing it to the adapter.
            val photos: ArrayList<PhotoModel> = ArrayList()

            viewAdapter?.setAdapterData(photos)

            // Create the view model for the album photos.
            val factory = object : ViewModelProvider.NewInstanceFactory() {
                override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return PhotoViewModel(application, albumEntity?.id) as T
                }
            }
            photoViewModel = ViewModelProviders.of(this, factory).get(PhotoViewModel::class.java)

            // Create the observer which updates the ui.
            val dbPhotoObserver = Observer<List<PhotoEntity>> {

                if(it.size > 0){

                    val modelData = it.mapIndexed { i, p ->
                        when {
                            // An entity named ".~ad" becomes an empty PhotoModel carrying only its
                            // index as a string. Others get the path album/name.ext, e.g. album
                            // "a/Trips", name "p1", ext "jpg" gives "a/Trips/p1.jpg".
                            p.photoName == ".~ad" -> {
                                PhotoModel("", "", 0L,
                                    false, null, null, null, null, "", i.toString(), false)
                            }

                            else -> {
                                PhotoModel("${albumEntity?.mAlbumPath}/${p.photoName}.${p.ext}", "",
                                    0L, false, p.externalPath, p.assetIV, p.thumbIV, p.firstFrameIV, "", "", false)
                            }
                        }
                    }
                    // Refilled in place because this is the same list object handed to the adapter
                    // before observing began.
                    photos.clear()
                    photos.addAll(modelData)
                    viewAdapter?.setAdapterData(photos)
                    viewAdapter?.notifyDataSetChanged()
                }else{
                    viewAdapter?.setAdapterData(photos)
                }
            }
            // Bound to this activity's lifecycle, so emissions stop once it is destroyed.
            photoViewModel?.allPhotos?.observe(this, dbPhotoObserver)
        }

        val albumFactory = object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AlbumViewModel(application) as T
            }
        }
        // Used by updateAlbumPhotoCount to save the destination album after an import.
        albumViewModel = ViewModelProviders.of(this, albumFactory).get(AlbumViewModel::class.java)


        recyclerView?.apply {
            this.adapter = viewAdapter
            // With no item animator, rows are redrawn without change animations.
            this.itemAnimator = null //disable the animation
        }

        toolbar?.setNavigationIcon(themeUtils.getbackIcon(this))
        // In select mode the navigation icon clears the selection instead of leaving. The !! means
        // the adapter must have a multiselector.
        toolbar?.setNavigationOnClickListener {
            val inSelectMode = viewAdapter?.multiselector!!.inSelectMode
            if(inSelectMode)
                viewAdapter?.multiselector?.semiClearSelection()
            else{
                finish()}
        }

        // In the import flow a tap toggles an item only while in select mode. In AlbumEdit a tap
        // picks the album thumbnail and closes the screen.
        viewAdapter?.setClickListener(View.OnClickListener { view ->
            val position = this@AlbumImport.recyclerView?.getChildAdapterPosition(view!!)
            if(caller == "GalleryFolderImport"){
                val inSelectMode = viewAdapter?.multiselector!!.inSelectMode
                if(inSelectMode){
                    viewAdapter?.multiselector?.setSelected(position!!, !(viewAdapter?.multiselector?.isSelected(position!!)!!))
                    viewAdapter?.multiselector?.cacheSelection()
                }
            } else if(caller == "AlbumEdit") {
                val photoModel = viewAdapter?.data?.get(position!!)
                // The thumbnail path is the photo path plus ".thumb", e.g. "a/Trips/p1.jpg.thumb".
                // The changed album goes back to the caller as modifiedAlbumEntity.
                albumEntity?.mAlbumThumbnailPath = photoModel?.mPath!! + ".thumb"
                albumEntity?.mThumbnailV = photoModel?.mThumbIV
                val intent = Intent()
                intent.putExtra("modifiedAlbumEntity", albumEntity)
                setResult(Activity.RESULT_OK, intent)

                finish()
            }
        })

        // onSaveInstanceState always stores true, so every recreation from saved state shows the
        // passcode screen.
        if (savedInstanceState != null) {
            val isShowPasscodeFragment = savedInstanceState.getBoolean("showPasscodeFragment", false)
            if (isShowPasscodeFragment) {
                showPasscodeFragment()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.album_import_menu, menu)

        if(caller == "GalleryFolderImport") {
            val importMenu = menu?.getItem(0)
            // The import runs only when at least one item is selected; returning false leaves the
            // menu click unconsumed.
            importMenu?.setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener {
                val photoModels = viewAdapter?.getSelectedItems()
                photoModels?.size!!.let {
                    if(it > 0 )
                        ImportInternalAsyncTask().execute(photoModels)
                }
                return@OnMenuItemClickListener false
            })
        }

        // Stored for the toolbar manager, which reads item 0 from it.
        this.menu = menu
        // inSelectMode is non-null only when the adapter has a multiselector. In select mode the
        // selected count is shown again before the toolbar is switched.
        if(viewAdapter?.multiselector?.inSelectMode != null){
            if(viewAdapter?.multiselector!!.inSelectMode)
                viewAdapter?.multiselector?.updateSelectedCount()
            viewAdapter?.toolbarManager?.setToolbarInSelectMode()
        }

        return true
    }

    /**
     * Moves the import off the UI thread. onPreExecute shows the blur and the indicator at 0,
     * doInBackground imports only the first list passed to execute, and onPostExecute clears
     * importing.
     */
    inner class ImportInternalAsyncTask: AsyncTask<ArrayList<PhotoModel>, Any, ArrayList<PhotoModel>>() {

        override fun doInBackground(vararg params: ArrayList<PhotoModel>): ArrayList<PhotoModel> {
            importImagesFromInternalResource(params[0])
            return params[0]
        }

        override fun onPreExecute() {
            super.onPreExecute()

            importing = true
            blurFilter?.visibility = View.VISIBLE
            progInd?.visibility = View.VISIBLE
            progInd?.setDismissable(false)
            progInd?.setProgress(0F)
            progInd?.setActionNames("Saving", " items saved.", "Tap to continue.")
        }

        override fun onPostExecute(result: ArrayList<PhotoModel>?) {
            super.onPostExecute(result)
            importing = false
        }
    }

    /**
     * Runs on the task's worker thread, so view changes go through runOnUiThread. importPhotos
     * blocks until done and returns one Boolean per selected photo, in selection order.
     */
    fun importImagesFromInternalResource(selectedPhotosForImport: ArrayList<PhotoModel>){

        importing = true

        // Starts empty and is replaced by the importPhotos result; dismissOnClick reads it only
        // when tapped, after the import has finished.
        var picsInserted = arrayListOf<Boolean>()

        val dismissOnClick = View.OnClickListener {
            runOnUiThread {
                val returnIntent = Intent()

                // Returns the mSysID of each photo whose flag is true, e.g. three selected with
                // results [true, false, true] returns the first and third IDs.
                returnIntent.putExtra("selectedPhotosForImport", ArrayList(selectedPhotosForImport.filterIndexed { index, _ -> picsInserted[index] }.map { it.mSysID }))
                setResult(Activity.RESULT_OK, returnIntent)
                onBackPressed()
            }
        }
        // importPhotos calls this with a count of items done or one of two integer resources. The
        // breakImportFromNotEnoughStorage value pauses the indicator with OUT_OF_STORAGE. Any
        // value other than notAllItemsImported is shown as progress.
        val progDelegate: (Int)->Unit ={
            if(it == this.resources.getInteger(R.integer.breakImportFromNotEnoughStorage)){
                progInd?.animStopReason = ProgressIndicatorView.ProgIntStopReason.OUT_OF_STORAGE
                progInd?.pauseAnimation()
            }
            else if(it != this.resources.getInteger(R.integer.notAllItemsImported)){
                progInd?.setProgress(it.toFloat())
            }

            if(it == selectedPhotosForImport.size || it == this.resources.getInteger(R.integer.breakImportFromNotEnoughStorage)
                    || it == this.resources.getInteger(R.integer.notAllItemsImported)){
                if(it == this.resources.getInteger(R.integer.notAllItemsImported))
                    progInd?.animStopReason = ProgressIndicatorView.ProgIntStopReason.UNSUPORTED_FORMAT
                // Called from the import's worker thread: the views are touched on the UI thread.
                runOnUiThread {
                blurFilter?.setOnClickListener(dismissOnClick)
                progInd?.setOnClickListener(dismissOnClick)
                }
                progInd?.setDismissable(true)
            }
        }

        // The indicator needs the total before it is shown, to scale the counts it receives.
        progInd?.setItemsNr(selectedPhotosForImport.size)

        runOnUiThread {
            blurFilter?.visibility = View.VISIBLE
            progInd?.visibility = View.VISIBLE
            progInd?.animateIndicator(this)
        }

        progInd?.setDismissable(false)

        // The !! calls need the GalleryFolderImport flow, where both photoViewModel and
        // destAlbumEntity are set.
        picsInserted = this.photoViewModel?.importPhotos(selectedPhotosForImport, destAlbumEntity!!, progDelegate)!!

        updateAlbumPhotoCount(destAlbumEntity!!, picsInserted.filter{it}.count())
    }

    /**
     * Adds increment to the destination album's mImageCount, e.g. 12 plus 3 inserted gives 15,
     * then saves it with the last segment of its path.
     */
    fun updateAlbumPhotoCount(albumEntity: AlbumEntity, increment: Int){
        val newCount = destAlbumEntity?.mImageCount!! + increment
        destAlbumEntity?.mImageCount = newCount
        this.albumViewModel?.updateAlbum(this.destAlbumEntity!!, this.destAlbumEntity?.mAlbumPath?.split("/")?.last()!!)
    }

    /**
     * Rebuilds the grid with seven columns in landscape or four in portrait, and gives the
     * multiselector and adapter the new layout manager and display metrics so thumbnails are
     * resized. Any other orientation leaves the grid unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){

            mLayoutManager = StaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL)
            recyclerView?.layoutManager = mLayoutManager
            viewAdapter?.multiselector?.layoutManager = mLayoutManager!!
            viewAdapter?.displayMetrics = this.resources.displayMetrics
            viewAdapter?.calcThumbSize()

        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

            mLayoutManager = StaggeredGridLayoutManager( 4, StaggeredGridLayoutManager.VERTICAL)
            recyclerView?.layoutManager = mLayoutManager
            viewAdapter?.multiselector?.layoutManager = mLayoutManager!!
            viewAdapter?.displayMetrics = this.resources.displayMetrics
            viewAdapter?.calcThumbSize()
        }
    }

    /**
     * Posted on the bus when the passcode screen must appear; handled while this activity is
     * registered.
     */
    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground) {
        showPasscodeFragment()
    }

    /**
     * Acts only when App.currentActivity equals this activity's localClassName. A visible
     * PasswordFragment is reset to UNLOCK_APP; otherwise a new one is added on top and put on the
     * back stack.
     */
    private fun showPasscodeFragment() {
        if(App.currentActivity == localClassName) {

            val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

            // disable actions for other fragments in this activity
            val container = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
            // A clickable container takes taps meant for the views below it.
            container?.isClickable = true

            if (passcodeFragment != null && passcodeFragment.isVisible) {
                if (passcodeFragment.isVisible) {
                    val passwordFragment = passcodeFragment as PasswordFragment
                    passwordFragment.USE_CASE = PinLockCase.UNLOCK_APP
                    passwordFragment.setInformativeText()
                }
            } else {
                container.bringToFront()
                val fm = supportFragmentManager
                fm.beginTransaction()
                    .add(
                        R.id.passcodeFragmentContainer,
                        PasswordFragment.newInstance(PinLockCase.UNLOCK_APP),
                        PASSCODE_FRAGMENT_TAG
                    )
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
                // Runs the transaction at once so the fragment is shown now. If that throws
                // IllegalStateException, finishAffinity closes this activity and those below it in
                // the task with the same affinity.
                try {
                    fm.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    finishAffinity()
                }
            }
        }
    }

    /**
     * Marks this activity as current on the App and forwards the result to the passcode fragment,
     * if one is attached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        (this.applicationContext as App).currActivity = localClassName

        val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        passcodeFragment?.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

        if(passcodeFragment != null && passcodeFragment.isVisible){
            // While the passcode screen is visible, back sends the whole task to the background
            // instead of removing the fragment.
            moveTaskToBack(true)
        }
        else {
            super.onBackPressed()
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Always true, so the passcode screen is shown whenever this state is restored.
        outState.putBoolean("showPasscodeFragment", true)
    }

    override fun onDestroy() {
        // Pairs the register call in onCreate, so the bus lets go of this screen.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
