package com.caldaza.vault.fragments

import android.os.Handler
import android.view.View

/**
 * Adds a short delay before attempting to unlock biometrically after this fragment's view changes it's layout params.
 * The listener removes itself after the first layout change.
 * **/
class BuildLayoutChangeListener(val fragment: PasswordFragment) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Detached before posting, so later layout passes don't queue more biometric unlock
        // attempts.
        fragment.view?.removeOnLayoutChangeListener(this)
        Handler().postDelayed({
            fragment.unlockVaultBiometrically()
        }, 200)
    }


}
