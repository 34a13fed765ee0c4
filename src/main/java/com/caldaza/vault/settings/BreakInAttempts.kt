/*
 * Shows stored break-in photos in a staggered grid, lets the user select them by tap, long press
 * or drag and then share or delete them, and raises a passcode screen over the content. Photos
 * flow from BreakInAttemptsViewModel's LiveData through bindObserver into the adapter. DragManager
 * and the adapter's Multiselector hold the selection and drive the toolbar through ToolbarManager
 * callbacks. The feature switch is stored in preferences as "YES" or "NO" and is tied to camera
 * permission, while storage permission gates binding the list. App.currentActivity and
 * showPasscodeFragment together decide whether the lock may appear, and EventBus delivers the lock
 * and reload events between onCreate and onDestroy.
 */
package com.caldaza.vault.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.caldaza.vault.App
import com.caldaza.vault.PasscodeTestFragment
import com.caldaza.vault.R
import com.caldaza.vault.adapters.BreakInAttemptsAdapter
import com.caldaza.vault.adapters.DragManager
import com.caldaza.vault.adapters.Multiselector
import com.caldaza.vault.data_models.BreakInAttemptModel
import com.caldaza.vault.entities.BreakInAttemptEntity
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.eventClasses.LoadBiaNotiEvent
import com.caldaza.vault.eventClasses.RemoveNotificationEvent
import com.caldaza.vault.eventClasses.RemovePasscodeFragmentEvent
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.BreakInAttemptsViewModel
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BreakInAttempts : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {

    var mBreakInAttemptsAdapter: BreakInAttemptsAdapter? = null
    var biaViewModel: BreakInAttemptsViewModel? = null
    var emptyStateView: ImageView? = null
    var biaToolbar: Toolbar? = null
    var biaSwitch: Switch? = null
    var menu: Menu? = null
    var permissionsUtil: PermisionsUtil? = null
    var mLayoutManager: StaggeredGridLayoutManager? = null
    var biaRV: RecyclerView? = null
    var prefUtils: SharedPreferencesUtil? = null
    /**
     * Snapshot of the last non-empty list the observer delivered. The delete action uses the
     * adapter's selected positions to index into it, so it must stay in step with what the adapter
     * shows.
     */
    var biaItems: ArrayList<BreakInAttemptEntity>? = null
    var themeUtils: ThemeUtils = ThemeUtils()
    private var passcodeFragment: PasscodeTestFragment? = null
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"
    /**
     * Set to false while a permission dialog opened here is up, so that showPasscodeFragment does
     * not raise the lock over it. It is set back to true once the result arrives.
     */
    var showPasscodeFragment = true
    /**
     * Raised by the delete action so the next LiveData emission does not reload the adapter, which
     * has already removed the items itself. The observer clears it again on a non-empty emission.
     */
    var delete: Boolean = false
    /**
     * Intent extra. When it is set, the adapter is never fed data, and the lock is raised on the
     * first onStart.
     */
    var entryPoint: String? = null
    /**
     * Makes onStart raise the lock for entryPoint only once, not on every later restart.
     */
    var firstEntry: Boolean = true

    lateinit var touchListener : DragManager


    /**
     * initComponents must run first, since it creates prefUtils, permissionsUtil and the view
     * model that the next calls use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_break_in_attempts)
        entryPoint = intent.getStringExtra("entryPoint")
        initComponents(savedInstanceState)
        bindObserver()
        clearNotifications()
        setBiaSwitchState()

        EventBus.getDefault().register(this)

        removeStatusBarNotification()

        val hasCameraPermission = permissionsUtil?.checkCameraPermission()

        // The switch is forced off before its listener is attached on the next step, so neither
        // this nor setBiaSwitchState writes prefs or asks for permission.
        if(!hasCameraPermission!!) {
            biaSwitch?.isChecked = false
        }

        biaSwitch?.setOnCheckedChangeListener { _, isChecked ->
            onBiaSwitchStateChange(isChecked)
        }

        // A lock up at the save, or a key dropped in the background, brings the lock back.
        if(savedInstanceState != null && (savedInstanceState.getBoolean("showPasscodeFragment", false) || App.constant == null)) {
            showPasscodeFragment()
        }
    }

    override fun onStart() {
        super.onStart()

        // Any existing lock is removed through the event before a new one is added, so the screen
        // ends up with a single passcode fragment.
        if(entryPoint != null && firstEntry) {
            firstEntry = false
            EventBus.getDefault().post(RemovePasscodeFragmentEvent())

            showPasscodeFragment()
        }
    }

    /**
     * A missing key reads as "NO", and any stored value other than exactly "YES" leaves the switch
     * off.
     */
    fun setBiaSwitchState() {
        val switchState = prefUtils?.readString(resources.getString(R.string.bia_state), "NO")

        val desiredState = switchState == "YES"

        biaSwitch?.isChecked = desiredState
    }

    /**
     * Turning the switch on without camera permission writes nothing yet. The permission result
     * calls back here, and "YES" is stored only once the permission is held.
     */
    fun onBiaSwitchStateChange(isChecked: Boolean) {
        if(isChecked) {
            val hasCameraPermission = permissionsUtil?.checkCameraPermission()

            if(hasCameraPermission!!) {
                prefUtils?.writeString(resources.getString(R.string.bia_state), "YES")
            } else {
                // Marking the app as in an external intent makes showPasscodeFragment return
                // early, so the system dialog's pause and resume do not bring up the lock.
                App.currentActivity = "External Intent"
                showPasscodeFragment = false
                permissionsUtil?.getCameraPermission()!!
            }
        } else {
            prefUtils?.writeString(resources.getString(R.string.bia_state), "NO")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // Restores the current-activity marker, so the lock may be shown again after the dialog.
        App.currentActivity = this.localClassName

        EventBus.getDefault().post(RemovePasscodeFragmentEvent())

        // A denied camera permission, or a request cancelled with no results, turns the feature off
        // both on screen and in prefs; a granted one stores the switch as it stands.
        if(grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            biaSwitch?.isChecked = false
            prefUtils?.writeString(resources.getString(R.string.bia_state), "NO")
        } else {
            // The list is bound only once storage may be read.
            if(requestCode == permissionsUtil?.WRITE_EXTERNAL_STORAGE) bindObserver()
            // Re-runs the switch logic with its current state. After a storage grant with the
            // switch on and no camera permission yet, this asks for the camera next, which chains
            // the two requests.
            onBiaSwitchStateChange(biaSwitch?.isChecked!!)
        }

        showPasscodeFragment = true
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun initComponents(savedInstanceState: Bundle?) {
        biaRV = findViewById<RecyclerView>(R.id.biaRV)
        biaToolbar = findViewById<Toolbar>(R.id.biaToolbar)
        biaSwitch = findViewById<Switch>(R.id.biaSwitch)
        biaToolbar?.setNavigationIcon(themeUtils.getbackIcon(this))

        setSupportActionBar(biaToolbar)
        prefUtils = SharedPreferencesUtil(this)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        emptyStateView = findViewById<ImageView>(R.id.emptyStateView)

        // The field is created only on a fresh start. After recreation, any lock is found by its
        // tag instead.
        if(savedInstanceState == null) {
            passcodeFragment = PasscodeTestFragment()
        }

        val orientation = this.resources.configuration.orientation
        // Portrait gets 2 vertical spans. Any other orientation gets 4 spans laid out
        // horizontally.
        mLayoutManager = if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL)
        } else {
            StaggeredGridLayoutManager(4, LinearLayoutManager.HORIZONTAL)
        }

        // The third argument is true only when no entryPoint was passed.
        mBreakInAttemptsAdapter = BreakInAttemptsAdapter(biaRV!!, this, entryPoint == null)

        biaRV?.layoutManager = mLayoutManager
        biaRV?.adapter = mBreakInAttemptsAdapter
        biaRV?.setHasFixedSize(true)

        // A custom factory is needed because the view model takes the application and this
        // activity in its constructor.
        biaViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return BreakInAttemptsViewModel(this@BreakInAttempts.application, this@BreakInAttempts) as T
            }
        }).get(BreakInAttemptsViewModel::class.java)


        permissionsUtil = PermisionsUtil(this)

        /*
         * Setup drag select
         */
        touchListener = DragManager(biaRV!!)

        biaRV?.addOnItemTouchListener(touchListener)


        // In select mode, the back arrow (shown as a clear icon) drops the selection instead of
        // leaving the screen.
        biaToolbar?.setNavigationOnClickListener {
            if(mBreakInAttemptsAdapter?.inSelectMode!!)
                mBreakInAttemptsAdapter?.multiselector?.clearSelection()
            else
                finish()
        }


        touchListener.setSelectListener(object : DragManager.onSelectListener {
            override fun getStartingItemSelectionStatus(startingPosition: Int): Boolean {

                return (biaRV?.adapter as BreakInAttemptsAdapter).multiselector?.isSelected(startingPosition)!!
            }

            override fun onSelectChange(start: Int, end: Int, isSelected: Boolean?, selectAction: Boolean?) {
                // A changed range lies wholly below or above the drag's start item; below, its
                // first item is the one already in step, above, its last.
                mBreakInAttemptsAdapter?.selectRangeChange(start, end, isSelected, selectAction?.let { start >= touchListener.start })
            }

            override fun fingerUp() {
                mBreakInAttemptsAdapter?.multiselector?.cacheSelection()
            }
        })

        // A long press vibrates for 50 ms, with amplitude 10 on Android O and later. It then
        // toggles the pressed item, records it as the drag's start so later drag ranges are
        // measured from it, and caches the selection.
        mBreakInAttemptsAdapter?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                val vibrator = this@BreakInAttempts.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(50,10))
                } else {
                    vibrator.vibrate(50)
                }
                val adapterPosition = biaRV?.getChildAdapterPosition(v!!)
                mBreakInAttemptsAdapter?.multiselector?.setSelected(adapterPosition!!, !mBreakInAttemptsAdapter?.multiselector?.isSelected(adapterPosition)!!)
                touchListener.setStartSelectPosition(adapterPosition!!)
                mBreakInAttemptsAdapter?.multiselector?.cacheSelection()
                // Consumed, so the click listener does not toggle the item back when the press ends.
                return true
            }
        })

        // Outside select mode, a tap does nothing here.
        mBreakInAttemptsAdapter?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(mBreakInAttemptsAdapter?.multiselector?.inSelectMode!!) {
                    val adapterPos = biaRV?.getChildAdapterPosition(v!!)

                    mBreakInAttemptsAdapter?.multiselector?.setSelected(adapterPos!!, !mBreakInAttemptsAdapter?.multiselector?.isSelected(adapterPos)!!)
                }
            }

        })

        // Relies on onCreateOptionsMenu having stored the menu, with share at index 0 and delete
        // at index 1.
        mBreakInAttemptsAdapter?.toolbarManager = (object: Multiselector.ToolbarManager {
            override fun setToolbarInSelectMode() {
                // Both items are toggled together.
                val mShare = menu?.getItem(0)!!
                val mDelete = menu?.getItem(1)!!

                mDelete.isVisible = true
                mShare.isVisible = true

                biaToolbar?.navigationIcon = themeUtils.getClearIcon(this@BreakInAttempts)
            }

            override fun setToolbarInNormalMode() {
                // Leaving select mode hides both actions, puts the fixed title back in place of
                // the count, and restores the back icon.
                val mShare = menu?.getItem(0)!!
                val mDelete = menu?.getItem(1)!!

                mDelete.isVisible = false
                mShare.isVisible = false

                findViewById<TextView>(R.id.toolbarTV).text = "Break-in attempts"

                biaToolbar?.navigationIcon = themeUtils.getbackIcon(this@BreakInAttempts)
            }

            override fun updateNumberOfItemsSelected(numberSelected: Int) {
                findViewById<TextView>(R.id.toolbarTV).text = numberSelected.toString()
            }
        })

        biaRV?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                biaRV?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })
    }

    fun removeStatusBarNotification() {
        EventBus.getDefault().post(RemoveNotificationEvent())
    }

    fun clearNotifications() {
        biaViewModel?.clearNotifications()
    }


    /**
     * Without storage permission, nothing is observed. The request's result calls this again when
     * its request code matches WRITE_EXTERNAL_STORAGE.
     */
    fun bindObserver() {

        if(!permissionsUtil?.checkStoragePermission()!!) {
            App.currentActivity = "External Intent"
            showPasscodeFragment = false
            permissionsUtil?.getWritePermissionOnExternalStorage()
        } else {
            biaViewModel?.biaItems?.observe(this, Observer<List<BreakInAttemptEntity>> { biaModels ->

                if(biaModels!!.size > 0 && App.constant != null) {
                    // Stored on every non-empty emission, even right after a delete. For example,
                    // after deleting 2 of 5 items, biaItems holds the remaining 3 while the
                    // adapter, which already shows 3, is left alone.
                    biaItems = ArrayList(biaModels)

                    if(!delete && entryPoint == null) {
                        mBreakInAttemptsAdapter?.setBiaData(ArrayList(biaModels.map { BreakInAttemptModel(it.picturePath, it.dateCreated, it.iv!!) }))
                    }

                    delete = false
                    // An empty list, or a null App.constant, shows the empty-state image instead.
                    emptyStateView?.visibility = View.GONE
                }
                else
                    emptyStateView?.visibility = View.VISIBLE
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.break_in_attempts_menu, menu)

        val shareBiaItems = menu?.getItem(0)

        shareBiaItems?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                // The decrypted copies' file Uris go in EXTRA_STREAM; the list is null when there is
                // no adapter.
                val selectedItemsFilePaths: ArrayList<Uri>? = mBreakInAttemptsAdapter?.getSelectedItemsFilePaths()?.map{ Uri.parse(it) }?.let { ArrayList(it) }

                // The chooser is started for a result with code 123, which onActivityResult passes
                // on to the passcode fragment. Marking an external intent keeps the lock from
                // appearing while the chooser is open.
                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                shareIntent.type = "image/*"
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedItemsFilePaths)
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                App.currentActivity = "External Intent"
                startActivityForResult(Intent.createChooser(shareIntent, "Share Item Using"), 123)

                // Returning false leaves the click unconsumed, so the menu's normal handling still
                // runs.
                return false
            }
        })

        val deleteBiaItems = menu?.getItem(1)

        deleteBiaItems?.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {

                var index: Int
                val deletedItems: ArrayList<BreakInAttemptEntity> = ArrayList()
                val selectedItems = mBreakInAttemptsAdapter?.multiselector?.getSelectedIndexes()
                delete = true

                // The entities are collected before the adapter removes its items, because the
                // selected indexes refer to the list as it stands now. For example, a selection of
                // [0, 3] takes biaItems[0] and biaItems[3].
                for(i in 0..(selectedItems!!.size -1)) {
                    index = selectedItems[i]
                    deletedItems.add(biaItems?.get(index)!!)
                }

                mBreakInAttemptsAdapter?.deleteSelectedItems()

                // The view model removes the same items from storage. The emission that follows is
                // kept off the adapter by the delete flag.
                biaViewModel?.deleteBreakInAttempts(deletedItems)
                return false
            }

        })

        this.menu = menu

        // Menu recreated while in select mode: the selected count is shown again
        if(mBreakInAttemptsAdapter?.multiselector?.inSelectMode != null && mBreakInAttemptsAdapter?.multiselector?.inSelectMode!!) {
            mBreakInAttemptsAdapter?.multiselector?.updateSelectedCount()
        }

        return true
    }

    /**
     * The new layout manager is handed to both the RecyclerView and the Multiselector, so that
     * position-based selection works against the manager in use. Both orientations scroll
     * vertically here, with 2 or 4 spans.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mLayoutManager = StaggeredGridLayoutManager(2, LinearLayoutManager.VERTICAL)
            biaRV?.layoutManager = mLayoutManager
            mBreakInAttemptsAdapter?.multiselector?.layoutManager = mLayoutManager!!
        } else {
            mLayoutManager = StaggeredGridLayoutManager(4, LinearLayoutManager.VERTICAL)
            biaRV?.layoutManager = mLayoutManager
            mBreakInAttemptsAdapter?.multiselector?.layoutManager = mLayoutManager!!
        }

    }

    @Subscribe
    fun onEvent(launchPasscodeFromBackground: LaunchPasscodeFromBackground) {
        showPasscodeFragment()
    }

    /**
     * Switches the adapter into decrypt mode and rebinds every item.
     */
    @Subscribe
    fun onEvent(biaNotiEvent: LoadBiaNotiEvent) {
        mBreakInAttemptsAdapter?.mDecrypt = true
        mBreakInAttemptsAdapter?.notifyDataSetChanged()
    }

    fun showPasscodeFragment() {

        // Does nothing while a system dialog or chooser opened here is in front, or while another
        // activity is marked as current.
        if(App.currentActivity != this.localClassName || !showPasscodeFragment)
            return

        val fragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

        val frameLayout = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
        frameLayout?.isClickable = true

        // Adds a new lock only when none is visible. It goes on the back stack in the unlock case,
        // committed with state loss allowed so it can run even after state has been saved.
        if(fragment == null || !fragment.isVisible) {
            frameLayout.bringToFront()
            supportFragmentManager.beginTransaction()
                .add(R.id.passcodeFragmentContainer, PasswordFragment.newInstance(PinLockCase.UNLOCK_APP),  PASSCODE_FRAGMENT_TAG)
                .addToBackStack(null)
                .commitAllowingStateLoss()
            // Applies the transaction at once, so the lock is in place before anything else is
            // drawn. If that fails with IllegalStateException, every activity in the task below
            // and including this one is finished.
            try {
                supportFragmentManager.executePendingTransactions()
            } catch (e: IllegalStateException) {
                finishAffinity()
            }
        } else {
            // When a lock is already visible, the last back-stack entry is popped and the fragment
            // is reset to the unlock case with its text refreshed.
            if(fragment.isVisible) {

                supportFragmentManager.popBackStack()
                (fragment as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP

                fragment.setInformativeText()
            }
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
        //Required for fragment management
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        (applicationContext as App).currActivity = this.localClassName

        // Results, such as the share chooser's request 123, are forwarded to the lock fragment
        // when one exists.
        val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

        passcodeFragment?.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * While the lock is visible, back sends the whole task to the background instead of popping
     * the lock, so the lock cannot be dismissed with back.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

        if(fragment != null && fragment.isVisible) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // True only while the lock is up, so a rotation without it does not raise it.
        outState.putBoolean("showPasscodeFragment", supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG) != null)
    }

    /**
     * Matches the register call in onCreate, so that events stop reaching a destroyed activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
