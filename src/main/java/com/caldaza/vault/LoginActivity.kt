package com.caldaza.vault

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.eventClasses.LaunchPasscode
import com.caldaza.vault.eventClasses.VaultApiError
import com.caldaza.vault.utils.AuthCase
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeUtils

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Login activity to the application.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Request code that tags the authorization intent, so onActivityResult handles only that
     * result.
     */
    val AUTH_REQ_CODE = 1
    /**
     * Preference key for the failed-login count, stored as a string and reset to "0" after a token
     * request completes.
     */
    val INV_ATT_NUM_KEY = "invalid_login_attempts_nr"

    var prefUtils: SharedPreferencesUtil? = null
    var authManager: AuthManager? = null
    var dialogUtls: DialogUtls? = null
    var themeUtils = ThemeUtils()
    var animationView: LottieAnimationView? = null

    var loginButton: Button? = null
    var progressBar: ProgressBar? = null
    var noNetworkText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so that the inflated views use it.
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_login)

        // Lets the window lay out beyond the screen decorations, so content can draw under the
        // system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        this.loginButton = findViewById(R.id.loginButton)
        this.progressBar = findViewById(R.id.progressBar)
        authManager = AuthManager(this, false)
        // The authorization request is built here so it exists before the button can start the
        // authorization intent.
        this.authManager?.createAuthRequest()
        this.prefUtils = SharedPreferencesUtil(this)
        this.noNetworkText = findViewById(R.id.noNetworkConnection)

        loginButton?.setOnClickListener {
            loginPressed()
        }

        dialogUtls = DialogUtls(this)

        /*
        -> Receive API error events on this activity
         */
        EventBus.getDefault().register(this)

        val webLink = findViewById<TextView>(R.id.caldazaVaultLink)
        // Makes the links in this text clickable.
        webLink.movementMethod = LinkMovementMethod.getInstance()

        showAnimation()
    }

    /**
     * Plays the login animation and, once it has
     * nearly finished, loops its last frames.
     */
    private fun showAnimation() {
        this.animationView = findViewById(R.id.loginAnimationView)
        this.animationView?.scaleType = ImageView.ScaleType.CENTER_CROP

        // animatedValue is the progress fraction from 0 to 1. Past 0.9, playback switches to an
        // endless loop of frames 140 to 236, so the opening never replays.
        this.animationView?.addAnimatorUpdateListener { animation ->
            if ((animation.animatedValue as Float ) > 0.9f) {
                animationView?.removeAllAnimatorListeners()
                animationView?.repeatCount = LottieDrawable.INFINITE
                animationView?.setMinAndMaxFrame(140, 236)
                animationView?.playAnimation()
            }
        }
        // Plays the full animation once. The listener above takes over near its end.
        animationView?.playAnimation()
    }

    /**
     * Starts the authorization intent when the
     * user presses the login button.
     */
    fun loginPressed() {
        val intent = authManager?.getAuthIntent(AuthCase.LOGIN)
        startActivityForResult(intent, AUTH_REQ_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AUTH_REQ_CODE) {
            val response = AuthorizationResponse.fromIntent(data!!)
            // An error returns before the auth state is updated or a token is requested.
            val errorResponse = AuthorizationException.fromIntent(data)

            if (errorResponse != null) {
                // If the authorization server responded with an
                // error, reset the button which loses the loading symbol.
                loginButton?.text = "Login"
                return
            }

            // Display loading indicator
            animationView?.visibility = View.GONE
            loginButton?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.appLogoLogin).visibility = View.VISIBLE

            // The auth state stores the response before the token exchange runs with the same
            // response and error.
            this.authManager?.authStateManager?.updateState(response!!, errorResponse)

            // Get the token request
            this.authManager?.doTokenRequest(response, errorResponse) {
                // Reset login attempts
                prefUtils?.writeString(INV_ATT_NUM_KEY, "0")

                // Opens the gallery in PIN-creation mode. finish() removes the login screen from
                // the back stack.
                val intent = Intent(this, GalleryFolder::class.java)
                // keep track of passCode use case
                intent.putExtra("passCodeUseCase", PinLockCase.CREATE_PIN)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // Minimize application
        super.onBackPressed()
        // Sends the whole task to the background instead of returning to a previous screen.
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        // Releases the auth service and stops EventBus delivery, pairing the register call in
        // onCreate.
        this.authManager?.disposeService()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Indicates the network connectivity to
     * the user by disabling the login button
     * and showing an error text.
     * @params isConnected represents whether
     * there is a network connection present.
     */
    fun indicateNetworkConnectivity(isConnected: Boolean) {
        if (!isConnected) {
            // Disable login and indicate no network connection exists
            loginButton?.setBackgroundColor(getColor(R.color.vaultGray))
            // While offline, the button is disabled, so loginPressed cannot start an
            // authorization.
            loginButton?.isEnabled = false
            noNetworkText?.visibility = View.VISIBLE
        } else {
            // Enable login and indicate network connection exists
            loginButton?.setBackgroundColor(getColor(R.color.vaultGreen))
            loginButton?.isEnabled = true
            noNetworkText?.visibility = View.GONE
        }
    }

    /**
     * Checks if there is an internet connection.
     * This includes mobile and wifi *connectivity*.
     */
    fun checkForNetworkConnection() : Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = manager.activeNetworkInfo
        // activeNetworkInfo is null when no network is active. Null and not-connected both count
        // as offline.
        return networkInfo != null && networkInfo.isConnected
    }

    override fun onStart() {
        // Connectivity is checked on both start and resume, so the button reflects changes made
        // while hidden. There is no live update in between.
        indicateNetworkConnectivity(checkForNetworkConnection())
        super.onStart()
    }

    override fun onResume() {
        indicateNetworkConnectivity(checkForNetworkConnection())
        super.onResume()
    }

    /**
     * After the first sign-in the user lookup posts LaunchPasscode from the network thread: the
     * gallery opens in the use case it carries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LaunchPasscode) {
        val intent = Intent(this, GalleryFolder::class.java)
        intent.putExtra("passCodeUseCase", event.mUseCase)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    /**
     * Event bus handling of API errors. The error
     * dialog is shown on the UI thread and closes
     * the application when dismissed.
     */
    @Subscribe
    fun onEvent(event: VaultApiError) {
        // Run when the dialog is dismissed; finishAffinity closes this activity and those below it
        // in the task.
        val closeApp = {
            finishAffinity()
        }
        // Events can be delivered on the poster's thread, so view changes are moved to the UI
        // thread.
        runOnUiThread {
            progressBar?.visibility = View.GONE
            dialogUtls?.displayAlertDialog(
                "Unexpected error",
                "An unexpected error occurred", closeApp)
        }
    }
}
