/*
 * Shows the terms-of-use screen under a themed toolbar whose navigation icon finishes the
 * activity, and guards it with a passcode lock. EventBus registration in onCreate is paired with
 * unregistration in onDestroy. A LaunchPasscodeFromBackground event, or a recreation whose saved
 * flag is set, calls showPasscodeFragment, which adds a PasswordFragment in unlock mode under
 * PASSCODE_FRAGMENT_TAG or resets a visible one. The same tag drives onBackPressed and
 * onSaveInstanceState.
 */
package com.caldaza.vault.settings

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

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

class TermsOfUse : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {

    var toolbar: Toolbar? = null

    lateinit var themeUtils: ThemeUtils

    //passcode fragment
    private var passcodeTestFragment: PasscodeTestFragment? = null
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"

    init {
        // Running in init means themeUtils is set when the object is constructed, before onCreate
        // reads the lateinit field.
        themeUtils = ThemeUtils()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this@TermsOfUse)
        setContentView(R.layout.activity_terms_of_use)
        // Registered in every onCreate, so each recreated instance subscribes again after the old
        // one unregistered in onDestroy.
        EventBus.getDefault().register(this)

        toolbar = findViewById(R.id.tecToolbar)
        toolbar?.navigationIcon = themeUtils.getbackIcon(this@TermsOfUse)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
       toolbar?.setNavigationOnClickListener(object : View.OnClickListener{
           override fun onClick(p0: View?) {
               finish()
           }
       })

        // if the activity is recreated, show passcode fragment again
        if (savedInstanceState != null && (savedInstanceState.getBoolean("showPasscodeFragment", false) || App.constant == null)) {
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
        // The lock is raised only by the activity whose localClassName App.currentActivity holds.
        if (App.currentActivity == this@TermsOfUse.localClassName) {
            val appLockFragment =
                supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)

            val passcodeFragmentContainer: FrameLayout? = findViewById(R.id.passcodeFragmentContainer)
            // A clickable container swallows touches, so nothing under the lock receives them.
            passcodeFragmentContainer?.isClickable = true

            //showing passcode fragment
            if (appLockFragment != null && appLockFragment.isVisible) {
                // An already visible lock is put back into unlock mode and its text refreshed
                // instead of adding another copy.
                if (appLockFragment.isVisible) {
                    (appLockFragment as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP
                    appLockFragment.setInformativeText();
                }
            } else {
                // The !! requires passcodeFragmentContainer in the layout; bringing it to the
                // front draws the lock above the terms.
                passcodeFragmentContainer!!.bringToFront()
                supportFragmentManager.beginTransaction().add(
                    R.id.passcodeFragmentContainer,
                    PasswordFragment.newInstance(PinLockCase.UNLOCK_APP),
                    PASSCODE_FRAGMENT_TAG
                )
                    .addToBackStack(null).commitAllowingStateLoss()
                try {
                    // If the commit cannot run now, finishAffinity closes this activity and the
                    // ones below it in the task rather than showing the terms unlocked.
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
            // Back moves the task to the background while the lock is visible, so the lock cannot
            // be popped off.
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

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Only calls super; Android invokes it just for changes the manifest declares as handled,
        // and other changes recreate the activity and go through the saved flag.
        super.onConfigurationChanged(newConfig)
    }

    override fun onDestroy() {
        // The unregister matches the register in onCreate, so events stop reaching this instance
        // once it is destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
