/*
 * Asks for the vault's master password, either to unlock the app, to check the old password before
 * a reset, or to create a new one, and switches its layout and listeners on USE_CASE. onCreateView
 * runs initHelpers first, which loads the user identity, the stored failure count and the lockout
 * table, and then buildLayout and wireUpEventHandlers, which both read those values. A biometric
 * success leaves the raw main key bytes in App.constant, clears the lockout record, and then
 * either plays a circular reveal that removes the fragment or posts LaunchAlbumsFragment on a cold
 * launch. Failed UNLOCK_APP attempts are counted in shared preferences. From the sixth one, input
 * is disabled and a timed lockout, measured from the last failure time, blocks both password entry
 * and biometric unlock.
 */
package com.caldaza.vault.fragments

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.caldaza.vault.App
import com.caldaza.vault.R
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.data_models.BiometricAuthExceptionType
import com.caldaza.vault.eventClasses.BuildExternalImportLayout
import com.caldaza.vault.eventClasses.GravityToggle
import com.caldaza.vault.eventClasses.LaunchAlbumsFragment
import com.caldaza.vault.eventClasses.LoadBiaNotiEvent
import com.caldaza.vault.eventClasses.RemoveNotificationEvent
import com.caldaza.vault.eventClasses.RemovePasscodeFragmentEvent
import com.caldaza.vault.eventClasses.ShowAlbumsTapTarget
import com.caldaza.vault.model_views.BreakInAttemptsViewModel
import com.caldaza.vault.settings.BreakInAttempts
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.FingerprintUnlockUtil
import com.caldaza.vault.utils.HiddenCamera
import com.caldaza.vault.utils.NotificationUtil
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.RatingRequest
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.google.android.material.textfield.TextInputLayout

import java.util.Date
import java.util.Timer
import java.util.regex.Pattern

import javax.crypto.spec.SecretKeySpec

import kotlin.jvm.JvmStatic

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Instances are expected to come from newInstance, so that USE_CASE, COLD_LAUNCH and passcodeTag
 * are set before onCreateView reads them. With USE_CASE null, every when block on it falls into
 * its empty else branch.
 */
class PasswordFragment : Fragment() {

    private var vaultLogo: ImageView? = null
    private var greeting: String? = null
    private var hiddenCamera: HiddenCamera? = null
    private var fingerprintUnlockUtil: FingerprintUnlockUtil? = null
    private var sharedPreferencesUtil: SharedPreferencesUtil? = null
    private var permissionsUtil: PermisionsUtil? = null
    private var encryptionUtil: Encryption? = null
    private var notificationUtil: NotificationUtil? = null
    /**
     * Holds the latest break-in count pushed by the view model's notifications LiveData. It stays
     * 0 when break-in tracking is off, so unlockVault then shows no notification.
     */
    private var notificationNr = 0
    private var authManager: AuthManager? = null
    private var USER_ID: String? = null
    private var USER_NAME: String? = null
    private var USER_EMAIL: String? = null
    private var breakInAttemptsViewModel: BreakInAttemptsViewModel? = null
    /**
     * Holds the failed unlock count, loaded from shared preferences by getInvaliedNrAttempts and
     * written back after each failure. calcRemainingTime uses it as the key into timeMapping.
     */
    private var invalidAttemptsNr: Int = 0
    var password: TextInputLayout? = null
    private var passwordProgress: ProgressBar? = null
    var passwordRequirementsContainer: LinearLayout? = null
    var confirmPassword: TextInputLayout? = null
    private var setPasswordButton: Button? = null
    var informativeText: TextView? = null
    var bioAuthButton: ImageButton? = null
    /**
     * Maps failure counts 6 to 9 to lockout lengths in seconds, since calcRemainingTime multiplies
     * them by 1000. Counts above 9 use the entry for 9, and counts below 6 find no entry, which
     * means no lockout.
     */
    private var timeMapping: HashMap<Int, Long>? = null
    /**
     * Holds the whole seconds left in the lockout, seeded by setInformativeText just before
     * countDown starts.
     */
    var timeRemaining: Int = 0
    private var rotateAnimation: Animation? = null
    private var infoButton: ImageButton? = null
    var dialogUtls: DialogUtls? = null

    /**
     * Tag that popFragment looks up to remove the passcode fragment. The value
     * "passcode_fragment_ei" also makes unlockVault post BuildExternalImportLayout.
     */
    private var passcodeTag: String? = null

