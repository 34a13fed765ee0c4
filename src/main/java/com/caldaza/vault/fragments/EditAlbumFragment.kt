/*
 * Lets the user rename an album, pick a new thumbnail and set or clear its password, then hands
 * the edited AlbumEntity back to the host activity. onCreateView reads the album and the list of
 * existing album names from the arguments, then builds the form in initUi. A text watcher allows
 * saving only while the name is unique. The lock and unlock buttons only stage a change in
 * newPassword and unlockedAlbum, which is written to the album when save is pressed. Thumbnail
 * changes arrive through the two lambda fields handed to the host's launchPickerActivity, and
 * loadAlbumThumbnail decrypts stored thumbnails for Glide as it reads them.
 */
package com.caldaza.vault.fragments

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.caldaza.vault.R
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.glide.GlideApp
import com.caldaza.vault.utils.Billing
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.TapTargetHelper
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout

import java.io.File
import java.io.FileInputStream

import javax.crypto.CipherInputStream

import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class EditAlbumFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnEditAlbumFragmentInteractionListener? = null
    private var albumNameView: TextInputLayout? = null
    private var thumbnail: ImageView? = null
    private var lockAlbumButton: Button? = null
    private var unlockAlbumButton: Button? = null
    private var unlockAlbumText: TextView? = null
    private var lockAlbumFragmentContainer: FrameLayout? = null
    /**
     * Container passed to onCreateView; it is assigned only after initUi returns, so the first
     * initUi call sees null here.
     */
    private var mContainer: ViewGroup? = null
    private var albumOldName: String? = null
    /**
     * Starts true and becomes false in onDetach; callers read it through getVisibility.
     */
    var mVisibitity: Boolean? = true
    /**
     * Cleared by the name watcher when the typed name clashes with another album; while false,
     * save skips writing the album but still closes the form.
     */
    private var canSave: Boolean = true
    private var albumNames: ArrayList<String>? = null
    /**
     * Password chosen in LockAlbumFragment; an empty string means no new password is staged.
     */
    var newPassword: String = ""

    private var album: AlbumEntity? = null
    /**
     * Set by the unlock button and cleared when a new password is chosen; on save it takes
     * precedence over newPassword.
     */
    var unlockedAlbum: Boolean = false
    var fadeInAnim: Animation? = null
    var fadeOutAnimB: Animation? = null
    var fadeOutAnimT: Animation? = null
    var encUtil: Encryption? = null
    var dialogUtls: DialogUtls? = null
    var sharedPreferencesUtil: SharedPreferencesUtil? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    /**
     * This method initialized the fragment's UI  as well an d buttons listeners.
     *
     * @return The Fragment's view.
     */
    fun initUi(): View {
        // On a later initUi call, the container's last child is removed before the new form is
        // inflated, so two forms are not stacked.
        if (mContainer != null)
            mContainer!!.removeViewAt(mContainer!!.childCount - 1)

        // Inflated without attaching; onCreateView returns this view for the fragment manager to
        // attach.
        val view = layoutInflater.inflate(R.layout.fragment_edit_album, mContainer, false)
        val saveButton = view.findViewById<Button>(R.id.saveButton)
        val cancleButton = view.findViewById<Button>(R.id.cancleButton)
        thumbnail = view.findViewById(R.id.albumThumbnail)
        lockAlbumButton = view.findViewById(R.id.lockAlbumButton)
        unlockAlbumButton = view.findViewById(R.id.unlockAlbumButton)
        unlockAlbumText = view.findViewById(R.id.unlockAlbumText)
        lockAlbumFragmentContainer = view.findViewById(R.id.lockAlbumFragmentContainer)

        dialogUtls = DialogUtls(context!!)

        fadeInAnim = AnimationUtils.loadAnimation(activity?.baseContext!!, R.anim.fade_in)
        fadeOutAnimB = AnimationUtils.loadAnimation(activity?.baseContext!!, R.anim.fade_out)
        // The button and the text each get their own fade-out instance, and only the button's has
        // a listener, so the switch back to the lock button runs once.
        fadeOutAnimT = AnimationUtils.loadAnimation(activity?.baseContext!!, R.anim.fade_out)

        fadeOutAnimB?.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            // When the unlock button has faded out, the form switches to the lock button and fades
            // it in.
            override fun onAnimationEnd(animation: Animation?) {
                showLockButton()
                lockAlbumButton?.startAnimation(fadeInAnim)
            }
            override fun onAnimationStart(animation: Animation?) {}
        })

        saveButton.setOnClickListener {
            if (canSave) {
                // If unlock is pending, the password is cleared. Otherwise a staged non-empty
                // password is applied. With neither, the album's password fields stay as loaded.
                when {
                    unlockedAlbum -> {
                        album?.mPassword = ""
                        album?.mPasswordProtected = false
                    }
                    newPassword != "" -> {
                        album?.mPassword = newPassword
                        album?.mPasswordProtected = true
                    }
                }

                // The rename is applied first, then the host receives the album together with the
                // name captured in onCreateView, which identifies the album as it was before the
                // edit.
                updateAlbumEntity(album!!, view)
                listener?.mvUpdateAlbum(album!!, albumOldName!!)
            }

            // The slide-out animation runs only when the container holds more than one child; the
            // back stack is popped either way.
            if (mContainer!!.childCount > 1)
                removeViewFromContainer(view)

            fragmentManager?.popBackStack()
        }

        cancleButton.setOnClickListener {
            if (mContainer!!.childCount > 1)
                removeViewFromContainer(view)

            fragmentManager?.popBackStack()
        }

        thumbnail?.setOnClickListener {
            // Both thumbnail lambdas go to the host, so it can apply whichever choice the user
            // makes.
            listener?.launchPickerActivity(album!!, setLastPhotoAsThumbnail, setLockPhotoAsThumbnail)
        }

        lockAlbumButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val hasProFeatures = sharedPreferencesUtil?.readString(
                    activity?.resources?.getString(R.string.has_pro_features_key)!!,
                    "NO"
                )
                val trialPeriodStatus = sharedPreferencesUtil?.readInt(
                    resources.getString(R.string.in_trial_period), -1
                )

                // Locking is allowed only if the stored flag equals "YES" or the trial value
                // equals 1. For example, with the defaults "NO" and -1, the purchase dialog is
                // shown instead.
                if (hasProFeatures != "YES" && (trialPeriodStatus == null || trialPeriodStatus != 1)) {
                    showComingSoonDialog()
                    return
                }

                val bundle = Bundle()
                bundle.putSerializable("album", album)

                val fragment = LockAlbumFragment()
                fragment.arguments = bundle
                // The callback only stages the password and cancels a pending unlock; the album
                // itself changes on save.
                fragment.setLockListenr(object : LockAlbumFragment.LockFragmentInterface {
                    override fun updateAlbumPassword(password: String) {
                        newPassword = password
                        unlockedAlbum = false

                        showUnlockButton()
                    }
                })

                // The lock form is added inside this form's own container and pushed on the back
                // stack, so LockAlbumFragment's popBackStack removes it with the slide-down
                // animation.
                fragmentManager
                    ?.beginTransaction()
                    ?.setCustomAnimations(
                        R.anim.fragment_slide_up_anim,
                        0,
                        0,
                        R.anim.fragment_slide_down_anim
                    )
                    ?.add(R.id.lockAlbumFragmentContainer, fragment, "LockAlbumFragment")
                    ?.addToBackStack("LockAlbumFragment")
                    ?.commit()
            }
        })


        unlockAlbumButton?.setOnClickListener {
            unlockedAlbum = true
            unlockAlbumButton?.startAnimation(fadeOutAnimB)
            unlockAlbumText?.startAnimation(fadeOutAnimT)
        }

        albumNameView = view.findViewById(R.id.albumName)
        albumNameView?.editText?.addTextChangedListener(object  : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A name clashes only if it is in albumNames and differs from this album's own
                // last path segment. For example, while editing "Trips", retyping "Trips" passes,
                // but typing "Work" when "Work" is listed shows the error.
                val albumExists = albumNames?.contains(albumNameView?.editText?.text?.toString())
                if ((albumExists!!) &&
                    (album?.mAlbumPath?.split("/")?.last() != albumNameView?.editText?.text?.toString())) {
                    albumNameView?.error = "Album name already exists"
                    canSave = false
                    return
                }

                canSave = true
                albumNameView?.error = null
            }
        })

        // The form is filled with the current name and thumbnail, then the lock or unlock button
        // is shown according to mPasswordProtected.
        updateFormUi(album!!, view)

        when (album?.mPasswordProtected!!) {
            true -> showUnlockButton()
            false -> showLockButton()
        }

        TapTargetHelper.showTapTargetForView(
            activity!!,
            thumbnail!!,
            "Change Thumbnail",
            "Tap the thumbnail image to set a new thumbnail.",
            getString(R.string.change_album_thumbnail_tap_target)
        )

        return view
    }

    fun showComingSoonDialog() {
        val context = activity!!
        val clickDesc = activity?.resources?.getString(R.string.all_purchase_click_desc)
        val genDesc = activity?.resources?.getString(R.string.purchase_general_desc)
        val description = clickDesc + genDesc

        // The description is built from two joined string resources and passed to Billing along
        // with the dialog helper created in initUi.
        Billing.querySkuDetails(context, description, dialogUtls!!)
    }

    /**
     * The lock state and the unlock state are exclusive: each shows only its own controls.
     */
    fun showLockButton() {
        lockAlbumButton?.visibility = View.VISIBLE
        unlockAlbumButton?.visibility = View.GONE
        unlockAlbumText?.visibility = View.GONE
    }

    fun showUnlockButton() {
        lockAlbumButton?.visibility = View.GONE
        unlockAlbumButton?.visibility = View.VISIBLE
        unlockAlbumText?.visibility = View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The arguments must carry "album", or the cast throws. The album, name list and helpers
        // are set before initUi, because the form, its listeners and loadAlbumThumbnail all read
        // them.
        album = (arguments?.getSerializable("album") as AlbumEntity)

        albumNames = arguments?.getStringArrayList("albumNames")
        albumOldName = album?.mAlbumPath?.split("/")?.last()

        encUtil = Encryption(activity?.baseContext!!)
        sharedPreferencesUtil = SharedPreferencesUtil(activity?.baseContext!!)

        val view = initUi()
        mContainer = container

        return view
    }

    override fun onResume() {
        // The activity is held in portrait while this form is resumed and set back to full sensor
        // in onPause.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onResume()
    }

    override fun onPause() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onPause()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener interface, or attaching fails.
        if (context is OnEditAlbumFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The host restores its bottom image view, and the fragment reports itself as not visible
        // from then on.
        listener?.showBottomImageView()
        mVisibitity = false
        listener = null
    }

    interface OnEditAlbumFragmentInteractionListener {
        fun mvUpdateAlbum(album: AlbumEntity, oldAlbumName: String)
        fun getIVOfLastPhoto(albumId: Long): PhotoEntity?
        fun launchPickerActivity(album: AlbumEntity, lastPhoto: () -> Unit, lockPhoto : () -> Unit)
        fun onFragmentInteraction(uri: Uri)
        fun showBottomImageView()
    }

    /**
     * Called when the user saves their changes to the album.
     *
     * @param album The album that is being edited.
     * @param view The view of the fragment.
     */
    fun updateAlbumEntity(album: AlbumEntity, view: View) {
        // Only a non-empty name renames the album. For example, the path "/x/albums/Trips" with
        // the text "Beach" becomes "/x/albums/" + "Beach".
        if (albumNameView?.editText?.text.toString() != "") {
            // Only the last path segment (the album name) is replaced
            val oldAlbumName = album.mAlbumPath?.split("/")?.last()
            album.mAlbumPath = album.mAlbumPath?.removeSuffix(oldAlbumName!!) +
                albumNameView?.editText?.text.toString()
        }
    }

    /**
     * Updates the fragment's form UI.
     *
     * @param album The album whose values will be used in the form.
     * @param view The Fragment's view.
     */
    fun updateFormUi(album: AlbumEntity, view: View) {
        albumNameView?.editText?.setText(album.mAlbumPath?.split("/")?.last(), TextView.BufferType.EDITABLE)
        // The path comes from the fragment's album field while the IV comes from the argument;
        // initUi passes that same object.
        loadAlbumThumbnail(this.album?.mAlbumThumbnailPath!!, album.mThumbnailV)
    }

    /**
     * Replaces the album and reloads its thumbnail.
     *
     * @param album The updated album.
     */
    fun onFragmentReenter(album: AlbumEntity) {
        // Replaces the held album, for example after the picker changes it, and reloads the
        // thumbnail from the new values.
        this.album = album
        loadAlbumThumbnail(album.mAlbumThumbnailPath!!, this.album?.mThumbnailV!!)
    }

    // Uses the thumbnail of the album's last photo as the album thumbnail.
    var setLastPhotoAsThumbnail: () -> Unit = {
        val photo = listener?.getIVOfLastPhoto(album?.id!!)
        if (photo != null) {
            // For example, the album path "/x/Trips" with photo "img1" and ext "jpg" gives
            // "/x/Trips/img1.jpg.thumb", paired with that photo's thumbnail IV.
            this.album?.mAlbumThumbnailPath = album?.mAlbumPath + "/" + photo.photoName + "." + photo.ext + ".thumb"
            this.album?.mThumbnailV = photo.thumbIV
            loadAlbumThumbnail(album?.mAlbumThumbnailPath!!, this.album?.mThumbnailV)
        }
    }

    // Uses the lock drawable as the album thumbnail.
    var setLockPhotoAsThumbnail: () -> Unit = {
        this.album?.mAlbumThumbnailPath = "android.resource://com.caldaza.vault/drawable/ic_lock_black_30dp"
        loadAlbumThumbnail(album?.mAlbumThumbnailPath!!, album?.mThumbnailV)
    }

    /**
     * An empty path loads nothing. An android.resource path is loaded as a Uri, read from the
     * album field rather than from path. Any other path is read through a CipherInputStream using
     * the cipher built from iv, so iv must be non-null. The image is sized 110x110 with a
     * placeholder and no transform.
     */
    fun loadAlbumThumbnail(path: String, iv: ByteArray?) {
        if (path != "") {
            val requests = GlideApp.with(this)
            val stream = if (path.contains("android.resource")) {
                Uri.parse(album?.mAlbumThumbnailPath)
            } else {
                val file = File(path)
                CipherInputStream(FileInputStream(file), encUtil?.getDecCypher(iv!!))
            }

            requests
                .load(stream)
                .override(110, 110)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.ic_lock_thumbnail)
                        .dontTransform()
                )
                .into(thumbnail!!)
        }
    }

    /**
     * The album is set in onCreateView, so this must not be called earlier.
     */
    fun getAlbum(): AlbumEntity {
        return album!!
    }

    fun getVisibility(): Boolean {
        return mVisibitity!!
    }

    /**
     * Slides the form down, and only when the animation ends removes it from the container and
     * restores the host's bottom image view.
     */
    fun removeViewFromContainer(view: View) {
        val slideDownAnimation = AnimationUtils.loadAnimation(activity, R.anim.fragment_slide_down_anim)
        slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                mContainer?.removeView(view)
                listener?.showBottomImageView()
            }

            override fun onAnimationStart(animation: Animation?) {}
        })

        view.startAnimation(slideDownAnimation)
    }

    /**
     * Only the two string arguments are set here, while onCreateView requires an "album" argument,
     * so callers must add it before the fragment is shown.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            EditAlbumFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

}
