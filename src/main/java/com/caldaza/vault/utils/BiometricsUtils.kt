/*
 * Groups device checks for fingerprint and biometric prompt support: Android version gates,
 * fingerprint hardware and enrolment through FingerprintManagerCompat, and a permission check
 * passed to PermisionsUtil, with both helpers built once from the activity.
 */
package com.caldaza.vault.utils

import android.app.Activity
import android.os.Build

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

class BiometricsUtils(activity: Activity)
{
    var mFingerprintManager : FingerprintManagerCompat? = null
    var permissionUtil : PermisionsUtil? = null
    init
    {
        mFingerprintManager = FingerprintManagerCompat.from(activity)
        permissionUtil = PermisionsUtil(activity)
    }

    fun isBiometricPromptEnabled(): Boolean {
        // True on Android 9 (API 28) or newer.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    }

    fun isSdkVersionSupported(): Boolean
    {
        // True on Android 6 (API 23) or newer, the first level with the platform fingerprint API.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }


    fun isHardwareSupported(): Boolean
    {
        return mFingerprintManager!!.isHardwareDetected()
    }

    fun isFingerprintAvailable(): Boolean
    {
        return mFingerprintManager!!.hasEnrolledFingerprints()
    }

    fun isPermissionGranted(): Boolean
    {
        return permissionUtil!!.getBiometricsUsePermision()

    }
}
