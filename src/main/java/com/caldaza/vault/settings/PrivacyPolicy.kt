/*
 * Shows the privacy-policy text with two tappable link views under a themed toolbar whose
 * navigation icon finishes the activity. It registers with EventBus in onCreate and unregisters in
 * onDestroy. A LaunchPasscodeFromBackground event, or a recreation restoring the flag written by
 * onSaveInstanceState, goes through showPasscodeFragment. That method adds a PasswordFragment in
 * unlock mode under PASSCODE_FRAGMENT_TAG or, if one is already visible, switches it back to
 * unlock mode. onBackPressed checks the same tag to keep Back from dismissing the lock.
 */
package com.caldaza.vault.settings

import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.caldaza.vault.App
import com.caldaza.vault.PasscodeTestFragment
import com.caldaza.vault.R
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ThemeUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class PrivacyPolicy : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {

    var themeUtils = ThemeUtils()

    //passcode fragment
    private var passcodeTestFragment: PasscodeTestFragment? = null
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"

    var gpsLink: TextView? = null
    var adMobLink: TextView? = null
    var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the inflated layout uses it.
        themeUtils.setTheme(this@PrivacyPolicy)
        setContentView(R.layout.activity_privacy_policy)
        EventBus.getDefault().register(this)

        toolbar = findViewById(R.id.ppToolbar)
        toolbar?.navigationIcon = themeUtils.getbackIcon(this@PrivacyPolicy)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })


        if (savedInstanceState == null) {
            passcodeTestFragment = PasscodeTestFragment()
        }

        gpsLink = findViewById(R.id.GpsLink)
        // Without LinkMovementMethod, link spans in the text are drawn but do not respond to taps.
        gpsLink?.movementMethod = LinkMovementMethod.getInstance()
        adMobLink = findViewById(R.id.adMobLink)
        adMobLink?.movementMethod = LinkMovementMethod.getInstance()

        // if the activity is recreated, show passcode fragment again
        if ((savedInstanceState != null) && (savedInstanceState.getBoolean("showPasscodeFragment", false) || App.constant == null)) {
            // Re-raises the lock after recreation when it was up, or when the key was dropped in
            // the background (the state is saved before the lock is raised there).
            showPasscodeFragment()
        }
    }

    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground) {
        showPasscodeFragment()
    }

    private fun showPasscodeFragment() {
        // Only the activity recorded in App.currentActivity raises the lock; any other instance
        // ignores the call.
        if (App.currentActivity == this@PrivacyPolicy.localClassName) {
            val appLockFragment =
                supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

            val passcodeFragmentContainer: FrameLayout? = findViewById(R.id.passcodeFragmentContainer)
            // A clickable container consumes touches, so taps on the lock do not fall through to
            // the links beneath it.
            passcodeFragmentContainer?.isClickable = true

            //showing passcode fragment
            if (appLockFragment != null && appLockFragment.isVisible) {
                // A visible lock is reused and reset to unlock mode rather than stacking a second
                // fragment.
                if (appLockFragment.isVisible) {
                    (appLockFragment as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP
                    appLockFragment.setInformativeText();
                }
            } else {
                // The layout must contain passcodeFragmentContainer, since the !! throws
                // otherwise; bringToFront draws it above the policy text.
                passcodeFragmentContainer!!.bringToFront()
                // commitAllowingStateLoss lets the transaction go through even after the state was
                // saved, as when the event arrives in the background.
                supportFragmentManager.beginTransaction().add(
                    R.id.passcodeFragmentContainer,
                    PasswordFragment.newInstance(PinLockCase.UNLOCK_APP),
                    PASSCODE_FRAGMENT_TAG
                ).addToBackStack(null).commitAllowingStateLoss()
                // If running the transaction at once throws IllegalStateException, finishAffinity
                // closes this activity and those below it in the task instead of leaving the
                // screen open without the lock.
                try {
                    supportFragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    finishAffinity()
                }
            }
        }
    }

    //-- Activity Override Functions-- //
    override fun onBackPressed() {
        val appLockFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        if (appLockFragment != null && appLockFragment.isVisible) {
            // While the lock is visible, Back moves the whole task to the background rather than
            // popping the lock.
            moveTaskToBack(true)
        } else super.onBackPressed()
    }

    override fun onFragmentInteraction(uri: Uri) {
        //nothing
    }

    // save passcode fragment state on orientation changes
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // True only while the lock is up, so a rotation without it does not raise it.
        savedInstanceState.putBoolean("showPasscodeFragment", supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG) != null)
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onDestroy() {
        // Unregistering here matches the register in onCreate, so the bus drops its reference
        // before the activity goes away.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

}
