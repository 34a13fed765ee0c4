package com.caldaza.vault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.adapters.GalleryFolderImportAdapter
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ThemeUtils
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * A [AppCompatActivity] subclass.
 * Provides functionality to access different gallery folders on device and to import photos to vault.
 */
class GalleryFolderImport : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {

    var themeUtils: ThemeUtils = ThemeUtils()
    var toolbar: Toolbar? = null
    var recyclerView: RecyclerView? = null
    var viewAdapter: GalleryFolderImportAdapter? = null
    var viewManager: LinearLayoutManager? = null
    var albumViewModel: AlbumViewModel? = null
    var albumEntity: AlbumEntity? = null
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"
    private var passcodeFragment: PasscodeTestFragment? = null


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this)

        setContentView(R.layout.activity_gallery_folder_import)

        /* Receiving data that is required for execution from intent */
        /* albumEntity is a destination folder where photos will be moved*/
        albumEntity = intent.extras?.getSerializable("albumEntity") as AlbumEntity

        toolbar = findViewById(R.id.toolbar)
        if (toolbar != null) {
            val albumNameTextView: TextView? = toolbar!!.findViewById(R.id.albumName)
            if (albumNameTextView != null) {
                // The last path segment is shown as the name, e.g.
                // "/storage/emulated/0/DCIM/Camera" gives "Camera"; a path ending in "/" gives an
                // empty name.
                albumNameTextView.text = (this.albumEntity?.mAlbumPath?.split("/"))?.last()
            }
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        if (savedInstanceState == null)
        {
            /* Initialize passcode fragment */
            passcodeFragment = PasscodeTestFragment()
        }

        /* Layout manager for the RecyclerView of gallery folders
         * @property LinearLayoutManager. A [RecyclerView.LayoutManager] subclass. */
        viewManager = LinearLayoutManager(this)

        /* Property of this app's adapter [GalleryFolderImportAdapter] */
        viewAdapter = GalleryFolderImportAdapter(this)

        /* Obtaining [AlbumViewModel] class instance through a factory which passes
         * the application to it */
        albumViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
            // The factory is needed because AlbumViewModel takes the Application in its
            // constructor.
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                return AlbumViewModel(this@GalleryFolderImport.application) as T
            }
        }).get(AlbumViewModel::class.java)


        /* Access the RecyclerView of this layout */
        recyclerView = findViewById(R.id.recyclerView)

        /* Get the visible albums stored in database for folder listing */
        val directoryList = albumViewModel?.getAllVisibleAlbums()

        /* Build the adapter data from the albums */
        viewAdapter?.buildMergedData(directoryList!!)

        /* Provide adapter `viewAdapter` to RecyclerView */
        recyclerView?.let {
            it.adapter = viewAdapter
            it.layoutManager = viewManager
        }

        viewAdapter?.itemClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {

                //Getting view position
                val position = recyclerView?.getChildAdapterPosition(v)
                // The clicked view's adapter position selects the matching item in the adapter.
                val chosenEntity = viewAdapter?.items?.get(position!!)

                val activityFolderItems = Intent(applicationContext, AlbumImport::class.java)
                activityFolderItems.putExtra("albumEntity", chosenEntity?.albumListItem)
                activityFolderItems.putExtra("destAlbum", albumEntity)
                activityFolderItems.putExtra("caller", "GalleryFolderImport")
                // Request code 1 is matched in onActivityResult to forward the selected photos.
                startActivityForResult(activityFolderItems, 1)
            }
        }

        /* Close the activity on navigation click */
        toolbar?.setNavigationOnClickListener { finish() }

        /* Assign back arrow to toolbar */
        toolbar?.navigationIcon = themeUtils.getbackIcon(this)

        EventBus.getDefault().register(this)

        if (savedInstanceState != null) {
            // On recreation the flag from onSaveInstanceState brings the passcode screen back.
            val showPasscodeFragment = savedInstanceState.getBoolean("showPasscodeFragment", false)
            if (showPasscodeFragment) {
                this.showPasscodeFragment()
            }
        }    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        /* Photos selected in AlbumImport are passed back to the caller */
        if(resultCode == Activity.RESULT_OK && requestCode == 1)
        {

            /* Result intent for the caller */
            val resultIntent = Intent()
            // A RESULT_OK reply must carry the "selectedPhotosForImport" list, otherwise this cast
            // throws.
            val selectedPhotos: ArrayList<String> = data?.getSerializableExtra("selectedPhotosForImport") as ArrayList<String>

            resultIntent.putExtra("selectedPhotosForImport", selectedPhotos)

            setResult(Activity.RESULT_OK , resultIntent)
            // This closes the screen only when no passcode fragment is visible; otherwise the task
            // is moved to the background instead.
            onBackPressed()

        }

        /* Result for the passcode fragment */
        else if(requestCode == 111)
        {
            (applicationContext as App).currActivity = localClassName

            /* Get a handle to the fragment and call its onActivityResult() method. */
            val frag = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

            // The result for request 111 goes to the passcode fragment found by tag; if none is
            // attached, it is dropped.
            frag?.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground) {
        showPasscodeFragment()
    }


    private fun showPasscodeFragment() {
        // Only the activity recorded as current shows the passcode, so a background event adds no
        // fragment to activities that are not in front.
        if (App.currentActivity == this.localClassName) {

            val frag = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            val fragmentContainer = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
            fragmentContainer?.isClickable = true

            // A visible passcode fragment is reused and reset to unlock mode instead of adding a
            // second one.
            if (frag != null && frag.isVisible) {
                if (frag.isVisible) {
                    (frag as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP
                    frag.setInformativeText()
                }
            } else {
                // Raising the container makes the passcode draw above the list and catch touches.
                fragmentContainer.bringToFront()
                supportFragmentManager.beginTransaction()
                        .add(R.id.passcodeFragmentContainer,
                                PasswordFragment.newInstance(PinLockCase.UNLOCK_APP),
                                PASSCODE_FRAGMENT_TAG)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                // Running the transaction now lets later findFragmentByTag calls see the fragment;
                // if that fails with IllegalStateException, this activity and those below it in
                // the task are finished.
                try {
                    supportFragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    finishAffinity()
                }
            }
        }

    }

    // Prevent interaction with the activity until the correct PIN is entered
    override fun onBackPressed() {
        val frag = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        // While the passcode is visible, back only sends the task to the background.
        if (frag != null && frag.isVisible) {
            // block back navigation until the correct CODE is entered
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is always true, so every recreation tries to show the passcode screen again.
        outState.putBoolean("showPasscodeFragment", true)
    }

    override fun onDestroy() {
        // Pairs the register call in onCreate, so the bus lets go of this screen.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }



    override fun onFragmentInteraction(uri: Uri) {

    }


}
