/*
 * Asks for a password twice and, when both entries match, passes it to the callback registered
 * through setLockListenr, then pops itself off the back stack. The album from the arguments is
 * used only to pre-fill the first field with its current password. The host activity must
 * implement OnFragmentInteractionListener even though the password goes through lockListener. The
 * screen is held in portrait while this form is resumed.
 */
package com.caldaza.vault.fragments

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.caldaza.vault.R
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.utils.ThemeUtils
import com.google.android.material.textfield.TextInputLayout

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [LockAlbumFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class LockAlbumFragment : Fragment() {
    private var lockAlbumButton: Button? = null
    private var passwordText: TextInputLayout? = null
    private var confirmPasswordText: TextInputLayout? = null
    private var listener: OnFragmentInteractionListener? = null
    private var album: AlbumEntity? = null
    private var themeUtils: ThemeUtils? = null
    var lockListener: LockFragmentInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_lock_album, container, false)
        // The arguments must carry "album"; EditAlbumFragment puts it there before adding this
        // fragment.
        album = this.arguments?.getSerializable("album") as AlbumEntity
        initElements(view)
        return view
    }

    fun setLockListenr(listener: LockFragmentInterface) {
        lockListener = listener
    }

    fun initElements(view: View) {
        lockAlbumButton = view.findViewById(R.id.lockAlbumButton)
        passwordText = view.findViewById(R.id.passwordText)
        confirmPasswordText = view.findViewById(R.id.confirmPasswordText)
        themeUtils = ThemeUtils()
        // Only the first field is pre-filled, so the user must retype the confirmation even when
        // keeping the current password.
        if (album?.mPassword != null) {
            passwordText?.editText?.setText(
                album?.mPassword, TextView.BufferType.EDITABLE
            )
        }
        lockAlbumButton?.setOnClickListener {
            lockItButtonPressed()
        }
    }

    fun lockItButtonPressed() {
        // Errors from an earlier attempt are cleared before the fields are checked again.
        passwordText?.error = null
        confirmPasswordText?.error = null

        val password = passwordText?.editText?.text.toString()
        val confirmPassword = confirmPasswordText?.editText?.text?.toString()

        // On a mismatch, both fields show the error and the form stays open. Two empty fields
        // count as a match and pass an empty password on.
        if (password != confirmPassword) {
            confirmPasswordText?.error = "Passwords do not match"
            passwordText?.error = "Passwords do not match"
            return
        }

        if (lockListener != null) {
            lockListener?.updateAlbumPassword(passwordText?.editText?.text?.toString()!!)
        }

        // The form closes whether or not a callback was registered.
        fragmentManager?.popBackStack()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement this interface, or attaching throws.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnFragmentInteractionListener"
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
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

    interface LockFragmentInterface {
        fun updateAlbumPassword(password: String)
    }

    interface OnFragmentInteractionListener {
        fun updateAlbumPassword(password: String)
    }
}
