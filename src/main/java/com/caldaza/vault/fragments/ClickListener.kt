/*
 * Checks the password and confirmation fields of a PasswordFragment on click and, once they match
 * and meet the length rule, does the password work on a background coroutine. The fragment's
 * resettingPassword and restoringPassword flags pick the work. A main-thread coroutine then either
 * posts LaunchAlbumsFragment or unlocks the vault. Finally it hides the progress display shown
 * before the work began.
 */
package com.caldaza.vault.fragments

import android.view.View
import com.caldaza.vault.eventClasses.LaunchAlbumsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

internal class ClickListener(private val fragment: PasswordFragment): View.OnClickListener {
    override fun onClick(view: View) {
        val confirmText = fragment.confirmPassword?.editText?.text
        // A null field turns into the text "null" through toString(), which is not empty, so this
        // branch only catches a field that exists but is blank.
        if (confirmText.toString().isEmpty()) {
            fragment.confirmPassword?.error = "You must confirm your password"
        } else {
            val confirmText = fragment.confirmPassword?.editText?.text?.toString()
            val passwordText = fragment.password?.editText?.text?.toString()
            // Compares nullable strings, so two missing fields count as equal and go on to the
            // length check.
            if (confirmText != passwordText) {
                fragment.confirmPassword?.error = "The password you reentered does not match your password"
            } else {
                // Length is checked only after the two fields match, so the error lands on the
                // password field: 11 characters fails, 12 passes.
                if (fragment.password!!.editText!!.text!!.length < 12) {
                    fragment.password?.error = "The password has to be at least 12 characters long"
                } else {
                    fragment.displayDecrypting("Creating password...")
                    CoroutineScope(Dispatchers.Default).launch {
                        if (fragment.resettingPassword) {
                            val inputtedPassword = fragment.confirmPassword?.editText?.text?.toString()!!
                            fragment.resetMasterPassword(inputtedPassword)
                        } else if (fragment.restoringPassword) {
                            // Restoring writes no new password and only clears the lockout
                            // details.
                            fragment.clearLockoutDetails()
                        } else {
                            val inputtedPassword = fragment.confirmPassword?.editText?.text?.toString()!!
                            fragment.createMasterPassword(inputtedPassword)
                        }
                        // Navigation and view changes must run on the main thread, so a second
                        // coroutine switches back once the password work has returned.
                        CoroutineScope(Dispatchers.Main).launch {
                            if (fragment.COLD_LAUNCH) {
                                EventBus.getDefault().post(LaunchAlbumsFragment())
                            } else {
                                fragment.unlockVault()
                            }
                            fragment.cancelDisplayDecrypting()
                        }
                    }
                }
            }
        }
    }
}