    // Control variables
    var resettingPassword: Boolean = false
    var restoringPassword: Boolean = false
    /**
     * Set when a fingerprint is enrolled but no biometric key is stored, or when the lock screen
     * changed. While set, bioReqMet returns false. The next successful validateMasterPassword
     * rewraps the key for biometrics and clears the flag.
     */
    var resettingBioKey: Boolean = false
    /**
     * On a cold launch, a biometric success posts LaunchAlbumsFragment instead of animating this
     * fragment away. The RemovePasscodeFragmentEvent handler clears the flag and then calls
     * unlockVault.
     */
    var COLD_LAUNCH = false
    var firstTouch = true
    /**
     * When set, unlockVaultBiometrically shows the biometric button once instead of prompting,
     * then resets the flag so that the next call prompts.
     */
    var blockBioPrompt = false
    /**
     * Old password that resetMasterPassword uses to unwrap the main key. It must be set before
     * that call, or the !! throws.
     */
    var masterPsw: String? = null
    /**
     * Set only after a successful sign-in in onActivityResult, so that the password created next
     * also ends any lockout.
     */
    private var clearLockoutAfterRestorePin = false
    /**
     * Checked by setInformativeText, so that a new countdown is scheduled only when none is
     * flagged as running.
     */
    var timerRunning = false
    var timer = Timer()

