/*
 * Shows the user's albums in a list and lets them reorder albums by dragging, edit or delete them
 * through swipe buttons, filter them from the toolbar search, add new ones and open
 * password-protected ones. The host activity must implement OnAlbumsFragmentInteractionListener.
 * It owns the album data: the fragment sends each user action to it through the vm* and launch*
 * calls, and the host pushes lists back through setAdapterData. Call order matters: onAttach sets
 * the listener and preferences before onCreateView uses them. The menu saved in
 * onCreateOptionsMenu is what getSearchQuery and closeSearch read, so a missing menu means no
 * filter. The EventBus registration made in onCreate is dropped in onDestroy.
 */
package com.caldaza.vault.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.caldaza.vault.App
import com.caldaza.vault.R
import com.caldaza.vault.adapters.AlbumFolderAdapter
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.eventClasses.ShowAlbumsTapTarget
import com.caldaza.vault.gestures.SwipeButtonsActions
import com.caldaza.vault.gestures.SwipeToDeleteHelper
import com.caldaza.vault.utils.Billing
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.RatingRequest
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.TapTargetHelper
import com.github.mmin18.widget.RealtimeBlurView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Locale
import kotlin.math.ceil

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A top-level flag shared by every instance. newInstance sets it, and the next onViewCreated
 * consumes and clears it.
 */
var COLD_START: Boolean = false

