package com.caldaza.vault

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.eventClasses.LaunchLogin
import com.caldaza.vault.eventClasses.LaunchPasscode
import com.caldaza.vault.eventClasses.OnAuthFailedEvent
import com.caldaza.vault.utils.Billing
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.ThemeUtils
import com.google.android.gms.ads.MobileAds
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * An initial activity which manages the application authentication.
 */
class EnteringActivity : AppCompatActivity() {

    var themeUtils: ThemeUtils = ThemeUtils()

    var authManager: AuthManager? = null

    var layout: ConstraintLayout? = null

    var dialogUtls: DialogUtls? = null

    var encryption: Encryption? = null

    var billing: Billing? = null

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this)

        setContentView(R.layout.activity_entering)

        layout = findViewById(R.id.layout)

        /* Used to display alert dialogs */
        dialogUtls = DialogUtls(this)

        /*
          Generate the encryption details and the strong auth key only once, when they
          haven't been generated yet.
         */
        encryption = Encryption(this)
        // Returning here ends onCreate, so anything added below this check runs only on the first
        // launch, when the encryption details and strong auth key are still being generated.
        if (encryption!!.detailsGenerated()) return
        encryption!!.generateEncryptionDetails()
        encryption!!.generateStrongAuthKey()
    }


    /**
     * Since the application supports Billing, it gets initialized at the entry point of the
     * application. AdMob is initialized here as well.
     */
    public override fun onStart() {

        super.onStart()

        MobileAds.initialize(this, getString(R.string.admob_app_id))

        /* Build the Billing client, then connect to the Play Store */
        Billing.initBillingClient(this, dialogUtls!!)
        connectToPlayStoreForBilling()

        // Registration comes before the AuthManager is created, so events posted during the auth
        // check below can reach the onEvent handlers.
        EventBus.getDefault().register(this)

        /* Instantiate authentication manager */
        authManager = AuthManager(this, false)

        /* Check network connectivity and in case there's no any, shut down the application */
        if (!authManager!!.checkAuthStatus()) {

            // The dialog runs this callback to close the activity and remove its task from
            // recents.
            val closeApp = {
                finishAndRemoveTask()
            }

            dialogUtls?.displayAlertDialog(
                "No internet connection",
                "Make sure WI-FI or cellular data is turned on, then try again.",
                closeApp
            )
        }

    }


    public override fun onStop() {
        super.onStop()
        // Registered again at the next onStart.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }


    /**
     * EventBus dictates which subroutine to execute
     */
    @Subscribe
    fun onEvent(event: LaunchPasscode) {
        EventBus.getDefault().unregister(this)

        val intent = Intent(this, GalleryFolder::class.java)
        intent.putExtra("passCodeUseCase", event.mUseCase)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing this activity keeps back navigation from returning to the entry screen.
        finish()

    }


    @Subscribe
    fun onEvent(event: LaunchLogin) {
        EventBus.getDefault().unregister(this)

        startActivity(Intent(this, LoginActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()

    }


    @Subscribe
    fun onEvent(event: OnAuthFailedEvent) {

        val closeApp = {
            finishAndRemoveTask()
        }

        dialogUtls?.displayAlertDialog(
            "Unexpected error.",
            "Something went wrong. Please, try again later.",
            closeApp)

    }


    private fun connectToPlayStoreForBilling() {

        Billing.startBillingConnection(this)

    }

}
