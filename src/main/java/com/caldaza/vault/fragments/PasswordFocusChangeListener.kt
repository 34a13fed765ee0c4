package com.caldaza.vault.fragments

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Defines the action that should take place when the password edit text gets the focus.
 * At this point, if this is the first time, a dialog is shown to inform the user about the password.
 * **/
class PasswordFocusChangeListener(private val fragment: PasswordFragment): View.OnFocusChangeListener {

  override fun onFocusChange(v: View?, hasFocus: Boolean) {

    if (hasFocus) {

      // On first focus, the keyboard is hidden and focus dropped so the info dialog appears first.
      if (fragment.firstTouch) {
        fragment.activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        fragment.password?.clearFocus()

        fragment.dialogUtls?.displayMasterPassowrdInfoDialog {

          //After the info dialog is dismissed, immediately focus on the password edit text and reveal the keyboard
          fragment.firstTouch = false
          // firstTouch is already false here, so this renewed focus skips the dialog branch.
          fragment.password?.requestFocus()
          val inputManager = fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        }
      }

      // Reveal the password requirements if they haven't already been revealed
      if (fragment.passwordRequirementsContainer?.height ==0) { //TODO change to a more descriptive and reliable name i.e fragment.passwordRequirementsRevealed. Trying to remember what height 0 represents in this context isn't ideal
        // A container height of zero is treated as requirements not yet revealed.
        fragment.animateRequirementsContainer(false)
      }
    }

  }

}
