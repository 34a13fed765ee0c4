/*
 * Drives a staggered photo grid for one album, or for the recycle bin when the intent carries no
 * album entity, and switches the toolbar menu, empty-state view and import button between those
 * two modes. Rows come from a PhotoViewModel LiveData and are mapped into PhotoModel items for
 * AlbumAdapterV2, while an AlbumViewModel LiveData keeps albumEntity in step with the stored album
 * list. Outside select mode a tap opens the viewer with a shared-element transition; long presses
 * and DragManager drags build a selection whose actions run behind confirmation dialogs and a
 * blurred progress overlay. EventBus events from the viewer update mStartingPosition,
 * mEndingPosition and swiped, which ExitElementCallback reads to remap the image the transition
 * returns to. A passcode fragment is laid over the screen on background-launch events and after
 * every recreation.
 */
package com.caldaza.vault

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.StrictMode
import android.os.StrictMode.VmPolicy
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MenuItem.OnMenuItemClickListener
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.airbnb.lottie.LottieAnimationView
import com.caldaza.vault.adapters.AlbumAdapterV2
import com.caldaza.vault.adapters.DragManager
import com.caldaza.vault.adapters.Multiselector
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.eventClasses.ImageChangeEvent
import com.caldaza.vault.eventClasses.ImageDeletedFromViewPagerEvent
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.eventClasses.ReleaseRecyclerViewEvent
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ProgressIndicatorView
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.TapTargetHelper
import com.caldaza.vault.utils.ThemeType
import com.caldaza.vault.utils.ThemeUtils
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.Serializable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Shows one album's photos in a staggered grid, or the recycle bin when no "albumEntity" extra is
 * given. Handles multi-select, share and export, delete and restore, and the passcode lock
 * overlay.
 * Screen for one album's photos. It maps shared-element transitions back from the photo viewer and
 * handles the multi-select actions (delete, export, restore).
 */
class Album : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {


    /**
     * Assigned in onCreate inside the storage-permission branch, like viewManager, recyclerView
     * and touchListener; the menu, EventBus and configuration callbacks all read it.
     */
    lateinit var viewAdapter: AlbumAdapterV2
    lateinit var viewManager: StaggeredGridLayoutManager
    /**
     * Hidden in recycle-bin mode, where nothing can be imported.
     */
    var floatingActionButton: FloatingActionButton? = null
    lateinit var recyclerView: RecyclerView
    lateinit var toolbar: Toolbar
    /**
     * Holds the show_multiselect_animation flag that decides whether the guide animation runs
     * after an import.
     */
    var prefUtils: SharedPreferencesUtil? = null
    lateinit var rootAlbumView: ViewGroup
    lateinit var floatingImage: ImageView
    /**
     * Bound to emptyStateViewRV in recycle-bin mode and to emptyStateView otherwise; the photo
     * observer shows it only while the list is empty.
     */
    var emptyStateView: ImageView? = null
    /**
     * Set by createMenuForAlbums or createMenuForRecycleBin; the show/hide methods and the
     * tap-target sequence pick items by position, so they rely on the menu having been built
     * first.
     */
    lateinit var menu: Menu
    /**
     * Rebuilt on every onMapSharedElements call; it stays null until the first mapping, so calls
     * made through it before then do nothing.
     */
    var albumElementChange: AlbumElementChange? = null
    var dialogUtils: DialogUtls? = null
    /**
     * Shown behind progInd while share or export runs, and behind the guide animation.
     */
    var blurFilter: RealtimeBlurView? = null
    /**
     * Attached to the grid as an item touch listener; a long press hands it the position where a
     * drag selection starts.
     */
    lateinit var touchListener: DragManager
    var progInd: ProgressIndicatorView? = null
    var permisionsUtil = PermisionsUtil(this)


    /**
     * The only implementation is the object built in ExitElementCallback; passing deleting = true
     * shifts both tracked positions down by one before the mapping.
     */
    interface AlbumElementChange : Serializable {
        fun albumElementChange(deleting: Boolean = false) {}
    }


    /**
     * Set by deletePictures before the database changes so that the next photo emission does not
     * rebuild adapter rows that were already removed; the observer clears it after that one
     * emission.
     */
    var deleted = false
    /**
     * Assigned only on a fresh start, not on recreation.
     */
    private lateinit var passcodeFragment: PasscodeTestFragment

    companion object {
        /**
         * These keys match the literal "extra_current_item_position" that the exit callback reads
         * from the re-enter extras.
         */
        const val EXTRA_CURRENT_ALBUM_POSITION = "extra_current_item_position"
        const val EXTRA_STARTING_ALBUM_POSITION = "extra_starting_item_position"
    }

    /**
     * Registered in onCreate so every return transition from the viewer passes through
     * onMapSharedElements.
     */
    var exitElementCallback: SharedElementCallback = ExitElementCallback()

    /**
     * Adapter position the viewer reports as its previous page; restored from saved state together
     * with mEndingPosition.
     */
    var mStartingPosition: Int = 0


    /**
     * Copy of the latest album list; restore looks up the albums whose counts must grow here.
     */
    var allAlbums: ArrayList<AlbumEntity>? = null
    /**
     * Page the viewer currently shows, and so the cell the return transition should land on; -1
     * until an item is tapped.
     */
    var mEndingPosition = -1
    /**
     * The tapped position; onActivityReenter resets it to -1 so the first-swipe branch matches
     * only during one viewer session.
     */
    var mEnteringPosition = -1
    /**
     * Extras from onActivityReenter; the exit callback consumes them once and then clears this
     * field.
     */
    var reenterState: Bundle? = null
    var deletedFromViewPager = false
    /**
     * Set by ImageChangeEvent and cleared after the swipe branch of the exit callback has remapped
     * the shared element.
     */
    var swiped = false

    /**
     * True right after re-entry; the first swipe away from the tapped item takes the
     * alpha-restoring branch, and later swipes do not.
     */
    var firstSwipe = true

