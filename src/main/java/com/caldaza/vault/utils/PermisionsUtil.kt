/*
 * Wraps runtime permission checks and requests for one Activity. The check methods only query
 * ContextCompat.checkSelfPermission and report whether access is granted. The get methods start an
 * asynchronous request with ActivityCompat.requestPermissions, tagging it with one of the
 * request-code fields, so the activity's permission-result callback can tell the answers apart. A
 * toast is shown first only when shouldShowRequestPermissionRationale returns true.
 */
package com.caldaza.vault.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * activity is used both for the permission checks and as the target that receives the request
 * results.
 */
class PermisionsUtil(var activity: Activity) {
    /**
     * These are request codes passed to requestPermissions (READ 1, WRITE 2, CAMERA 3, FINGERPTINT
     * 4), and they must stay distinct so each result can be matched to its request.
     */
    var READ_EXTERNAL_STORAGE: Int = 1
    var WRITE_EXTERNAL_STORAGE: Int = 2
    var CAMERA:Int = 3
    var FINGERPTINT:Int = 4
    /**
     * Returns true at once when access is already granted. Otherwise it starts a request and still
     * returns true, so the user's decision arrives only later in the activity callback under code
     * READ_EXTERNAL_STORAGE.
     */
    fun getReadPermissionOnExternalStorage(): Boolean {

        var permissionExternalStorage :Int = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        if ( permissionExternalStorage == PackageManager.PERMISSION_GRANTED){
            return true

        } else {
            // This is true when the user denied access earlier without asking not to be asked
            // again, so the toast appears just before the system dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(activity, "This app would like to access your files", Toast.LENGTH_SHORT).show()
            }

            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)
            return true
        }

    }
    /**
     * Requests access without a prior check or a rationale toast, and the answer comes back
     * asynchronously under request code 2.
     */
    fun getWritePermissionOnExternalStorage(){

        ActivityCompat.requestPermissions(
            activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)

    }
    /**
     * This is a pure query that makes no request, so on false it is up to the caller to ask for
     * access.
     */
    fun getBiometricsUsePermision():Boolean{

        var permissionBiometric:Int = ContextCompat.checkSelfPermission(activity,
            Manifest.permission.USE_BIOMETRIC)
        if ( permissionBiometric == PackageManager.PERMISSION_GRANTED){
            return true
        }
        else return false
    }
    /**
     * Follows the same flow as the read-storage request: it asks only when access is missing and
     * returns true either way.
     */
    fun getFingerPrintPermission(): Boolean {

        var permissionFingerprint: Int = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.USE_FINGERPRINT
        )
        if (permissionFingerprint != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.USE_FINGERPRINT
                )
            ) {
                Toast.makeText(
                    activity,
                    "This app would like to access your files",
                    Toast.LENGTH_SHORT
                ).show()
            }
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.USE_FINGERPRINT),
                FINGERPTINT
            )
        }
        return true
    }
    fun checkCameraPermission():Boolean{
        var permissionCamera: Int = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA)
        if ( permissionCamera== PackageManager.PERMISSION_GRANTED){
            return true
        }
        else return false

    }
    /**
     * Checks the WRITE permission, not READ, and makes no request.
     */
    fun checkStoragePermission():Boolean{
        var permissionStorage: Int = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if ( permissionStorage== PackageManager.PERMISSION_GRANTED){
            return true
        }
        else return false

    }
    /**
     * Asks for CAMERA under code 3 only when it is missing, and the returned true does not reflect
     * the user's answer.
     */
    fun getCameraPermission(): Boolean {

        var permissionCamera : Int = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.CAMERA
        )
        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA
                )
            ) {
                Toast.makeText(
                    activity,
                    "This app would like to access your files",
                    Toast.LENGTH_SHORT
                ).show()
            }
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.CAMERA),
                CAMERA
            )
        }
        return  true
    }


}