/**
 * A simple [Fragment] subclass.
 * Activities that create an instance of this fragment must
 * implement the [AlbumsFragment.OnAlbumsFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [AlbumsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AlbumsFragment : Fragment() {
    val UPPER_GUIDELINE_BOUND: Float = 0.09f
    val LOWER_GUIDELINE_BOUND: Float = 0.2f

    var viewAdapter: AlbumFolderAdapter? = null
    var toolbar: Toolbar? = null
    var emptyStateView: ImageView? = null

    /**
     * Holds the position vmAddNewAlbum returns for a new album. The next setAdapterData hands it
     * to the adapter and resets it to -1, so it applies to one update only.
     */
    var modPosition: Int = -1
    /**
     * Holds the source and target layout positions of the latest drag step, overwritten on each
     * onMove call.
     */
    var fromPosition: Int = 0
    var toPosition: Int = 0
    var currSize: Int = 0
    var buttonActions: SwipeButtonsActions? = null

    /**
     * Starts at -1. The token callback in onActivityResult passes it to vmUpdateAlbum.
     */
    var unlockingPosition: Int = -1
    var recyclerView: RecyclerView? = null

    var ratReq: RatingRequest? = null
    var sharedPreferencesUtil: SharedPreferencesUtil? = null

    var dialogUtils: DialogUtls? = null
    var menu: Menu? = null

    var adView: UnifiedNativeAdView? = null
    var launchMode: String? = null
    var permissionsUtils: PermisionsUtil? = null

    /**
     * The request code that onActivityResult matches before it reads an authorization result.
     */
    val LOGIN_RETURN_CODE: Int = 112
    var authManager: AuthManager? = null
    /**
     * Passed as-is to the new-album dialog in addButtonClicked.
     */
    var albumNames: ArrayList<String>? = null

    private var listener: OnAlbumsFragmentInteractionListener? = null

    /**
     * onAttach rejects any host that does not implement this interface. The vm* methods change the
     * stored albums, and vmAddNewAlbum returns the new album's position, which is kept in
     * modPosition.
     */
    interface OnAlbumsFragmentInteractionListener {
        fun launchEditActivity(album: AlbumEntity, animate: Boolean = true)
        fun blurNavBar()
        fun cleanNavBar()
        fun launchAlbumActivity(album: AlbumEntity)
        fun launchAlbumActivityForImport(album: AlbumEntity)
        fun launchAlbumForPhotoSaving(album: AlbumEntity)
        fun getStoragePermission()
        fun vmAddNewAlbum(albumName: String): Int
        fun vmUpdateAlbum(albumPosition: Int)
        fun vmDeleteAlbum(album: AlbumEntity)
        fun vmReorderAlbums(albums: ArrayList<AlbumEntity>)
        fun vmGetElementPosition(albumName: String): Int
        fun bindItemData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus refuses to register the same subscriber twice, so the check guards against a
        // second onCreate on an instance that is still registered.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
        // launchMode is read once and then removed from the arguments. Arguments survive
        // recreation, so a recreated fragment starts without a mode and opens albums normally.
        arguments?.let {
            if (it.getSerializable("launchMode") != null){
                launchMode = it.getString("launchMode") as String
            }
            it.remove("launchMode")
        }
    }

    /**
     * No thread mode is given, so this runs on the thread that posted the event.
     */
    @Subscribe
    fun onEvent(event: ShowAlbumsTapTarget) {
        showTrialPeriodDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_albums, container, false)
        toolbar = rootView.findViewById(R.id.toolbarGallery)
        emptyStateView = rootView.findViewById(R.id.emptyStateView)

        //setup toolbar
        val cActivity = activity as AppCompatActivity
        // The toolbar becomes the support action bar so onCreateOptionsMenu inflates into it.
        // setHasOptionsMenu is what makes that callback run at all.
        cActivity.setSupportActionBar(toolbar)
        cActivity.supportActionBar?.setDisplayShowTitleEnabled(false)
        setHasOptionsMenu(true)

        //recycler view needs
        val layoutManager = LinearLayoutManager(activity)
        recyclerView = rootView.findViewById(R.id.albumList)
        // The !! calls throw if the fragment is detached. onCreateView runs after onAttach, so
        // activity and context are set here.
        viewAdapter = AlbumFolderAdapter(activity!!, recyclerView!!)
        dialogUtils = DialogUtls(context!!)
        permissionsUtils = PermisionsUtil(activity!!)


        ratReq = RatingRequest(context!!)

        if (launchMode == "Importing") {
            Toast.makeText(activity, "Select the album to import pictures.", Toast.LENGTH_LONG)
                .show()
        }
        else if (launchMode == "SavingPicture"){
            Toast.makeText(activity,"Select the album to save the picture", Toast.LENGTH_LONG).show()
        }

        // Drags reorder rows and swipes reveal the edit and delete buttons. wasDragging tells
        // clearView which of the two gestures just ended.
        val swipeHandler = object : SwipeToDeleteHelper(activity!!) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder): Boolean {

                wasDragging = true
                // Each onMove call swaps one neighbouring pair. For example, dragging a row from 0
                // to 2 arrives as swap(0,1) and then swap(1,2). Returning true tells
                // ItemTouchHelper the move was accepted.
                fromPosition = recyclerView.getChildLayoutPosition(viewHolder.itemView)
                toPosition = recyclerView.getChildLayoutPosition(target.itemView)
                viewAdapter?.swapItems(fromPosition, toPosition)

                return true
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                // clearView runs once when a gesture ends, so the new order is saved once per drag
                // rather than on every step. Resetting the flag keeps a later swipe from saving
                // the order again.
                if (wasDragging) {
                    listener?.let {
                        it.vmReorderAlbums(viewAdapter?.data!!)
                    }
                }

                wasDragging = false
                super.clearView(recyclerView, viewHolder)
            }

            // Left empty: a swipe does not remove the row here. The edit and delete buttons set
            // below act on it instead.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)

        with(recyclerView){
            this?.layoutManager = layoutManager
            this?.adapter = viewAdapter
        }

        // The adapter is already on the list here, and the listener was set in onAttach, which
        // precedes onCreateView.
        listener?.bindItemData()
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // let the swipe helper draw the buttons behind the swiped item
        recyclerView?.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                swipeHandler.onDraw(c)
            }
        })
        // getOrNull turns an out-of-range position into a no-op. For example, position 5 in a
        // three-item list does nothing.
        buttonActions = object : SwipeButtonsActions {
            override fun onLeftClicked(position: Int) {
                viewAdapter?.data?.getOrNull(position)?.let {
                    listener?.launchEditActivity(it)
                }
            }

            override fun onRightClicked(position: Int) {
                viewAdapter?.data?.getOrNull(position)?.let {
                    listener?.vmDeleteAlbum(it)
                }
            }
        }
        swipeHandler.setButtonActions(buttonActions!!)

        // getChildLayoutPosition gives -1 for a view that has no layout position, and
        // getOrNull(-1) is null, so the click is ignored. The when picks the open action by launch
        // mode, and a null mode falls to the ordinary album view.
        viewAdapter?.itemClickListener = View.OnClickListener { itemView ->
            val position = recyclerView?.getChildLayoutPosition(itemView) ?: return@OnClickListener
            val album = viewAdapter?.data?.getOrNull(position) ?: return@OnClickListener
            val open: (AlbumEntity) -> Unit = {
                when (launchMode) {
                    "Importing" -> listener?.launchAlbumActivityForImport(it)
                    "SavingPicture" -> listener?.launchAlbumForPhotoSaving(it)
                    else -> listener?.launchAlbumActivity(it)
                }
            }
            // A locked album opens only once its password is entered.
            if (album.mPasswordProtected) unlockAlbum(album, open) else open(album)
        }

        val addAlbumButton = rootView.findViewById<FloatingActionButton>(R.id.floatingActionButtonAlbums)
        addAlbumButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                //add album
                if(permissionsUtils!!.checkStoragePermission()) {
                    addButtonClicked(rootView)
                }
                else{
                    App.currentActivity = "External Intent"
                    listener?.getStoragePermission()
                }
            }
        })

        // The name that matches this button to its counterpart in a shared-element transition.
        addAlbumButton.transitionName = "fab"

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing the flag first means a later view recreation on this instance does not post the
        // event again.
        if (COLD_START) {
            COLD_START = false
            EventBus.getDefault().post(com.caldaza.vault.eventClasses.RemovePasscodeFragmentEvent())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // viewAdapter is created in onCreateView, so on a first attach it is null and this does
        // nothing. It only refreshes an adapter left over from an earlier view.
        viewAdapter?.notifyDataSetChanged()

        if (context is OnAlbumsFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        // activity is set by the time onAttach runs, so the !! only guards the baseContext.
        sharedPreferencesUtil = SharedPreferencesUtil(activity?.baseContext!!)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.gallery_menu, menu)
        val menuItem = menu.findItem(R.id.app_bar_search)
        val searchView = menuItem?.actionView as SearchView

        // Lifts the default width limit so the expanded search view can take the whole toolbar.
        searchView.maxWidth = Integer.MAX_VALUE

        // listening to search query text change
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE)
        // Returning false lets SearchView carry out its default handling for both callbacks. Every
        // keystroke filters the adapter through its Filter, which works asynchronously.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // filter recycler view as the query text changes
                viewAdapter?.filter?.filter(query)
                return false
            }
        })
        // Until this runs, getSearchQuery returns an empty query and closeSearch does nothing.
        this.menu = menu
    }

    override fun onDestroy() {
        // Pairs the register call in onCreate, so the bus lets go of this fragment.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The empty-state image follows the unfiltered list, so an active search that matches nothing
     * still shows no empty-state image. Albums are matched case-insensitively on the last path
     * segment. For example, ".../Holiday" matches the query "hol", and an empty query keeps every
     * album. The full list goes to the adapter alongside the filtered one. The !! throws for an
     * album without a path.
     */
    fun setAdapterData(albums: ArrayList<AlbumEntity>){
        if (albums.size > 0) emptyStateView?.visibility = View.GONE
        else emptyStateView?.visibility = View.VISIBLE
        emptyStateView?.requestLayout()

        val query = getSearchQuery()
        val filteredItems = albums.filter {
            it.mAlbumPath?.split("/")?.last()?.lowercase(Locale.getDefault())!!.contains(query.lowercase(Locale.getDefault()))
        }
        viewAdapter?.setData(ArrayList(filteredItems), modPosition, albums)
        modPosition = -1
    }

    /**
     * Blank names are ignored. A valid name hides the keyboard, adds the album and records its
     * position. The guide animation plays while the stored flag still has its default of 1. The
     * search is closed first, so the full list shows when the new album is added.
     */
    fun addButtonClicked(view: View) {
        val positiveFunction: (TextInputLayout) -> Unit = {
            inputField ->
            val albumName = inputField.editText?.text.toString()
            if (albumName != "") {
                val inputManager =
                    activity?.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    activity?.currentFocus?.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
                modPosition = listener?.vmAddNewAlbum(albumName)!!
                val shouldDisplayAnimation =
                    sharedPreferencesUtil?.readInt(
                        activity?.resources?.getString(R.string.show_slide_animation)!!,
                        1
                    )?.equals(1)!!
                if (shouldDisplayAnimation) {
                    showGuideAnimation(view)
                }
            }
        }

        closeSearch()

        dialogUtils?.displayDialogForNewAlbum("New album",
            "Please enter the album name", positiveFunction, albumNames
        )
    }

    /**
     * The entered text is compared with the album's stored password by plain string equality. The
     * launch runs only on a match, and the Boolean returned to the dialog reports whether it
     * matched.
     */
    fun unlockAlbum(album: AlbumEntity, launchActivity: (albumEntity: AlbumEntity) -> Unit) {
        val positiveFunction: (TextInputLayout) -> Boolean = { passwordField ->
            val isPasswordCorrect = passwordField.editText?.text.toString() == album.mPassword
            if (isPasswordCorrect) {
                launchActivity(album)
            }
            isPasswordCorrect
        }

        dialogUtils?.displayDialogForAlbumPassword("Unlock Album",
            "Please enter the album password", positiveFunction
        )
    }

    /**
     * Shows the animation, the blur layer and its close button, and asks the host to blur its nav
     * bar. Closing reverses each step and writes 0 to the preference, which addButtonClicked
     * reads, so the guide plays until it is dismissed once.
     */
    fun showGuideAnimation(v: View) {
        val closeAnimButton =
            v.findViewById<Button>(R.id.animationCloseButton)
        val animationView =
            v.findViewById<LottieAnimationView>(R.id.animationView)
        val blurFilter =
            v.findViewById<RealtimeBlurView>(R.id.blurFilter)
        animationView?.visibility = View.VISIBLE
        blurFilter?.visibility = View.VISIBLE
        listener?.blurNavBar()
        closeAnimButton?.visibility = View.VISIBLE
        animationView?.playAnimation()
        closeAnimButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                animationView?.visibility = View.GONE
                blurFilter?.visibility = View.GONE
                listener?.cleanNavBar()
                closeAnimButton?.visibility = View.GONE
                animationView?.cancelAnimation()
                sharedPreferencesUtil?.writeInt(
                    activity?.resources?.getString(R.string.show_slide_animation)!!,
                    0
                )
            }

        })
    }

    /**
     * Returns an empty string when there is no menu or search view, which setAdapterData treats as
     * matching everything.
     */
    fun getSearchQuery(): String{
        val searchView = menu?.findItem(R.id.app_bar_search)?.actionView as SearchView?
        val query = if(searchView != null && searchView.query != null){
            searchView.query.toString()
        }
        else{
            ""
        }
        return query
    }

    fun closeSearch(){
        // Collapsing the search view clears the query, so the whole list shows again.
        menu?.findItem(R.id.app_bar_search)?.collapseActionView()
    }

    /**
     * Expects the first-login preference to hold epoch milliseconds. The trial ends 604,800,000 ms
     * (seven days) after it, and the time left is divided into 86,400,000 ms days and rounded up.
     * For example, 2.5 days left gives 3, and 30 minutes past the end gives about -0.02, whose
     * ceiling converts to 0.
     */
    fun getTrailDaysNrRemaining(): Int{
        val firstLogginTime: Long? = sharedPreferencesUtil?.readString(
            resources.getString(R.string.first_time_login),
            ""
        )?.toLong()

        var remainingTime: Float? = (firstLogginTime!! + (7 * 24 * 60 * 60 * 1000 ) - System.currentTimeMillis()).toFloat()
        // convert in milliseconds -> seconds -> minutes -> hours -> days

        remainingTime = remainingTime!! / (60 * 60 * 1000 * 24)

        return ceil(remainingTime.toDouble()).toInt()
    }

    /**
     * Runs only when the pro-features preference is empty. The in-trial dialog needs trial state 1
     * and the expired path needs state 0, so the default of -1 matches neither. Each path writes
     * its own shown flag after it runs, so each dialog appears at most once. The trial dialog gets
     * the add-album tap target as its action, while the expired path starts the billing query and
     * shows the tap target straight away.
     */
    fun showTrialPeriodDialog(){
        val addAlbumTapTarget: () -> Unit = {
            TapTargetHelper.showTapTargetForView(
                activity!!,
                view?.findViewById<View>(R.id.floatingActionButtonAlbums)!!,
                "Add Album",
                "Tap the button to add a new album.",
                getString(R.string.add_album_tap_target)
            )
        }

        val hasProFeatures = sharedPreferencesUtil?.readString(
            context?.resources?.getString(R.string.has_pro_features_key)!!,
            ""
        )

        if (hasProFeatures == ""){
            if (sharedPreferencesUtil?.readInt(
                    resources.getString(R.string.shown_intrial_dialog),
                    0
                ) == 0
                &&
                sharedPreferencesUtil?.readInt(
                    resources.getString(R.string.in_trial_period),
                    -1
                ) == 1) {

                // Substitutes the rounded-up number of days for the ~nrDays~ placeholder in the
                // message.
                val inTrialPeriodMessage =
                    resources.getString(R.string.trial_activated_message).replace(
                        "~nrDays~",
                        getTrailDaysNrRemaining().toString()
                    )

                dialogUtils?.displayVaultProRelatedDialog(
                    DialogUtls.VaultProDialogCase.TRAIL_PERIOD,
                    inTrialPeriodMessage,
                    arrayOf(addAlbumTapTarget)
                )

                sharedPreferencesUtil?.writeInt(
                    resources.getString(R.string.shown_intrial_dialog),
                    1
                )
            } else if (sharedPreferencesUtil?.readInt(
                    resources.getString(R.string.shown_expired_trial_dialog),
                    0
                ) == 0
                &&
                sharedPreferencesUtil?.readInt(
                    resources.getString(R.string.in_trial_period),
                    -1
                ) == 0
            ) {

                Billing.querySkuDetails(
                    activity!!,
                    activity?.resources?.getString(R.string.trial_expired_message)!!,
                    dialogUtils!!
                )

                sharedPreferencesUtil?.writeInt(
                    resources.getString(R.string.shown_expired_trial_dialog),
                    1
                )
                addAlbumTapTarget()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are ignored. For a login result, the AppAuth response
        // and exception are both read from the intent, and the auth request is created before the
        // token request. A successful token exchange calls back into vmUpdateAlbum with
        // unlockingPosition.
        if (requestCode == this.LOGIN_RETURN_CODE) {
            // A cancelled login is ignored.
            if (resultCode != Activity.RESULT_CANCELED) {
                val resp = AuthorizationResponse.fromIntent(data!!)
                val ex = AuthorizationException.fromIntent(data)

                authManager = AuthManager(activity?.baseContext!!)
                authManager?.createAuthRequest()


                val tokenReceived = authManager?.doTokenRequest(resp, ex){

                    listener?.vmUpdateAlbum(unlockingPosition)
                }

                if (tokenReceived!!){
                    unlockingPosition
                }
            }
        }
    }

    /**
     * The coldStart argument sets the shared top-level flag, not a field of the new instance, so
     * it applies to whichever instance reaches onViewCreated next.
     */
    companion object {
        @JvmStatic
        fun newInstance(coldStart: Boolean = false) =
            AlbumsFragment().apply {
                COLD_START = coldStart
            }
    }
}
