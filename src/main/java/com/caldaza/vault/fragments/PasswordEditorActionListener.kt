/*
 * Handles the done action on the password keyboard: it shows a decrypting state, checks the typed
 * password on a background coroutine, then returns to the main thread to act on the result. A
 * correct password hides the keyboard and, depending on fragment.USE_CASE, either posts
 * LaunchAlbumsFragment on a cold launch or calls unlockVault, or switches a reset into the
 * create-pin flow. A wrong password sets an error and, only when unlocking, calls
 * handleAuthenticationFail.
 */
package com.caldaza.vault.fragments

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.caldaza.vault.eventClasses.LaunchAlbumsFragment
import com.caldaza.vault.utils.PinLockCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

/**
 * Defines the action to execute when user hits the done action on the IME.
 * Depending on the app unlock logic, appropriate action is taken
 * **/
class PasswordEditorActionListener(private val fragment: PasswordFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?) : Boolean {

        return if (actionId == EditorInfo.IME_ACTION_DONE) {

            fragment.displayDecrypting("Decrypting...")

            // Validation runs on Dispatchers.Default so the main thread stays free while the
            // decrypting state is shown.
            CoroutineScope(Dispatchers.Default).launch {

                val masterPsw = fragment.password?.editText?.text?.toString()!!

                val passVal = fragment.validateMasterPassword(masterPsw)

                // In the reset case the typed password is stored on the fragment before the result
                // is checked.
                if (fragment.USE_CASE == PinLockCase.RESET_PIN) {
                    fragment.masterPsw = fragment.password?.editText?.text?.toString()!!
                }

                // Views may only be touched on the main thread, so the outcome is applied in a
                // Main coroutine.
                CoroutineScope(Dispatchers.Main).launch {
                    // The user may have left the screen meanwhile: its views and activity are gone.
                    if (fragment.view == null) return@launch

                    fragment.cancelDisplayDecrypting()

                    if (passVal) {


                        val inputManager = fragment.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputManager.hideSoftInputFromWindow(fragment.activity?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                        when(fragment.USE_CASE) {
                            PinLockCase.UNLOCK_APP -> {
                                if (fragment.COLD_LAUNCH) {

                                    EventBus.getDefault().post(LaunchAlbumsFragment())

                                } else {
                                    fragment.unlockVault()
                                }

                                fragment.clearLockoutDetails()
                            }
                            PinLockCase.RESET_PIN -> {
                                // USE_CASE is set to CREATE_PIN before buildLayout and
                                // wireUpEventHandlers run, so both see the new case.
                                fragment.USE_CASE = PinLockCase.CREATE_PIN
                                fragment.password?.editText?.clearFocus()
                                fragment.password?.editText?.text?.clear()

                                fragment.buildLayout(fragment.view!!)

                                fragment.wireUpEventHandlers()
                            }

                            else -> {}
                        }

                    } else {
                        fragment.password?.error = "Incorrect password"

                        if (fragment.USE_CASE == PinLockCase.UNLOCK_APP) {
                            fragment.handleAuthenticationFail()
                        }

                    }

                }
            }

            // Returns true as soon as the work is launched, before the result is known; other
            // actions return false.
            true
        } else false
    }

}
