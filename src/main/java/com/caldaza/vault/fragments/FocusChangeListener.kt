/*
 * Handles a PasswordFragment field gaining focus. On the first touch it hides the keyboard, clears
 * focus and shows the master password info dialog. The dialog's callback then clears firstTouch,
 * refocuses the confirm field and forces the keyboard open. On every focus gain, a requirements
 * container taller than 10 pixels is collapsed.
 */
package com.caldaza.vault.fragments

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

internal class FocusChangeListener(private val fragment: PasswordFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            // On first focus, show the master password info dialog before the keyboard comes up
            if (fragment.firstTouch) {
                fragment.activity?.window
                    ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                fragment.confirmPassword?.clearFocus()
                fragment.dialogUtls?.displayMasterPassowrdInfoDialog {
                    // firstTouch becomes false only inside this callback, so the dialog is shown
                    // again on each focus until the callback runs.
                    fragment.firstTouch = false
                    fragment.confirmPassword?.requestFocus()
                    val inputMethodManager =
                        fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.toggleSoftInput(
                        InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY
                    )
                }
            }
            val height = fragment.passwordRequirementsContainer!!.height
            // This check also runs on the first touch, right after the dialog is requested.
            if (height > 10) {
                fragment.confirmPassword?.clearFocus()
                fragment.animateRequirementsContainer(true)
            }
        }
    }

}
