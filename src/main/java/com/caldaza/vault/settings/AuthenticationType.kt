/*
 * Settings screen for fingerprint unlock and resetting the pin. A YES/NO preference under KEY
 * drives the switch. On open, the preference is forced to NO if no fingerprint is enrolled, then
 * copied onto the switch. Switch changes either send the user to system enrollment, which finishes
 * in onActivityResult, or write the preference. A LaunchPasscodeFromBackground event shows a
 * PasswordFragment in UNLOCK_APP mode inside a shared container. Back presses and saved state
 * treat that unlock fragment specially.
 */
package com.caldaza.vault.settings

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.caldaza.vault.App
import com.caldaza.vault.PasscodeTestFragment
import com.caldaza.vault.R
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.FingerprintUnlockUtil
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AuthenticationType : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {

    val themeUtils = ThemeUtils()
    /**
     * Matched in onActivityResult to spot the return from enrollment settings, while 111 is routed
     * to the passcode fragment there.
     */
    val FP_REQUESTCODE:Int = 0

    var toolbar: Toolbar? = null
    var authSwitch : Switch? = null
    var prefUtil: SharedPreferencesUtil? = null
    var fingerptintUtil : FingerprintUnlockUtil? = null
    /**
     * Preference key holding "YES" or "NO", and every read here treats a missing value as "NO".
     */
    val KEY = "fingerprint_key"
    var permissionUtil : PermisionsUtil? = null
    var resetPasscodeCard: CardView? = null

    private var dialogUtls : DialogUtls? = null

    private var passcodeFragment: PasscodeTestFragment? = null
    /**
     * Both the reset-pin and unlock fragments are added under this tag, so a lookup returns
     * whichever is present and USE_CASE tells them apart.
     */
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the layout is inflated with it.
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_authentication_type)

        initComponsents(savedInstanceState)
        attachListeners()
        // Runs after attachListeners, so if it flips the switch the listener also calls
        // onAuthSwitchStateChanged.
        setAuthSwitchState()

        // Registered once setup is done and unregistered in onDestroy.
        EventBus.getDefault().register(this)

        // The lock comes back after a recreation when it was up at the save, or when the key was
        // dropped in the background (the state is saved before the lock is raised there).
        if (savedInstanceState != null) {
            val showPasscodeFragment = savedInstanceState.getBoolean("showPasscodeFragment", false) || App.constant == null
            if (showPasscodeFragment) {
                showPasscodeFragment()
            }
        }
    }

    fun initComponsents(savedInstanceState: Bundle?) {

        toolbar = findViewById(R.id.authenticationToolbar)
        authSwitch = findViewById(R.id.fingerptinSwitch)
        resetPasscodeCard = findViewById(R.id.resetPinCard)

        prefUtil = SharedPreferencesUtil(this)
        permissionUtil = PermisionsUtil(this)
        // Built after permissionUtil because it needs it, and the !! would fail if this order
        // changed.
        fingerptintUtil = FingerprintUnlockUtil(permissionUtil!!, this)

//        Create the fragment only if the state is not being restored
        if (savedInstanceState == null) {
            passcodeFragment = PasscodeTestFragment()
        }

        toolbar?.setNavigationIcon(themeUtils.getbackIcon(this))
        setSupportActionBar(toolbar)
        dialogUtls = DialogUtls(this)
    }

    fun attachListeners() {

        // Fires on user taps and on every programmatic isChecked change made in setAuthSwitchState
        // and onActivityResult.
        authSwitch?.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

                onAuthSwitchStateChanged(isChecked)
            }

        })


        resetPasscodeCard?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                onChangePinCardClicked()

            }
        })

        toolbar?.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })


    }

    /**
     * If a fingerprint was removed from the device, the next open turns the switch off. When a
     * fingerprint is enrolled, the stored value is kept.
     */
    fun syncSwitchToSystemFP(){

        val fingerprintEnrolled = fingerptintUtil?.hasFingerprintEnrolled()
        if (fingerprintEnrolled!! == false){

            prefUtil?.writeString(KEY, "NO")
        }
    }

    fun setAuthSwitchState() {

        syncSwitchToSystemFP()
        val keyValue = prefUtil?.readString(KEY, "NO")
        var stateCompare =  keyValue == "YES"       //YES/NO string from sharedPref is converted to Boolean for comparison

        // Assigning a different value fires the change listener, so a stored YES re-enters
        // onAuthSwitchStateChanged with true and rewrites YES without the dialog.
        if (stateCompare != authSwitch?.isChecked) {

            authSwitch?.isChecked = keyValue == "YES"
        }
    }


    /**
     * Turning on with enrollment still needed opens system settings and leaves the preference
     * unchanged. Turning on while enrolled with NO stored shows the dialog and writes YES. Turning
     * off always reaches the else branch and writes NO.
     */
    fun onAuthSwitchStateChanged(isChecked: Boolean) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){              // Request fingerprint permission on devices below Android 8.0
            permissionUtil?.getFingerPrintPermission()
        }

        // A true result means enrollment is still required, as the comment in onActivityResult
        // reads it, and it matters only together with isChecked.
        if (fingerptintUtil?.checkFingerPrintEnrollment()!!

            && isChecked){

                val enrollIntent : Intent?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {   //On Android 9 and above, start biometric enroll Intent with specified Action
                    enrollIntent = Intent("android.settings.FINGERPRINT_ENROLL")

                } else {                                                    //Else, use a less specific Intent to ask for enrollment
                    enrollIntent = Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS)
                }

                // The result comes back to onActivityResult under FP_REQUESTCODE.
                startActivityForResult(enrollIntent, FP_REQUESTCODE)

        } else {

            // The dialog appears only on a NO to YES change, so rewriting an existing YES stays
            // silent.
            if( isChecked && prefUtil?.readString(KEY, "NO") == "NO"){

                dialogUtls?.displayAlertDialog("Fingerprint Authentication", "Fingerprint authentication activated. You can get inside Vault by scanning your fingerprint next time. ")
            }

                prefUtil?.writeString(KEY, if(isChecked) "YES" else "NO")
        }

    }

    /**
     * Adds a RESET_PIN PasswordFragment in the shared container. Unlike the unlock fragment, it is
     * not put on the back stack.
     */
    fun onChangePinCardClicked(){

        val resetPinFragment = PasswordFragment.newInstance(PinLockCase.RESET_PIN)
        resetPinFragment.resettingPassword = true
        val passcodeFragmentContainer = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
        // Moves the container above its siblings so the fragment is drawn over the settings cards.
        passcodeFragmentContainer.bringToFront()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.passcodeFragmentContainer, resetPinFragment, PASSCODE_FRAGMENT_TAG).commit()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == FP_REQUESTCODE) {
            // A false result here means enrollment is now satisfied. Without a lock attached, the
            // next one sets resettingBioKey itself while no biometric key is stored.
            if (!fingerptintUtil?.checkFingerPrintEnrollment()!!) {
                // Written directly, so this path skips the activation dialog shown in
                // onAuthSwitchStateChanged.
                prefUtil?.writeString(KEY, "YES")

                val fragment =  supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
                (fragment as  PasswordFragment?)?.resettingBioKey = true //Marks the fingerprint key for reset
            } else {
                // Unchecking fires the listener, whose else branch then writes NO.
                authSwitch?.isChecked = false
            }

        } else if (requestCode == 111) {          //request code for passcode fragment

            (applicationContext as App).currActivity = localClassName
            // Forwards the result to whichever fragment holds the shared tag, after recording this
            // activity as current in App.
            val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            passcodeFragment?.onActivityResult(requestCode, resultCode, data)
        }

    }


    override fun onFragmentInteraction(uri: Uri) {

    }

    /**
     * Called by the default EventBus, which this activity joins in onCreate.
     */
    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground) {
        showPasscodeFragment()
    }

    /**
     * Does nothing unless App.currentActivity names this activity. If no tagged fragment exists or
     * it is hidden, a new UNLOCK_APP fragment is stacked. If one is visible, even the reset one,
     * it is switched to UNLOCK_APP and its text refreshed instead of adding another.
     */
    private fun showPasscodeFragment() {
        if (App.currentActivity == localClassName) {
            val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            val passcodeFragmentContainer = findViewById<FrameLayout>(R.id.passcodeFragmentContainer)
            passcodeFragmentContainer?.isClickable = true
            if (passcodeFragment == null || !passcodeFragment.isVisible) {
                passcodeFragmentContainer!!.bringToFront()

                val transaction = supportFragmentManager.beginTransaction()
                val pinLockFragment = PasswordFragment.newInstance(PinLockCase.UNLOCK_APP)
                // commitAllowingStateLoss lets this run after onSaveInstanceState, which the
                // comment in onCreate says happens in the background.
                transaction.add(R.id.passcodeFragmentContainer, pinLockFragment, PASSCODE_FRAGMENT_TAG).addToBackStack(null).commitAllowingStateLoss()
                try {
                    // Runs the add right away so the fragment exists on return. If the manager
                    // throws IllegalStateException, the whole task is finished instead.
                    supportFragmentManager.executePendingTransactions()
                } catch (ignored: IllegalStateException) {
                    finishAffinity()
                }

            } else if (passcodeFragment.isVisible) {
                (passcodeFragment as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP
                passcodeFragment.setInformativeText()
            }
        }
    }

    override fun onBackPressed() {

        val passcodeFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        // Only the visible unlock fragment sends the task to the background. The reset fragment
        // and all other cases use normal back handling.
        if (passcodeFragment != null && passcodeFragment.isVisible
                && (passcodeFragment as PasswordFragment).USE_CASE == PinLockCase.UNLOCK_APP) {

            moveTaskToBack(true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // True only while the unlock screen is up (not the reset one, which shares its tag).
        outState.putBoolean("showPasscodeFragment",
            (supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG) as PasswordFragment?)?.USE_CASE == PinLockCase.UNLOCK_APP)
    }

    override fun onDestroy() {
        // Unregistered before super so no event reaches an activity that is being destroyed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
