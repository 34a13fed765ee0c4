package com.caldaza.vault.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.concurrent.Executor

class FingerprintUnlockUtil {

    /* Cancellation signal instances*/
    var oldcancelationSignal: androidx.core.os.CancellationSignal = androidx.core.os.CancellationSignal()
    var newCancelationSignal: android.os.CancellationSignal = android.os.CancellationSignal()

    var biometricPrompt: BiometricPrompt? = null
    var biometricDialog: BottomSheetDialog? = null

    /**
     * While null, every authentication result is dropped.
     */
    var fingerprintCallbacks: FingerprintCallbacks? = null

    var context: Context
    val encryption: Encryption
    var permissionsUtil: PermisionsUtil
    
    constructor(permisionsUtil: PermisionsUtil, context: Context) {
        this.context = context
        this.encryption = Encryption(context)
        this.permissionsUtil = permisionsUtil
    }

    /**
     * Checks if hardware is supported, a fingerprint is enrolled and
     * permissions are granted, then shows the biometric prompt.
     */
    fun initAuthentication(activity: FragmentActivity){
        // If any check fails, nothing is shown and no callback fires.
        if(isHardwareSupported() && hasFingerprintEnrolled() && hasPermissions()){
            displayBiometricPrompt(activity)
        }
    }

    /**
     * Allows the user to cancel an ongoing fingerprint lock action.
     */
    fun cancelAuthentication(){
        // Does nothing until displayBiometricPrompt has created a prompt.
        biometricPrompt?.cancelAuthentication()
    }


    /**
     * Each call replaces the previous prompt. With no cipher from Encryption, nothing is shown and
     * no callback ever fires.
     */
    fun displayBiometricPrompt(activity: FragmentActivity) {
        val promptInfo: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Authenticate")
            .setSubtitle("Scan finger to enter.")
            .setNegativeButtonText("Cancel")
            .build()

        // Results are posted to the main looper, so listeners always run on the main thread.
        biometricPrompt = BiometricPrompt(activity, MainThreadExecutor(), object: BiometricPrompt.AuthenticationCallback(){
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                if(fingerprintCallbacks != null) fingerprintCallbacks!!.onAuthenticationSucceesed()
            }

            // Called for a finger that is read but not recognised; the prompt stays open, so this
            // may fire several times per prompt.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                if(fingerprintCallbacks != null) fingerprintCallbacks!!.onAuthenticationFailed()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Only a user dismissal or the Cancel button is reported as a cancel; every other
                // error except ERROR_CANCELED is reported as a failure.
                if(errorCode == BiometricPrompt.ERROR_USER_CANCELED
                    || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON){
                    if(fingerprintCallbacks != null) fingerprintCallbacks!!.onAuthenticationCanceled()
                }
                else if(errorCode != BiometricPrompt.ERROR_CANCELED){
                    if(fingerprintCallbacks != null) fingerprintCallbacks!!.onAuthenticationFailed()
                }
            }
        })
        // Authentication only starts when a cipher is available
        encryption.getStrongAuthCipher()?.let { strongAuthCipher ->
            biometricPrompt?.authenticate(promptInfo, BiometricPrompt.CryptoObject(strongAuthCipher))
        }
    }


    /**
     * Sets the callback for the class. Utilized for activity and fragements.
     * @param fingerprintCallbacks implement these to listen to events.
     */
    fun setAuthenticationCallbacks(fingerprintCallbacks: FingerprintCallbacks){
        this.fingerprintCallbacks = fingerprintCallbacks
    }

    /**
     * Checks to see if hardware is supported.
     */
    fun isHardwareSupported(): Boolean {
        return FingerprintManagerCompat.from(context).isHardwareDetected
    }

    /**
     * Checks to see if fingerprint is enrolled on device.
     */
    fun hasFingerprintEnrolled(): Boolean {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints()
    }

    /**
     * Checks to see if access to hardware permisions is granted.
     */
    fun hasPermissions(): Boolean {
        // Either permission is enough: the biometric one or the older fingerprint one.
        return permissionsUtil.getBiometricsUsePermision() || permissionsUtil.getFingerPrintPermission()
    }

    /**
     * Main Thread Execution
     */
    inner class MainThreadExecutor : Executor {
        private val handler: Handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            // post() queues the command even when already on the main thread, so it never runs
            // inline.
            handler.post(command)
        }
    }

    /**
     * Checks whether fingerprint hardware and permissions
     * are available while no fingerprint is enrolled on the device.
     * @return true if hardware and permissions are available but no fingerprint is enrolled.
     */
    fun checkFingerPrintEnrollment(): Boolean {
        // True only when unlock could work except that no fingerprint is enrolled.
        if(isHardwareSupported() && !hasFingerprintEnrolled() && hasPermissions()){
            return true
        }
        else {
            return false
        }
    }

    interface FingerprintCallbacks {
        fun onAuthenticationSucceesed()
        fun onAuthenticationFailed()
        fun onAuthenticationCanceled()
    }
}