    var photoViewModel: PhotoViewModel? = null
    var albumViewModel: AlbumViewModel? = null
    /**
     * Replaced on every photo emission in the same order as the adapter rows, so a selected
     * adapter index doubles as an index into this list for delete and restore.
     */
    var photoEntities = ArrayList<PhotoEntity>()
    var themeUtils: ThemeUtils = ThemeUtils()
    /**
     * Set before the share chooser opens so a passcode screen shown on return is created with its
     * biometric prompt blocked; showPasscodeFragment clears it again.
     */
    var blockBioAuth = false

    /**
     * Tag under which the passcode fragment is added, looked up again by showPasscodeFragment,
     * onActivityResult and onBackPressed.
     */
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"

    /**
     * Exit callback for this screen; it decides which grid cell the image returning from the
     * viewer animates back into.
     */
    inner class ExitElementCallback : SharedElementCallback(), Serializable {
        /**
         * Wraps the mapping in a fresh AlbumElementChange, so the ImageChangeEvent handler can
         * rerun the same logic with the current names and sharedElements, then runs it at once
         * with deleting = false.
         */
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            albumElementChange = object : AlbumElementChange {
                override fun albumElementChange(deleting: Boolean) {
                    // Returning from the viewer: map the shared element to the current item.
                    if (reenterState != null) {
                        // The viewer's final page, read from the extras it returned, indexes the
                        // adapter data to get the matching transition name.
                        val currentPosition = reenterState!!.getInt("extra_current_item_position")
                        val trnName = viewAdapter.data[currentPosition].trnName
                        // Locate the ViewHolder for the clicked position; null when its row is
                        // not laid out, and then nothing is mapped to it.
                        var selectedViewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition) as AlbumAdapterV2.AlbumViewHolder?

                        // Map the first shared element name to the child ImageView.
                        if (selectedViewHolder?.imageView != null) {
                            // Replacing both collections leaves exactly one pair, so only this
                            // cell takes part in the transition.
                            names?.clear()
                            names?.add(trnName)
                            sharedElements?.clear()
                            sharedElements?.put(trnName, selectedViewHolder.imageView!!)
                        }
                        // Puts the cell's image back to CENTER_CROP, either on the holder's view
                        // itself or on its child with id iv.
                        if (selectedViewHolder?.imageView is ImageView){
                            selectedViewHolder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        }else{
                            val childImageView = selectedViewHolder?.imageView?.findViewById<ImageView>(R.id.iv)
                            childImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
                        }

                        // Cleared so a later mapping does not reuse an old re-entry position.
                        reenterState = null
                    }else if (swiped) {
                        names?.clear()
                        sharedElements?.clear()
                        if(deleting){
                            // After a deletion in the viewer the list is one shorter, so both
                            // positions move up one row; for example start 5 and end 5 become 4
                            // and 4.
                            mStartingPosition--
                            mEndingPosition--
                        }
                        // Keeps the start inside the data after the last item was removed; with 10
                        // rows a start of 10 becomes 9.
                        if(mStartingPosition == viewAdapter.data.size)
                            mStartingPosition--

                        val trnName = viewAdapter.data[mEndingPosition].trnName
                        // findViewByPosition returns null for cells that are not laid out, and
                        // every use below is null-safe.
                        val imageView =
                            recyclerView.layoutManager?.findViewByPosition(mEndingPosition)?.findViewById<ImageView>(R.id.iv)
                        val startingImageView =
                            recyclerView.layoutManager?.findViewByPosition(mStartingPosition)?.findViewById<ImageView>(R.id.iv)
                        // The first swipe away from the tapped item restores that item's alpha at
                        // once (duration 0); later swipes just make the previous cell visible
                        // again.
                        if(mStartingPosition == mEnteringPosition && firstSwipe) {
                            startingImageView?.animate()?.alpha(1f)?.setDuration(0L)?.start()
                            imageView?.findViewById<ImageView>(R.id.iv)?.scaleType = ImageView.ScaleType.CENTER_CROP
                            firstSwipe = false
                        }else{
                            startingImageView?.visibility = View.VISIBLE
                            startingImageView?.findViewById<ImageView>(R.id.iv)?.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        // The cell that now matches the viewer page is hidden while the transition
                        // targets it.
                        imageView?.visibility = View.INVISIBLE

                        if (imageView != null) {
                            names?.clear()
                            names?.add(trnName)
                            sharedElements?.clear()
                            sharedElements?.put(trnName, imageView)
                        }
                        // Consumed, so a further mapping without a new ImageChangeEvent takes
                        // neither branch.
                        swiped = false
                    }
                }
            }
            // Runs the mapping immediately for this transition.
            albumElementChange?.albumElementChange()
        }
    }


    /**
     * Order matters here: the theme before inflation, the album entity before the view models and
     * empty-state choice, and the adapter before any observer emission touches it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before setContentView so the inflated views take the chosen theme.
        themeUtils.setTheme(this)

        setContentView(R.layout.activity_album)
        addTopPadding()

        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this)
        ActivityCompat.setExitSharedElementCallback(this, exitElementCallback)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        // The dark theme only lays content under the system bars; the light theme also asks for
        // dark status and navigation bar icons.
        window.decorView.systemUiVisibility = if (themeUtils.getTheme(this) == ThemeType.DARK_THEME)
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        else
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

        toolbar = findViewById(R.id.toolbarAlbum)
        toolbar.navigationIcon = themeUtils.getbackIcon(this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)


        rootAlbumView = findViewById(R.id.rootAlbumView)


        StrictMode.setVmPolicy(VmPolicy.Builder().build())

        // Restores App.constant and, since onSaveInstanceState always stores true for
        // showPasscodeFragment, puts the passcode screen up after every recreation.
        if (savedInstanceState != null) {
            App.constant = savedInstanceState!!.getSerializable("constant") as ByteArray
            if (savedInstanceState.getBoolean("showPasscodeFragment", false)) {
                showPasscodeFragment()
            }
        }

        if (savedInstanceState == null) {
            passcodeFragment = PasscodeTestFragment()
        }

        // An absent extra leaves albumEntity null, which selects recycle-bin mode throughout this
        // screen.
        if (intent.getSerializableExtra("albumEntity") != null)
            albumEntity = intent.getSerializableExtra("albumEntity") as AlbumEntity
        var textView = findViewById<TextView>(R.id.toolbarTV)

        // The title is the last segment of the album path; for example "/storage/x/Trips" shows
        // "Trips".
        textView.text = if (albumEntity == null) "Recycle bin" else albumEntity?.mAlbumPath?.split("/")?.last()
        dialogUtils = DialogUtls(this)
        prefUtils = SharedPreferencesUtil(this)
        blurFilter = findViewById(R.id.blurFilter)
        progInd = findViewById(R.id.progIndc)


        emptyStateView = findViewById(
            if (albumEntity == null) {
                R.id.emptyStateViewRV
            } else {
                R.id.emptyStateView
            }
        )


        // The photo view model is keyed by the album id, or by -1 for the recycle bin.
        photoViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return PhotoViewModel(application, if (albumEntity != null) albumEntity?.id else -1L) as T
            }
        }).get(PhotoViewModel::class.java)


        albumViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AlbumViewModel(application) as T
            }
        }).get(AlbumViewModel::class.java)

        // Each emission swaps albumEntity for the matching fresh album so counts and paths stay
        // current; if no id matches, albumEntity becomes null.
        albumViewModel?.albums?.observe(this, Observer { albums ->
            allAlbums = if (albums != null) ArrayList<AlbumEntity>(albums) else null

            var matchingAlbum: AlbumEntity? = null
            if (allAlbums != null)
                for (album in allAlbums!!) {
                    if (albumEntity?.id == album.id) {
                        matchingAlbum = album
                        break
                    }
                }
            albumEntity = matchingAlbum
        })


        floatingActionButton = findViewById(R.id.floatingActionButtonAlbum)
        if (albumEntity == null && floatingActionButton != null)
            floatingActionButton?.hide()


        // The grid, adapter, listeners and photo observer are set up only while read access to
        // external storage is granted.
        if (permisionsUtil.getReadPermissionOnExternalStorage()) {


            recyclerView = findViewById(R.id.albumRV)
            photoViewModel?.allPhotos?.observe(this, Observer { photos: List<PhotoEntity>? ->
                if (photos!!.size > 0)
                    emptyStateView?.visibility = View.GONE
                else
                    emptyStateView?.visibility = View.VISIBLE


                // Refreshed even when deleted skips the rebuild, so indexes into photoEntities
                // follow the stored order.
                photoEntities = ArrayList(photos)


                // Skipped once after deletePictures, whose adapter call already removed the rows.
                if (!deleted) {
                    // Entries named ".~ad" are placeholders and get an empty path
                    if (albumEntity == null)
                        // Recycle-bin rows keep the original path and deletion time; placeholder
                        // rows get an empty mPath, which share, export and the image count filter
                        // out later.
                        photos?.let {
                            viewAdapter.setAdapterData(ArrayList(photos!!.mapIndexed { index: Int, element: PhotoEntity ->
                                if (element.photoName == ".~ad") PhotoModel(
                                    "",
                                    "",
                                    0,
                                    false,
                                    null,
                                    null,
                                    null,
                                    null,
                                    "",
                                    index.toString()
                                ) else
                                    PhotoModel(
                                        element!!.originalPath!!,
                                        element.videoDuration!!,
                                        element.timeDeleted!!,
                                        element!!.compressed,
                                        element.externalPath,
                                        element.assetIV,
                                        element.thumbIV,
                                        element.firstFrameIV
                                    )
                            }))

                        }
                    else
                        photos?.let {
                            // Album rows get album path, name and extension joined; album
                            // "/a/Trips", name "p1" and ext "jpg" give "/a/Trips/p1.jpg".
                            viewAdapter.setAdapterData(ArrayList(photos!!.mapIndexed { index: Int, element: PhotoEntity ->
                                if (element.photoName == ".~ad") PhotoModel(
                                    "",
                                    "",
                                    0,
                                    false,
                                    null,
                                    null,
                                    null,
                                    null,
                                    "",
                                    index.toString()
                                )
                                else
                                    PhotoModel(
                                        "${albumEntity?.mAlbumPath}/${element.photoName}.${element.ext}",
                                        element.videoDuration!!,
                                        isCompressed = element.compressed,
                                        externalPath = element.externalPath,
                                        assetIV = element.assetIV,
                                        thumbIV = element.thumbIV,
                                        firstFrameIV = element.firstFrameIV
                                    )
                            }))
                        }
                    // Full refresh, since the whole data list was replaced.
                    viewAdapter?.notifyDataSetChanged()
                }
                deleted = false
            })


            // 4 columns in portrait and 7 in landscape; onConfigurationChanged uses the same
            // counts.
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                viewManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
            else {
                viewManager = StaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL)
            }


            viewManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS

            recyclerView.layoutManager = viewManager
            viewManager.isAutoMeasureEnabled = true
            // No item animator by default; the delete action sets a DefaultItemAnimator just
            // before removing rows.
            recyclerView.itemAnimator = null

            // Starts from the empty paths list; the photo observer supplies the real rows through
            // setAdapterData.
            viewAdapter = AlbumAdapterV2(paths, this, recyclerView!!)
            viewAdapter.setHasStableIds(true)
            recyclerView.adapter = viewAdapter


            recyclerView.setHasFixedSize(true)


            touchListener = DragManager(recyclerView)


            // Vibrates for 50 ms (amplitude 10 on API 26 and later), toggles the pressed item,
            // marks it as the drag start, saves the selection and shows the tap-target tour;
            // returning false leaves the long press unconsumed.
            viewAdapter!!.setOnLongClickListener(object : View.OnLongClickListener {

                override fun onLongClick(v: View): Boolean {


                    val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        vibrator.vibrate(VibrationEffect.createOneShot(50, 10))
                    else
                        vibrator.vibrate(50)

                    val pressedPosition = recyclerView.getChildAdapterPosition(v)

                    val wasSelected = viewAdapter.multiselector?.isSelected(pressedPosition)
                    // Inverts the current state, so a long press on a selected item deselects it.
                    viewAdapter.multiselector?.setSelected(pressedPosition, !wasSelected!!)


                    touchListener.setStartSelectPosition(pressedPosition)


                    // The selection is saved after every change path: long press, tap in select
                    // mode and finger up after a drag.
                    viewAdapter.multiselector?.cacheSelection()


                    // The tour picks menu items by index and so relies on the menu already being
                    // built and in the order its menu resource gives.
                    if (albumEntity == null)
                        TapTargetHelper.showTapTargetSequenceForMenuItem(
                            this@Album,
                            toolbar,
                            arrayListOf(
                                TapTargetHelper.TapTargetSequenceItem(
                                    menu!!.getItem(0).itemId,
                                    "Restore Items",
                                    "Tap the icon to restore the selected items."
                                ),
                                TapTargetHelper.TapTargetSequenceItem(
                                    menu!!.getItem(1).itemId,
                                    "Delete Items",
                                    "Tap the icon to permanently delete the selected items."
                                )
                            ),
                            getString(R.string.recycle_bin_tap_target)
                        )
                    else
                        TapTargetHelper.showTapTargetSequenceForMenuItem(
                            this@Album,
                            toolbar,
                            arrayListOf(
                                TapTargetHelper.TapTargetSequenceItem(
                                    menu!!.getItem(0).itemId,
                                    "Share Items",
                                    "Tap the icon to share the selected items."
                                ),
                                TapTargetHelper.TapTargetSequenceItem(
                                    menu!!.getItem(1).itemId,
                                    "Unhide Items",
                                    "Tap the icon to unhide the selected items."
                                ),
                                TapTargetHelper.TapTargetSequenceItem(
                                    menu!!.getItem(2).itemId,
                                    "Delete Items",
                                    "Tap the icon to send the selected items to the recycle bin."
                                )
                            ),
                            getString(R.string.album_menu_tap_target)
                        )


                    return false

                }
            })


            // Taps are blocked until the viewer releases the grid through ReleaseRecyclerViewEvent
            // or re-entry; in select mode the tap only toggles the item and re-enables taps
            // straight away.
            viewAdapter.setClickListener { v ->
                viewAdapter!!.imagesClickable = false

                val currentPosition = recyclerView.getChildAdapterPosition(v!!)

                if (viewAdapter!!.multiselector!!.inSelectMode) {
                    viewAdapter!!.multiselector!!.setSelected(
                        currentPosition,
                        !viewAdapter!!.multiselector!!.isSelected(currentPosition)
                    )
                    viewAdapter!!.multiselector!!.cacheSelection()
                    viewAdapter!!.imagesClickable = true


                } else {
                    val intent = Intent(applicationContext, ImageViewerActivity::class.java)
                    intent.putExtra("albumEntity", albumEntity)
                    intent.putExtra("currentPosition", currentPosition)

                    // Both positions start at the tapped item; later ImageChangeEvents move
                    // mEndingPosition as the viewer pages.
                    mEndingPosition = currentPosition
                    mEnteringPosition = currentPosition

                    // The tapped cell is on screen, so its holder exists; its image view becomes
                    // the outgoing shared element.
                    val imageHolder =
                        recyclerView.findViewHolderForAdapterPosition(currentPosition) as AlbumAdapterV2.AlbumViewHolder

                    // Uses the same trnName that the exit callback maps on return, so both
                    // directions pair the same view and name.
                    val sharedElement = Pair.create<View, String>(
                        imageHolder.imageView,
                        viewAdapter.data[currentPosition].trnName
                    )

                    val scene =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this@Album, sharedElement)
                            .toBundle()


                    startActivity(intent, scene)
                }
            }


            recyclerView.addOnItemTouchListener(touchListener)

            // Drag selection: DragManager reports the covered range, the adapter applies it, and
            // finger-up saves the result.
            touchListener.setSelectListener(object : DragManager.onSelectListener {
                override fun onSelectChange(start: Int, end: Int, isSelected: Boolean?, movingDown: Boolean?) {
                    viewAdapter!!.selectRangeChange(start, end, isSelected, movingDown)
                }

                override fun fingerUp() {
                    viewAdapter.multiselector?.cacheSelection()
                }

                // The start item's current selection state is read from the adapter's
                // multiselector.
                override fun getStartingItemSelectionStatus(startingItemPosition: Int): Boolean {
                    val wasSelected =
                        (recyclerView.adapter as AlbumAdapterV2).multiselector!!.isSelected(
                            startingItemPosition
                        )
                    return wasSelected!!
                }
            })
            // Called by the multiselector on entering and leaving select mode and on count
            // changes; it swaps the toolbar actions, title and navigation icon.
            viewAdapter!!.toolbarManager = object : Multiselector.ToolbarManager {

                override fun setToolbarInSelectMode() {
                    if (albumEntity == null)
                        showMenuForRecycleBin()
                    else
                        showMenuForAlbum()
                    toolbar.navigationIcon = themeUtils.getClearIcon(this@Album)
                }

                override fun setToolbarInNormalMode() {
                    if (albumEntity == null)
                        hideMenuForRecycleBin()
                    else
                        hideMenuForAlbum()
                    if (albumEntity != null)
                        textView.text = albumEntity?.mAlbumPath?.split("/")?.last()
                    else
                        textView.text = "Recycle bin"
                    toolbar.navigationIcon = themeUtils.getbackIcon(this@Album)
                }

                // While selecting, the title shows the number of selected items instead of the
                // album name.
                override fun updateNumberOfItemsSelected(count: Int) {
                    findViewById<TextView>(R.id.toolbarTV).text = count.toString()
                }
            }

            // The navigation button clears the selection in select mode and closes the screen
            // otherwise.
            toolbar.setNavigationOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View) {

                    if (viewAdapter.multiselector?.inSelectMode!!)
                        viewAdapter.multiselector?.clearSelection()
                    else
                        finish()
                }
            })


            recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {

                    recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                }
            })


            // A "shotPic" extra makes the screen store the camera photo in this album and raise
            // the album count by one; this needs albumEntity to be set.
            if (intent.getSerializableExtra("shotPic") != null) {
                photoViewModel?.savePhotoFromCamera(albumEntity!!)
                updateAlbumPhotoCount(albumEntity!!, 1)

            }


        }


        // Transition name "fab" for the import button.
        findViewById<FloatingActionButton>(R.id.floatingActionButtonAlbum).transitionName = "fab"


        // Import is offered only for real albums, so the tap target is skipped in the recycle bin.
        if (albumEntity != null)
            TapTargetHelper.showTapTargetForView(
                this,
                findViewById(R.id.floatingActionButtonAlbum),
                "Import Items",
                "Tap the button to import pictures and videos.",
                getString(R.string.add_items_tap_target)
            )

        // Positions come back from saved state; albumElementChange is set only once the exit
        // callback has run, so on a recreated screen this call does nothing.
        if (savedInstanceState != null) {
            mStartingPosition = savedInstanceState!!.getInt("startingPosition")
            mEndingPosition = savedInstanceState.getInt("endingPosition")


            albumElementChange?.albumElementChange()
        }

    }

    /**
     * Changes the entity in place and saves it under its folder name; a count of 12 with increment
     * 1 becomes 13.
     */
    fun updateAlbumPhotoCount(albumEntity: AlbumEntity, increment: Int) {

        albumEntity.mImageCount = albumEntity.mImageCount!! + increment
        albumViewModel?.updateAlbum(albumEntity, albumEntity.mAlbumPath!!.split("/").last())


    }

    /**
     * Pads the root by the platform status_bar_height dimension, so content laid out under the
     * status bar by the fullscreen flags starts below it.
     */
    fun addTopPadding() {
        val resourceId: Int = this.resources
            .getIdentifier("status_bar_height", "dimen", "android")
        val px: Int = this.resources.getDimensionPixelSize(resourceId)

        findViewById<ConstraintLayout>(R.id.rootAlbumView).setPadding(0, px, 0, 0)
    }

    var files = ArrayList<Parcelable>()


    /**
     * Initial, empty data list handed to the adapter in onCreate.
     */
    var paths = ArrayList<PhotoModel>()

    /**
     * Null means recycle-bin mode; the album observer replaces it with the current stored entity.
     */
    var albumEntity: AlbumEntity? = null


    /**
     * Deletes the current selection when imageFromViewPager is -1, or the single item the viewer
     * deleted otherwise; deleted is set first so the next photo emission does not rebuild the
     * adapter.
     */
    fun deletePictures(toRecycleBin: Boolean, imageFromViewPager: Int = -1) {

        var mediasForDeletion = ArrayList<PhotoEntity>()
        deleted = true
        if (imageFromViewPager == -1) {
            val selectedIndexes = viewAdapter.multiselector!!.getSelectedIndexes()!!

            for (index in selectedIndexes.indices) {

                // Selected adapter indexes are reused as photoEntities indexes, which holds while
                // both lists share the emission order.
                mediasForDeletion.add(photoEntities[selectedIndexes[index]!!])
            }

            // Rows are removed only after the entities were collected, while the selected indexes
            // still describe the current data.
            viewAdapter.deleteSelectedItems()

        } else {
            mediasForDeletion = arrayListOf(photoEntities[imageFromViewPager])
        }


        if (toRecycleBin) {
            photoViewModel?.moveToRecycleBin(mediasForDeletion, albumEntity!!)


            // The new count is the adapter rows with a non-empty path; 10 rows with 2 placeholders
            // give 8.
            albumEntity?.mImageCount =
                viewAdapter.data.filter { it!!.mPath != "" }.size


            albumViewModel?.updateAlbum(albumEntity!!, albumEntity?.mAlbumPath?.split("/")?.last()!!)
        } else {

            // Recycle-bin path: the entities are removed for good and no album count changes.
            photoViewModel?.deleteHiddenPictures(mediasForDeletion)


        }

    }


    fun createMenuForAlbums(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.album_menu_normal, menu)


        // Index 2 is the export action, 0 is share and 1 is delete. These indexes must
        // follow the order in album_menu_normal.
        val item = menu.getItem(2)
        // Export has its own listener class because it asks for confirmation before starting the
        // background task.
        item?.setOnMenuItemClickListener(ExportMenuItemClickListener())

        // Kept so show/hide and the tap-target tour can find the items later.
        this.menu = menu

        // Whenever the menu is rebuilt in select mode, the selected count is shown again.
        if (viewAdapter.multiselector != null)
            if (viewAdapter.multiselector!!.inSelectMode)
                viewAdapter.multiselector!!.updateSelectedCount()


        // Share needs no confirmation and starts the background task at once.
        menu.getItem(0).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                OutOperationAsyncTask(OutOperation.SHARE).execute()

                return true

            }

        })

        menu.getItem(1).setOnMenuItemClickListener(DeleteMenuItemClickListener())

    }


    /**
     * True between onPreExecute and onPostExecute of OutOperationAsyncTask.
     */
    var importing = false

    /**
     * Runs on the AsyncTask worker: filters placeholders, sizes the progress indicator, starts its
     * animation on the UI thread and lets the view model report each finished index through prog.
     */
    fun exportImages() {


        val listOfPaths = ArrayList(viewAdapter
            .getSelectedPhotoModels().filter { it!!.mPath != "" })


        val listener = DismissOnClick()

        // Receives the index of the item just processed and shows index + 1. The overlay becomes
        // dismissable on the last step or on either sentinel value from the integer resources. The
        // notAllItemsImported sentinel also marks the stop reason as an unsupported format.
        var prog: (Int) -> Unit = { index ->
            progInd?.setProgress(index.plus(1).toFloat())
            if (index + 1 == listOfPaths.size || index == resources.getInteger(R.integer.breakImportFromNotEnoughStorage) || index == resources.getInteger(
                    R.integer.notAllItemsImported
                )
            ) {


                if (index == resources.getInteger(R.integer.notAllItemsImported))
                    progInd?.animStopReason =
                        ProgressIndicatorView.ProgIntStopReason.UNSUPORTED_FORMAT


                // Called from the export's worker thread: the views are touched on the UI thread.
                runOnUiThread {
                blurFilter?.setOnClickListener(listener)

                progInd?.setOnClickListener(listener)
                }


                progInd?.setDismissable(true)
            }

        }


        // The total must be set before the animation starts, so the indicator knows how many steps
        // to count.
        progInd?.setItemsNr(listOfPaths.size)

        runOnUiThread(object : Runnable {
            override fun run() {
                progInd?.animateIndicator(this@Album)
            }
        })

        photoViewModel?.exportItems(listOfPaths, prog)

    }


    /**
     * Runs on the AsyncTask worker: decrypts the selected items to shareable URIs, then opens a
     * chooser with request code 123, which onActivityResult handles by removing the shared copies.
     */
    fun shareImages() {
        val listOfPaths = ArrayList(viewAdapter
            .getSelectedPhotoModels().filter { it!!.mPath != "" })


        // Unlike export, the step value is shown as given, with no offset of one.
        var prog: (Int) -> Unit = { step -> progInd?.setProgress(step.toFloat()) }


        progInd?.setItemsNr(listOfPaths.size)


        runOnUiThread(object : Runnable {
            override fun run() {
                progInd?.animateIndicator(this@Album)
            }
        })

        // The action string is that of Intent.ACTION_SEND_MULTIPLE; the URIs go in EXTRA_STREAM as
        // a list.
        val intent = Intent("android.intent.action.SEND_MULTIPLE")
        intent.type = "image/*"

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, decryptImagesForSharing(listOfPaths, prog))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Set before the chooser so the passcode screen that may appear on return does not show
        // the biometric prompt.
        blockBioAuth = true

        startActivityForResult(Intent.createChooser(intent, "Share Item Using"), 123)

    }

    fun decryptImagesForSharing(
        paths: ArrayList<PhotoModel>,
        progDelegate: (Int) -> Unit
    ): java.util.ArrayList<Uri> {
        // Blocks the worker until every item is decrypted, while progDelegate reports steps.
        return photoViewModel!!.getDecryptedImagesForSharing(paths, progDelegate)!!


    }


    enum class OutOperation {
        SHARE, EXPORT
    }


    /**
     * onPreExecute (UI thread) shows a non-dismissable overlay at zero, doInBackground runs share
     * or export, and onPostExecute hides the overlay only for share; export leaves it until
     * DismissOnClick.
     */
    inner class OutOperationAsyncTask(var mOperation: OutOperation) : AsyncTask<Any, Any, Any>() {
        override fun onPreExecute() {
            super.onPreExecute()

            importing = true

            blurFilter?.visibility = View.VISIBLE
            progInd?.visibility = View.VISIBLE
            progInd?.setDismissable(false)
            progInd?.setProgress(0f)

            // The three strings are the indicator's heading, result suffix and dismiss hint.
            progInd?.setActionNames(if (mOperation == OutOperation.SHARE) "Sharing Items" else "Exporting Items", " items exported to the media gallery.", "Tap to continue.")


        }

        override fun doInBackground(vararg params: Any?): Any? {

            if (mOperation == OutOperation.SHARE) shareImages()
            else exportImages()

            return null

        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)

            importing = false


            if (mOperation == OutOperation.SHARE) {
                blurFilter?.visibility = View.GONE
                progInd?.visibility = View.GONE
            }
        }
    }

    /**
     * Export starts only after the user confirms the dialog.
     */
    inner class ExportMenuItemClickListener : OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            fun exportItems() {
                OutOperationAsyncTask(OutOperation.EXPORT).execute()
            }
            dialogUtils?.displayConfirmationDialog(
                title = "Export items",
                subtitle = "Items will be exported to the media gallery decrypted. Continue?",
                themed = false,
                ::exportItems
            )
            return true
        }
    }

    inner class DeleteMenuItemClickListener : OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            // Set before the dialog, so rows removed after confirmation animate; it stays set even
            // if the dialog is declined.
            recyclerView.itemAnimator = DefaultItemAnimator()
            fun deleteItems() {
                deletePictures(toRecycleBin = true)
            }
            dialogUtils?.displayConfirmationDialog(
                title = "Delete photos",
                subtitle = "Do you want to delete the selected photos?",
                themed = false,
                ::deleteItems
            )
            return true
        }
    }
        /**
         * Recycle-bin delete: after confirmation the selection is removed for good.
         */
        inner class PermanentDeleteMenuItemClickListener : OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                fun deleteItems(){
                    deletePictures(toRecycleBin = false)
                }
                dialogUtils?.displayConfirmationDialog(
                    title = "Delete photos",
                    subtitle = "Do you want to permanently delete the selected photos?",
                    themed = false,
                    ::deleteItems)
                return true
            }
        }
        /**
         * After confirmation, collects the selected entities, removes their rows and restores
         * them; the view model returns a map from album id to restored count, which is added to
         * each listed album before reorderAlbums saves it.
         */
        inner class RestoreMenuItemClickListener : OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                fun restoreItems(){
                    val indexes = viewAdapter.multiselector?.getSelectedIndexes()
                    val itemsForRestore = arrayListOf<PhotoEntity>()
                    for (i in 0 until indexes!!.size) {
                        itemsForRestore.add(photoEntities[indexes[i]])
                    }
                    viewAdapter.deleteSelectedItems()
                    val idAndRestoredCountMap = photoViewModel?.restoreFromRecycleBin(itemsForRestore)
                    for (album in allAlbums.orEmpty()){
                        if (idAndRestoredCountMap?.containsKey(album.id)!!) {
                            // For example a map of {4: 3} raises album 4 from 10 to 13.
                            album.mImageCount += idAndRestoredCountMap!![album.id]!!
                            albumViewModel?.reorderAlbums(arrayListOf(album))
                        }
                    }
                }
                dialogUtils?.displayConfirmationDialog(
                    title = "Restore photos",
                    subtitle = "Do you want to restore the selected photos?",
                    themed = false,
                    ::restoreItems)
                return true
            }
        }
    /**
     * Dismisses the finished export overlay: clears the selection and its UI, hides blur and
     * indicator, and resets the indicator state.
     */
    inner class DismissOnClick: View.OnClickListener{
        override fun onClick(v: View?) {
            runOnUiThread {
                viewAdapter.multiselector?.clearSelection()
                viewAdapter.multiselector?.clearSelectionUi()
                blurFilter?.visibility = View.GONE
                progInd?.visibility = View.GONE
                progInd?.clearState()
            }
        }
    }


    /*
    * (Function) createMenuForRecycleBin()
    * Description:
    * Show the menu options when the recycle bin is opened */
    fun createMenuForRecycleBin(menu: Menu, inflater: MenuInflater) {

        inflater.inflate(R.menu.recycler_bin_menu, menu)

        // Index 0 restores and index 1 deletes for good, in the order of recycler_bin_menu.
        menu.getItem(1)?.setOnMenuItemClickListener(PermanentDeleteMenuItemClickListener())
        menu.getItem(0)?.setOnMenuItemClickListener(RestoreMenuItemClickListener())
        this.menu = menu
    }

    /*
    * (Function) hideMenuForAlbum()
    * Description:
    * Set the visibility of the menu options to invisible when exiting the selection
    * mode*/

    fun hideMenuForAlbum() {
        // Positions follow album_menu_normal: 0 share, 1 delete, 2 export.
        val exportToGallery: MenuItem = menu.getItem(2)
        val delete: MenuItem = menu.getItem(1)
        val share: MenuItem = menu.getItem(0)

        exportToGallery.isVisible = false
        delete.isVisible = false
        share.isVisible = false
    }

    /*
    * (Function) showMenuForAlbum()
    * Description:
    * Set the visibility of the menu options to visible when the selection mode
    * is activated */

    fun showMenuForAlbum() {
        val exportToGallery: MenuItem = menu.getItem(2)
        val delete: MenuItem = menu.getItem(1)
        val share: MenuItem = menu.getItem(0)

        exportToGallery.isVisible = true
        delete.isVisible = true
        share.isVisible = true
    }


    /*
    * (Function) showMenuForRecycleBin()
    * Description:
    * Set the visibility of the menu options to visible when the selection mode
    * is activated for the recycle bin */


    fun showMenuForRecycleBin() {
        // Positions follow recycler_bin_menu: 0 restore, 1 permanent delete.
        val delete: MenuItem = menu.getItem(1)
        val restore: MenuItem = menu.getItem(0)
        delete.isVisible = true
        restore.isVisible = true

    }


    fun hideMenuForRecycleBin() {
        val delete: MenuItem = menu.getItem(1)
        val restore: MenuItem = menu.getItem(0)
        delete.isVisible = false
        restore.isVisible = false

    }

    /**
     * The menu type is chosen from albumEntity at the time the menu is built.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu, this adds items to the action bar if it is present.

        if (albumEntity == null) {
            createMenuForRecycleBin(menu!!, getMenuInflater())
        } else {
            createMenuForAlbums(menu!!, menuInflater)

        }


        return true
    }


    /**
     * Opens the import screen for this album; its result comes back under request code 1 in
     * onActivityResult.
     */
    fun fabClicked(v: View) {
        val intent = Intent(applicationContext, GalleryFolderImport::class.java)
        intent.putExtra("albumEntity", albumEntity)

        startActivityForResult(intent, 1)
    }


    /**
     * Loads the image at startPosition and removes the one at endPosition.
     */
    fun switchSelectedImages(startPosition: Int, endPosition: Int) {
        viewAdapter.loadImageIntoPosition(startPosition)

        viewAdapter.removeImageFromPosition(endPosition)
    }


    /**********************************************************************************************
     *
     *                             EventBus Callbacks
     *
     **********************************************************************************************/
    @Subscribe
    fun onEvent(releaseRecyclerView: ReleaseRecyclerViewEvent) {
        // Sent by the viewer to re-enable taps that the click listener turned off.
        viewAdapter!!.imagesClickable = true
    }


    /**
     * The viewer paged: the new positions are stored, swiped is set, the target cell is scrolled
     * into the grid, and the exit mapping is rerun so the return transition aims at the current
     * page.
     */
    @Subscribe
    fun onEvent(imageChangeEvent: ImageChangeEvent) {
        mStartingPosition = imageChangeEvent.mStartPosition
        mEndingPosition = imageChangeEvent.mEndPosition

        swiped = true
        scrollRecyclerView(mEndingPosition)
        albumElementChange?.albumElementChange()
    }


    @Subscribe
    fun onEvent(imagesDeleted: ImageDeletedFromViewPagerEvent) {


        // Only recycle-bin deletions and moves to the bin are mirrored here; a permanent delete
        // reported from an album is not handled by this screen.
        if (albumEntity == null || imagesDeleted.mToRecycleBin)
            deleteImagesFromViewPager(imagesDeleted.mPosition, imagesDeleted.mToRecycleBin)
    }


    /**
     * The row is dropped from the adapter first; deletePictures then uses position as an index
     * into photoEntities, which this removal leaves unchanged.
     */
    fun deleteImagesFromViewPager(position: Int, toRecycleBin: Boolean) {


        viewAdapter!!.data.removeAt(position)
        viewAdapter!!.notifyDataSetChanged()
        deletePictures(toRecycleBin, position)
    }

    /**
     * Marks this screen as current, keeps the returned extras for the exit mapping, resets the
     * swipe state for the next viewer session and re-enables taps.
     */
    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        App.currentActivity = "Album"
        reenterState = data?.extras
        firstSwipe = true
        mEnteringPosition = -1
        viewAdapter!!.imagesClickable = true

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 123 is the share chooser; on return the decrypted copies are removed for this
        // album's path, which needs albumEntity set.
        if (requestCode == 123) albumViewModel?.deleteSharedImages(albumEntity?.mAlbumPath!!)

        // Request 1 with RESULT_OK is a finished import carrying the imported source paths.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val listOfImages: java.util.ArrayList<String> =
                (data?.getSerializableExtra("selectedPhotosForImport") as java.util.ArrayList<String>)

            // Shows the guide animation only while the stored flag is still 1, its default.
            val negativeAction = {
                if (prefUtils?.readInt(resources.getString(R.string.show_multiselect_animation), 1) == 1) {
                    showGudeAnimation()
                }
            }
            // Deletes the original files and then runs the same guide check as the negative
            // action.
            val positiveAction = {
                if (photoViewModel != null)
                    photoViewModel!!.deleteImportedPhotos(data?.getSerializableExtra("selectedPhotosForImport") as java.util.ArrayList<String>)
                negativeAction()
            }

            if (listOfImages.size > 0) dialogUtils?.displayConfirmationDialog(
                "Delete files",
                "Do you want to delete the original files?"
                ,
                themed = false, positiveAction, negativeAction
            )
            else {
                if (prefUtils?.readInt(
                        resources.getString(R.string.show_multiselect_animation),
                        1
                    ) == 1
                ) {
                    showGudeAnimation()
                }

            }
        } else {
            (applicationContext as App).currActivity = localClassName
            // Any other result goes to the passcode fragment, if present, after marking this
            // screen as current.
            var frag: Fragment? =
                supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            frag?.onActivityResult(requestCode, resultCode, data)
        }


    }

    /**
     * Brings the viewer's current page into the grid so the exit mapping can find its cell on
     * screen.
     */
    fun scrollRecyclerView(scrollPosition: Int) {
        if (scrollPosition - 8 >= 0 && scrollPosition + 8 <= 0) {
            var firstVisibleItemsPositions: IntArray? = IntArray(viewManager.spanCount)
            var lastVisibleItemsPositions: IntArray? = IntArray(viewManager.spanCount)
            viewManager.findFirstVisibleItemPositions(firstVisibleItemsPositions)
            viewManager.findLastVisibleItemPositions(lastVisibleItemsPositions)

            if (scrollPosition < lastVisibleItemsPositions!![3] - firstVisibleItemsPositions!![0]) recyclerView.smoothScrollToPosition(
                scrollPosition + 8
            ) else recyclerView.smoothScrollToPosition(scrollPosition - 8)
        } else
            recyclerView.scrollToPosition(scrollPosition)
    }

    /**
     * Shows the close button, blur and Lottie guide; closing hides them and writes 0 to the flag,
     * so the default of 1 no longer triggers it.
     */
    fun showGudeAnimation() {

        val closeButton = findViewById<Button>(R.id.animationCloseButton)
        val blurFilterLocal = findViewById<RealtimeBlurView>(R.id.blurFilter)
        val lottieAnimation = findViewById<LottieAnimationView>(R.id.animationView)
        closeButton?.visibility = View.VISIBLE
        blurFilterLocal?.visibility = View.VISIBLE
        lottieAnimation?.visibility = View.VISIBLE

        lottieAnimation?.playAnimation()
        closeButton.setOnClickListener(View.OnClickListener {
            closeButton?.visibility = View.INVISIBLE
            blurFilterLocal?.visibility = View.INVISIBLE
            lottieAnimation?.visibility = View.INVISIBLE
            lottieAnimation?.cancelAnimation()
            prefUtils?.writeInt(resources.getString(R.string.show_multiselect_animation), 0)

        })
    }


    override fun onStart() {
        super.onStart()
        print("Done")
    }

    override fun onDestroy() {
        // Pairs the register call in onCreate, so the bus lets go of this screen.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Sent when the app returns from the background; it shows or refreshes the passcode screen.
     */
    @Subscribe
    fun onEvent(actionPerformed: LaunchPasscodeFromBackground) {

        showPasscodeFragment()


    }

    /**
     * Acts only if App.currentActivity names this screen; a visible fragment is reused and set to
     * unlock, otherwise a new one is added with a back-stack entry and committed at once.
     */
    private fun showPasscodeFragment() {

        if (App.currentActivity == localClassName) {
            var passwordFragment: Fragment? =
                supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            var passcodeFragmentContainer = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
            // A clickable container takes the touches, so taps do not reach the grid underneath.
            passcodeFragmentContainer.isClickable = true
            if (passwordFragment != null && passwordFragment.isVisible) {

                if (passwordFragment.isVisible) {
                    (passwordFragment as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP
                    passwordFragment.blockBioPrompt = blockBioAuth
                    passwordFragment.setInformativeText()
                }
            } else {
                // Brought to the front so the passcode screen draws above the grid and overlays.
                passcodeFragmentContainer.bringToFront()
                val newPasswordFragment = PasswordFragment.newInstance(PinLockCase.UNLOCK_APP)

                newPasswordFragment.blockBioPrompt = blockBioAuth

                supportFragmentManager.beginTransaction()
                    .add(R.id.passcodeFragmentContainer, newPasswordFragment, PASSCODE_FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()

                // If the pending transaction cannot run in the current state, the whole task is
                // closed rather than leaving the app unlocked.
                try {
                    supportFragmentManager.executePendingTransactions()

                } catch (e: IllegalStateException) {
                    this.finishAffinity()
                }


            }

            // Cleared so only the first passcode screen after a share has its biometric prompt
            // blocked.
            blockBioAuth = false
        }
    }

    /**
     * Replaces the layout manager with 7 columns in landscape or 4 in portrait, hands it to the
     * multiselector and recomputes thumbnail size from the new display metrics.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {


            viewManager = StaggeredGridLayoutManager(7, StaggeredGridLayoutManager.VERTICAL)

            recyclerView.layoutManager = viewManager

            viewAdapter.multiselector?.layoutManager = viewManager
            viewAdapter.displayMetrics = resources.displayMetrics
            viewAdapter.calcThumnSize()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            viewManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)

            recyclerView.layoutManager = viewManager


            viewAdapter.multiselector?.layoutManager = viewManager
            viewAdapter.displayMetrics = resources.displayMetrics
            viewAdapter.calcThumnSize()

        }
    }


    /**
     * While the passcode screen is visible, back sends the task to the background instead of
     * popping the fragment's back-stack entry.
     */
    override fun onBackPressed() {

        val fragmentUnlock = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        if (fragmentUnlock != null && fragmentUnlock.isVisible)
            moveTaskToBack(true)
        else
            super.onBackPressed()
    }

    /**
     * Always asks for the passcode screen on recreation and saves App.constant and both transition
     * positions.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("showPasscodeFragment", true)
        outState.putSerializable("constant", App.constant)
        outState.putInt("startingPosition", mStartingPosition)
        outState.putInt("endingPosition", mEndingPosition)
    }

    override fun onFragmentInteraction(uri: Uri) {

    }


}