    /**
     * Request code that onActivityResult compares against to recognise a sign-in result.
     */
    private val LOGIN_RETURN_CODE = 111
    var USE_CASE: PinLockCase? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_password, container, false)
        // initHelpers must run before buildLayout, because buildLayout reads USER_NAME and,
        // through calcRemainingTime, reads timeMapping and invalidAttemptsNr.
        initHelpers()
        buildLayout(view)
        // The EventBus registration below is undone in onDestroyView, so the two @Subscribe
        // handlers only receive events while the view exists.
        wireUpEventHandlers()
        // Event Bus
        EventBus.getDefault().register(this)
        EventBus.getDefault().post(GravityToggle(false))

        return view
    }

    companion object {
        /**
         * Creates a new instance of this fragment for the given use case.
         *
         * @return A new instance of fragment PasswordFragment.
         */
        @JvmStatic
        fun newInstance(
            use_case: PinLockCase,
            cold_launch: Boolean = false,
            passcodeTag: String = "passcode_fragment"
        ) =
            PasswordFragment().apply {
                // These fields are set on the new instance before any lifecycle callback runs,
                // which lets buildLayout and wireUpEventHandlers switch on USE_CASE. When no tag
                // is passed, passcodeTag defaults to "passcode_fragment".
                USE_CASE = use_case
                COLD_LAUNCH = cold_launch
                this.passcodeTag = passcodeTag
            }
    }

    // Layout related functions ----------------------------------------------------------------------------------------------------------


    fun buildLayout(v: View) {
        vaultLogo = v.findViewById(R.id.vaultLogo)
        password = v.findViewById(R.id.passwordTextLayout)
        // While a lockout is still running, the field accepts no input. handleAuthenticationFail
        // sets the same input type at the moment the lockout begins.
        if (calcRemainingTime() > 0) password?.editText?.inputType = InputType.TYPE_NULL
        informativeText = v.findViewById(R.id.informativeTextPsw)
        bioAuthButton = v.findViewById(R.id.bioAuthButton)
        confirmPassword = v.findViewById(R.id.confirmPasswordTextLayout)
        passwordProgress = v.findViewById(R.id.passwordProgress)
        passwordRequirementsContainer = v.findViewById(R.id.passwordCriteriaContainer)
        setPasswordButton = v.findViewById(R.id.setPasswordButton)
        infoButton = v.findViewById(R.id.infoButton)

        // CREATE_PIN hides the biometric button and shows the confirm field, the progress bar and
        // the set button, while unlock and reset keep the layout's defaults. In both branches the
        // '~' in the greeting string is replaced by USER_NAME, which must be non-null here.
        when(USE_CASE){
            PinLockCase.CREATE_PIN->{
                val bioBtn = v.findViewById<ImageButton>(R.id.bioAuthButton)
                bioBtn?.visibility = View.GONE
                confirmPassword?.visibility = View.VISIBLE
                passwordProgress?.visibility = View.VISIBLE
                setPasswordButton?.visibility = View.VISIBLE
                greeting = activity?.resources?.getString(R.string.greeting_login)
                    ?.replace("~", USER_NAME!!)
            }
            PinLockCase.UNLOCK_APP, PinLockCase.RESET_PIN ->{
                greeting = activity?.resources?.getString(R.string.greeting_unlock)
                    ?.replace("~", USER_NAME!!)

            }
            else -> {}
        }

        // Register a layout change listener on the root view
        v.addOnLayoutChangeListener(BuildLayoutChangeListener(this))

        // Passing null picks the text for the use case, or starts the lockout countdown if a
        // lockout is still running.
        setInformativeText(null)
    }

    private fun initHelpers() {
        // These helpers all take the activity, so this method needs the fragment to be attached.
        permissionsUtil = PermisionsUtil(requireActivity())

        sharedPreferencesUtil = SharedPreferencesUtil(requireActivity())

        fingerprintUnlockUtil =
            FingerprintUnlockUtil(permissionsUtil!!, requireActivity().baseContext!!)

        encryptionUtil = Encryption(requireActivity())

        notificationUtil = NotificationUtil(requireActivity())
        dialogUtls = DialogUtls(requireActivity())
        rotateAnimation = AnimationUtils.loadAnimation(
            requireActivity(),
            R.anim.icon_rotation_anim
        )

        authManager = AuthManager(requireActivity().baseContext)

        // The user ID and email read here are passed later to every key wrap and unwrap, and the
        // email is compared against the new password in validateMasterPasswordFormat.
        USER_ID = authManager?.getUserId()
        USER_NAME = authManager?.getUserName()
        USER_EMAIL = authManager?.getUserEmail()


        // Restores the failure count saved before a restart, so that a lockout survives the app
        // being reopened.
        getInvaliedNrAttempts()

        // Break-in tracking is set up only when the preference stored under bia_state reads "YES".
        // Otherwise the view model, the camera and notificationNr stay at their defaults.
        if (sharedPreferencesUtil?.readString(
                resources
                    .getString(R.string.bia_state), "NO"
            ) == "YES"
        ) {
            // A custom factory is needed because the view model's constructor takes the
            // application and a base context.
            breakInAttemptsViewModel =
                ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        return BreakInAttemptsViewModel(
                            activity!!.application,
                            activity!!.baseContext
                        ) as T
                    }
                })
                    .get(BreakInAttemptsViewModel::class.java)

            // The observer is tied to the activity's lifecycle rather than to this fragment's, and
            // it only copies the latest count.
            val observer = Observer<Int> { t ->
                notificationNr = t
            }
            breakInAttemptsViewModel?.notifications
                ?.observe(requireActivity(), observer)

            // The camera is created only when camera permission is granted, so hiddenCamera can be
            // null even with tracking on, and its safe calls then do nothing.
            if (permissionsUtil!!.checkCameraPermission()) {
                hiddenCamera = HiddenCamera(requireActivity().baseContext, breakInAttemptsViewModel!!)
                hiddenCamera?.initCamera()
            }
        }

        // For example, when invalidAttemptsNr is 7, calcRemainingTime uses second_lockout_timeout.
        timeMapping = hashMapOf(
            6 to resources.getInteger(R.integer.first_lockout_timeout).toLong(),
            7 to resources.getInteger(R.integer.second_lockout_timeout).toLong(),
            8 to resources.getInteger(R.integer.third_lockout_timeout).toLong(),
            9 to resources.getInteger(R.integer.fourth_lockout_timeout).toLong()
        )

        // An enrolled fingerprint with an empty stored biometric key means the key has to be
        // rewrapped after the next password unlock.
        if (fingerprintUnlockUtil!!.hasFingerprintEnrolled()) {
            val stored = sharedPreferencesUtil
                ?.readString(context!!.resources.getString(R.string.biometric_key), "")
            if (stored == "") {
                resettingBioKey = true
            }
        }


    }

    fun wireUpEventHandlers() {
        /**
         * Open master password info dialog
         */
        infoButton?.setOnClickListener {
            dialogUtls?.displayMasterPassowrdInfoDialog(WireUpNoOpAction)
        }

        when (USE_CASE) {
            // Unlock and reset share the same handlers. The editor action listener handles
            // submission, typing clears any error, and the biometric button starts a prompt and
            // hides itself.
            PinLockCase.RESET_PIN, PinLockCase.UNLOCK_APP -> {
                // unlock -------------------------------------------------------------------------
                password?.editText?.setOnEditorActionListener(PasswordEditorActionListener(this))

                password?.editText?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        password?.setError(null)
                    }
                })

                bioAuthButton?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View) {
                        unlockVaultBiometrically()
                        // The button stays hidden until onAuthenticationCanceled shows it again.
                        p0.visibility = View.GONE
                    }
                })
            }

            PinLockCase.CREATE_PIN -> {
                // Confirm create ----------------------------------------------------------------
                password?.editText?.setOnEditorActionListener(ConsumeEditorActionListener)

                password?.editText?.onFocusChangeListener = PasswordFocusChangeListener(this)

                confirmPassword?.editText?.onFocusChangeListener = FocusChangeListener(this)

                password?.editText?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {}
                    override fun beforeTextChanged(
                        p0: CharSequence?,
                        p1: Int,
                        p2: Int,
                        p3: Int
                    ) {
                    }

                    // Each keystroke re-scores the password against the three criteria and then
                    // clears any earlier error.
                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        this@PasswordFragment.validateMasterPasswordFormat()
                        password?.setError(null)
                    }
                })

                setPasswordButton?.setOnClickListener(
                    ClickListener(this)
                )

                confirmPassword?.editText?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {}
                    override fun beforeTextChanged(
                        p0: CharSequence?,
                        p1: Int,
                        p2: Int,
                        p3: Int
                    ) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        // Typing in the confirm field only clears its error; it does not re-score
                        // anything.
                        confirmPassword?.setError(null)
                    }
                })
            }

            else -> {}
        }
    }


    // ---------------------------------------------------------------------------------------------------------------------------------------

    // Bio Auth ------------------------------------------------------------------------------------------------------------------------------

    fun bioReqMet(): Boolean {
        // Biometric unlock is allowed only for the two unlock cases and only outside a lockout. It
        // also needs the fingerprint preference set to "YES", a non-empty stored biometric key,
        // and no pending key reset. Every other case returns false.
        if ((USE_CASE == PinLockCase.UNLOCK_APP || USE_CASE == PinLockCase.UNLOCK_APP_BACKGROUND)
            && calcRemainingTime() <= 0
        ) {

            val fingerprintKey = sharedPreferencesUtil
                ?.readString(resources.getString(R.string.fingerprint_key), "NO") == "YES"

            val storedBioKeyExists = sharedPreferencesUtil?.readString(
                context!!
                    .resources.getString(R.string.biometric_key), ""
            ) != ""

            return fingerprintKey && storedBioKeyExists && !resettingBioKey
        }
        return false
    }

    /**
     * Registers the callbacks and starts the prompt only when bioReqMet holds and blockBioPrompt
     * is clear. When the prompt is blocked but otherwise allowed, it just reveals the button and
     * clears the flag.
     */
    fun unlockVaultBiometrically() {
        if (bioReqMet() && !blockBioPrompt) {

            fingerprintUnlockUtil?.setAuthenticationCallbacks(object :
                FingerprintUnlockUtil.FingerprintCallbacks {
                override fun onAuthenticationSucceesed() {
                    // The result carries either an exception type or the unwrapped key.
                    val res = encryptionUtil?.getMainKeyBiometrically()
                    if (res?.exception == BiometricAuthExceptionType.INVALID_KEY_EXCEPTION) {
                        // With an invalid key, only a toast is shown, and the lockout state and
                        // the key store stay as they were.
                        Toast.makeText(requireActivity(), "Key not decrypted", Toast.LENGTH_LONG).show()
                    } else if (res?.exception == BiometricAuthExceptionType.UNRECOVERABLE_KEY_EXCEPTION) {

                        // After a lock screen change, the prompt is stopped and resettingBioKey
                        // keeps biometrics off until a password unlock rewraps the key.
                        fingerprintUnlockUtil?.cancelAuthentication()
                        dialogUtls?.displayAlertDialog(
                            "Lock screen changed",
                            "A change was detected in the lock screen security. Please reenter your password."
                        )
                        resettingBioKey = true

                    } else {

                        val key = res?.key
                        val keyBytes = key?.encoded
                        // The key's raw bytes go into App.constant, the same place where password
                        // validation stores them.
                        App.constant = keyBytes!!

                        if (COLD_LAUNCH) {
                            EventBus.getDefault()
                                .post(LaunchAlbumsFragment()) // Notify the external activity to launch the album fragment
                        } else {
                            unlockVault()
                        }

                        // The lockout record is cleared only on this success path.
                        clearLockoutDetails()

                    }
                }


                override fun onAuthenticationFailed() {
                    // A failed biometric attempt is counted exactly like a wrong password.
                    handleAuthenticationFail()
                }

                override fun onAuthenticationCanceled() {
                    // Shows the button again, since its click handler hid it before prompting.
                    bioAuthButton?.visibility = View.VISIBLE
                }
            })

            fingerprintUnlockUtil?.initAuthentication(requireActivity())


        } else if (blockBioPrompt && bioReqMet()) { // prompt only once if blocked
            bioAuthButton?.visibility = View.VISIBLE
            blockBioPrompt = false
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------


    fun unlockVault() {
        // Report the break-in attempts recorded while locked
        if (notificationNr > 0) {
            // The count comes from the break-in view model observer. Both the notification and the
            // encryptBias call happen only when at least one attempt was recorded.
            showBreakInNotification(notificationNr)
            hiddenCamera?.encryptBias()
        }
        // The passcode container stops claiming clicks once unlocking starts.
        activity?.findViewById<FrameLayout>(R.id.passcodeFragmentContainer)?.isClickable = false

        EventBus.getDefault().post(LoadBiaNotiEvent())

        if (passcodeTag == "passcode_fragment_ei") {
            // Build the external import layout
            EventBus.getDefault().post(BuildExternalImportLayout())
        }

        val metrics = activity?.resources?.displayMetrics

        // The reveal circle is centred on the vault logo. It starts at twice the screen width in
        // pixels and shrinks to zero over 500 ms; for example, a 1080-pixel-wide screen gives a
        // start radius of 2160.
        val cx =
            (vaultLogo!!.x + vaultLogo!!.width / 2).toInt() // Center of the vault logo

        val cy = (vaultLogo!!.y + vaultLogo!!.height / 2).toInt()

        val startRadius = 2 * metrics!!.widthPixels

        // create the animator for this view (the end radius is zero)
        val anim =
            ViewAnimationUtils.createCircularReveal(requireView(), cx, cy, startRadius.toFloat(), 0f)

        anim.duration = 500
        anim.interpolator = AccelerateInterpolator()

        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}
            override fun onAnimationEnd(p0: Animator?, p1: Boolean) {}
            override fun onAnimationCancel(p0: Animator?) {}
            override fun onAnimationStart(p0: Animator?, p1: Boolean) {}
            override fun onAnimationStart(p0: Animator?) {}

            // Removal happens only after the animation ends. popFragment commits the removal with
            // state loss allowed, executePendingTransactions applies it at once, and popBackStack
            // then pops the top back stack entry.
            override fun onAnimationEnd(p0: Animator?) {
                // After enough app entries the user is asked for a rating.
                val ratReq = activity?.let { RatingRequest(it) }
                // RatingRequest decides through canShowRequest whether the rating dialog appears
                // on this unlock.
                if (ratReq?.canShowRequest() == true) ratReq.showRatingRequestDialog()
                // Remove the passcode fragment
                popFragment()
                fragmentManager?.executePendingTransactions()
                fragmentManager?.popBackStack()
                EventBus.getDefault().post(ShowAlbumsTapTarget())
            }
        })
        anim.start()
    }

    /**
     * Removes whichever fragment carries passcodeTag, which is not necessarily this instance. The
     * !! expects such a fragment to exist.
     */
    private fun popFragment() {
        val fm = fragmentManager
        if (fm != null) {
            val ft = fm.beginTransaction()
            val passcodeFragment =
                fm.findFragmentByTag(passcodeTag)   // make sure the passcode fragment is removed
            ft.remove(passcodeFragment!!).commitAllowingStateLoss()
        }
    }

    /**
     * If the maximum number of attempts is reached change the layout properties
     */
    fun handleAuthenticationFail() {
        // Every failure calls takePicture when a hidden camera exists, whatever the use case. Only
        // UNLOCK_APP failures are counted.
        hiddenCamera?.takePicture()

        if (USE_CASE == PinLockCase.UNLOCK_APP) {
            invalidAttemptsNr++
            // Every failure is stored, so the count outlasts a restart.
            setInvaliedNrAttempts(invalidAttemptsNr)

            // From the sixth failure on, each failure restamps the last failure time. For example,
            // with 7 failures at time T, the lockout runs until T plus second_lockout_timeout
            // seconds.
            if (invalidAttemptsNr >= 6) {
                fingerprintUnlockUtil?.cancelAuthentication()

                password?.editText?.text?.clear()
                // TYPE_NULL stops the field from taking input until buildLayout finds no time
                // remaining.
                password?.editText?.inputType = InputType.TYPE_NULL
                setLastInvalidAttTime(Date().time) // In milliseconds
                setInformativeText() // To let the user know he/she cannot unlock the app anymore
            }
        }
    }

    // Indicates the no of invalied attemtps used for program control
    private fun setInvaliedNrAttempts(nr: Int) {
        // The count is stored as a string, and getInvaliedNrAttempts parses it back.
        sharedPreferencesUtil?.writeString(resources.getString(R.string.inv_att_num_key), nr.toString())
    }

    // records the time when maximum nr of attempts was reached
    private fun setLastInvalidAttTime(time: Long) {
        sharedPreferencesUtil?.writeString(resources.getString(R.string.last_inv_att_key), time.toString())
    }


    private fun getInvaliedNrAttempts() {
        // A missing entry reads as "0", so a fresh install starts with no failures.
        invalidAttemptsNr = sharedPreferencesUtil?.readString(
            resources.getString(R.string.inv_att_num_key),
            "0"
        )!!.toInt()
    }

    private fun getLastAttTime(): Long {
        // A missing entry reads as "0", which leaves no lockout time remaining.
        return sharedPreferencesUtil?.readString(
            resources.getString(R.string.last_inv_att_key),
            "0"
        )!!.toLong()
    }

    /**
     * Method used to reset the lockout transition only on succesful authetnication
     */
    fun clearLockoutDetails() {
        // Zeroing both values makes calcRemainingTime negative. A last time of 0 and a count of 0,
        // which finds no timeMapping entry, give minus the current time.
        setInvaliedNrAttempts(0)
        invalidAttemptsNr = 0
        setLastInvalidAttTime(0)
    }

    private fun showBreakInNotification(biaNr: Int) {
        // The intent targets the BreakInAttempts screen and marks its entry point as a
        // notification.
        val notificationIntent = Intent(
            requireActivity().baseContext,
            BreakInAttempts::class.java
        ).apply {
            putExtra(
                "entryPoint",
                "notification"
            )
        }
        PendingIntent.getActivity(
            requireActivity().baseContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The text carries the count; for example, biaNr 3 gives "There are 3 break-in attempts".
        notificationUtil?.createNotification(
            "Break-in attempt detected",
            "There are $biaNr break-in attempts", null
        )
        notificationUtil?.showNotification()
    }

    fun setInformativeText(specialCaseText: String? = null) {
        if (specialCaseText == null) {
            val remainingTime = calcRemainingTime()
            // The countdown starts only while a lockout is running. Integer division drops partial
            // seconds, so 4500 ms remaining gives 4.
            if (remainingTime > 0 && !timerRunning) {
                // countdown on the informative text view
                timeRemaining = remainingTime.toInt() / 1000
                countDown()

            } else {

                when (USE_CASE) {
                    PinLockCase.UNLOCK_APP, PinLockCase.UNLOCK_APP_BACKGROUND -> {
                        informativeText?.text = "Enter your master password"
                        informativeText?.setTextSize(18F)
                    }
                    PinLockCase.RESET_PIN -> {
                        informativeText?.text = "Enter your old password"
                        informativeText?.setTextSize(18F)
                    }
                    PinLockCase.CREATE_PIN -> {
                        // CREATE_PIN shows "Enter the new Master Password" when resettingPassword
                        // is set. Otherwise it shows the login greeting with '~' replaced by
                        // USER_NAME.
                        informativeText?.text =
                            if (resettingPassword)
                                "Enter the new Master Password"
                            else
                                (activity?.resources?.getString(R.string.greeting_login)
                                    ?.replace("~", USER_NAME!!))
                        informativeText?.setTextSize(14F)
                    }
                    else -> {}
                }

            }
        } else {
            // A non-null argument overrides the use-case text and always uses the larger size.
            informativeText?.text = specialCaseText
            informativeText?.setTextSize(18F)
        }
    }

    private fun calcRemainingTime(): Long {

        // Needs initHelpers to have filled timeMapping first, or the !! on lastKey throws.
        val lastKey = timeMapping?.keys?.max()
        // Get the amount of time that needs to elapse after the number of invalid attemts was reached
        val requiredTimeout =
            timeMapping?.get(if (invalidAttemptsNr > lastKey!!) lastKey else invalidAttemptsNr)

        // Returns the milliseconds left until lastTime plus the timeout times 1000. The result is
        // negative once the lockout is over, and whenever the count has no timeout.
        return getLastAttTime() + (requiredTimeout?.times(1000) ?: 0) - Date().time

    }

    private fun countDown() {
        // Runs CountDownTask on the shared timer straight away, then every 1000 ms.
        timer.scheduleAtFixedRate(CountDownTask(this), 0, 1000)
    }

    /**
     *  Set the password requirements progress and its color
     *  0 - no requirement is met, white
     *  1 - red
     *  2 - yellow
     *  3 - all requirements are met, green
     */
    private fun setPasswordProgress(progress: Int) {
        val unwrappedDrawable: Drawable? = passwordProgress?.progressDrawable
        val wrappedDrawable: Drawable = DrawableCompat.wrap(unwrappedDrawable!!)
        // Values outside 0 to 3 leave the tint as it was but still set the progress.
        when (progress) {
            0 -> DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
            1 -> DrawableCompat.setTint(wrappedDrawable, Color.RED)
            2 -> DrawableCompat.setTint(wrappedDrawable, Color.YELLOW)
            3 -> DrawableCompat.setTint(wrappedDrawable, Color.GREEN)
        }
        passwordProgress?.progress = progress
    }

    /**
     *  Perform the collapse / expand animation of the password criteria container
     */
    fun animateRequirementsContainer(collapse: Boolean) {
        // Creating the expand / collapse animator
        val yFrom = if (collapse) passwordRequirementsContainer?.height else 0
        // Expanding measures the container to get its target height, whereas collapsing animates
        // from the current height down to 0.
        val yTo = if (!collapse) {
            passwordRequirementsContainer?.measure(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            passwordRequirementsContainer?.measuredHeight
        } else 0

        val heightExpansion =
            ValueAnimator.ofInt(yFrom!!, yTo!!).setDuration(500) // duration half a second

        // Each animation frame writes the new height into the layout params and requests a layout
        // so that the change shows.
        heightExpansion.addUpdateListener { animation ->
            val height = animation.animatedValue as Int
            passwordRequirementsContainer?.layoutParams?.height = height
            passwordRequirementsContainer?.requestLayout()
        }

        val heightExpansionSet = AnimatorSet()
        heightExpansionSet.play(heightExpansion) // animate the container height
        heightExpansionSet.addListener(object : Animator.AnimatorListener {
            // After a collapse, this listener moves focus to the confirm field and forces the soft
            // keyboard open.
            override fun onAnimationEnd(p0: Animator?, p1: Boolean) {
                if (collapse) {
                    confirmPassword?.requestFocus()
                    val imm =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                }

            }

            override fun onAnimationStart(p0: Animator?, p1: Boolean) {}
            override fun onAnimationRepeat(p0: Animator?) {}
            override fun onAnimationEnd(p0: Animator?) {}
            override fun onAnimationStart(p0: Animator?) {}
            override fun onAnimationCancel(p0: Animator?) {}

        })

        heightExpansionSet.interpolator = AccelerateDecelerateInterpolator()
        heightExpansionSet.start()
    }

    /**
     *  Start icon spning animation
     *  Change informative text if a custome string is passed
     */
    fun displayDecrypting(textToDisplay: String) {
        // The rotation starts only when the logo view exists, and the passed text replaces the
        // informative text.
        if (vaultLogo != null) vaultLogo?.startAnimation(rotateAnimation!!)
        setInformativeText(textToDisplay)
    }

    /**
     *  Stop icon spinning and transforms informative text
     */
    fun cancelDisplayDecrypting() {
        // Cancelling and resetting stop the rotation and return the animation to its start.
        // Passing null then restores the use-case text or the countdown.
        rotateAnimation?.cancel()
        rotateAnimation?.reset()
        setInformativeText(null)
    }

    private fun validateMasterPasswordFormat() {
        val unvalidatedPassword = password?.editText?.text.toString()
        var progress = 0
        // The pattern requires at least one lowercase letter, one digit and one of !@#$%^&*, in
        // any order.
        val pattern = Pattern.compile("^(?=.*[a-z])(?=.*[0-9])(?=.*[!@#\$%^&*]).+")

        // Each criterion ticks one checkbox in the requirements container. Child 1 is for a
        // non-empty password that differs from the user's email, child 0 for at least 12
        // characters, and child 2 for the pattern. For example, "abcdefgh1234!" scores 3 (green),
        // while "abc1!" scores 2 (yellow).
        if (unvalidatedPassword != USER_EMAIL && unvalidatedPassword != "") {
            (passwordRequirementsContainer?.getChildAt(1) as CheckBox).isChecked = true
            progress++
        } else {
            (passwordRequirementsContainer?.getChildAt(1) as CheckBox).isChecked = false
        }

        if (unvalidatedPassword.length >= 12) {
            (passwordRequirementsContainer?.getChildAt(0) as CheckBox).isChecked = true
            progress++
        } else {
            (passwordRequirementsContainer?.getChildAt(0) as CheckBox).isChecked = false
        }

        if (pattern.matcher(unvalidatedPassword).matches()) {
            (passwordRequirementsContainer?.getChildAt(2) as CheckBox).isChecked = true
            progress++
        } else {
            (passwordRequirementsContainer?.getChildAt(2) as CheckBox).isChecked = false
        }

        setPasswordProgress(progress)
    }

    suspend fun createMasterPassword(masterPassword: String) {
        // Generates a fresh main key and wraps it with the master password together with the user
        // ID and email.
        val key = encryptionUtil?.generateMainKey()

        encryptionUtil?.wrapKeyWithMasterPassword(key!!, masterPassword, USER_ID!!, USER_EMAIL!!)

        // The biometric wrap happens only when a fingerprint is enrolled, which is what bioReqMet
        // later relies on.
        if (fingerprintUnlockUtil!!.hasFingerprintEnrolled()) {
            encryptionUtil?.wrapKeyWithBiometricAuthentication(key!!)
        }

        App.constant = key?.encoded
        // After a restore through sign-in, the new password ends the lockout.
        if (clearLockoutAfterRestorePin) clearLockoutDetails()
    }

    suspend fun validateMasterPassword(masterPassword: String): Boolean {
        // A null result means the password did not unwrap the key. In that case App.constant is
        // cleared and the method returns false.
        val res = encryptionUtil
            ?.getMainKeyMasterPassword(masterPassword, USER_ID!!, USER_EMAIL!!)
        if (res != null) {
            App.constant = res.first?.encoded
            // Serves a pending biometric key reset with the key that has just been unwrapped.
            if (this.resettingBioKey) {
                resettingBioKey = false
                encryptionUtil?.wrapKeyWithBiometricAuthentication(res.first!! as SecretKeySpec)
            }
            return true
        }

        App.constant = null
        System.gc()
        return false
    }

    suspend fun resetMasterPassword(newMasterPassword: String?) {
        // Unwraps the current main key with the old password, masterPsw, then wraps that same key
        // with the new password. The key itself does not change; only its wrapping does. The
        // second element of the result is passed on to the new wrap.
        val oldPasswordDeriv =
            encryptionUtil?.getMainKeyMasterPassword(masterPsw!!, USER_ID!!, USER_EMAIL!!, true)

        encryptionUtil?.wrapKeyWithMasterPassword(
            oldPasswordDeriv?.first!! as SecretKeySpec,
            newMasterPassword!!,
            USER_ID!!,
            USER_EMAIL!!,
            oldPasswordDeriv.second
        )

        // Unlike createMasterPassword, the biometric rewrap here depends on hardware support
        // rather than on an enrolled fingerprint.
        if (fingerprintUnlockUtil!!.isHardwareSupported()) {
            encryptionUtil?.wrapKeyWithBiometricAuthentication(oldPasswordDeriv?.first!! as SecretKeySpec)
        }

        App.constant = oldPasswordDeriv?.first?.encoded

    }


    override fun onResume() {
        // Locks the screen to portrait while the fragment is resumed, and onPause releases it back
        // to the sensor.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onResume()
    }

    override fun onPause() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        authManager?.disposeService()
    }

    /**
     * A sign-in result that was not cancelled is exchanged for tokens. On success the fragment
     * switches to CREATE_PIN and rebuilds its layout and listeners on the existing view. The
     * password created next then also ends the lockout through clearLockoutAfterRestorePin.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in was not cancelled.
        if (requestCode == LOGIN_RETURN_CODE && resultCode != Activity.RESULT_CANCELED) {
            val authResponse = AuthorizationResponse.fromIntent(data!!)
            val authException = AuthorizationException.fromIntent(data)

            // A new AuthManager is created for the token exchange, replacing the one built in
            // initHelpers.
            authManager = AuthManager(requireActivity().baseContext)
            authManager!!.createAuthRequest()
            authManager!!.doTokenRequest(authResponse, authException, { success ->
                if (success) {
                    // Create PIN
                    USE_CASE = PinLockCase.CREATE_PIN
                    clearLockoutAfterRestorePin = true
                    setInformativeText()
                    buildLayout(requireView())
                    wireUpEventHandlers()
                }

            })
        }
    }

    /**
     * Turn off notification if it is still dispalyed
     */
    @Subscribe
    public fun onEvent(event: RemoveNotificationEvent) {
        // Cancels the notification through notificationUtil when this event arrives.
        notificationUtil?.cancelNotification()
    }

    /**
     * On a cold launch, the handler clears the flag and runs unlockVault with its reveal
     * animation. Otherwise it cancels both cancellation signals held by fingerprintUnlockUtil and
     * removes the fragment directly, without animating.
     */
    @Subscribe
    public fun onEvent(event: RemovePasscodeFragmentEvent) {
        // Called when the password fragment needs to be removed

        if (COLD_LAUNCH) {
            COLD_LAUNCH = false
            unlockVault()
        } else {
            fingerprintUnlockUtil?.newCancelationSignal?.cancel()
            fingerprintUnlockUtil?.oldcancelationSignal?.cancel()
            popFragment()
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    fun onButtonPressed(uri: Uri) {
    }
// -----------------------------------------------------------------------------------------------------------------------------------------

}
