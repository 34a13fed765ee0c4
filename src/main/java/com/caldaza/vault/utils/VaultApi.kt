/*
 * Wraps a REST backend for vault users with OkHttp. Each public method builds a request carrying
 * the bearer access token and enqueues it asynchronously on the shared client. It reports the
 * outcome only through the VaultApiUserCallbacks listener, never by return value. Network failures
 * and non-2xx statuses go to onRequestFail, while a successful body is parsed as JSON or as a
 * boolean and mapped to a specific callback. Listener methods run on OkHttp's worker threads, and
 * accessToken and vaultCallbacks are read when each request is built or answered, so set them
 * before calling.
 */
package com.caldaza.vault.utils

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Both properties are mutable and read on every call; a null accessToken is interpolated into the
 * header as "Bearer null", and a null listener makes every outcome silent.
 */
class VaultApi(var accessToken: String?, var vaultCallbacks: VaultApiUserCallbacks? = null) {

    // define OkHttpClient instance
    var httpClient: OkHttpClient  = OkHttpClient()

    // callbacks (listeners) for user api
    // every method must implemented
    interface VaultApiUserCallbacks {
        @Throws(JSONException::class)
        fun onUserExists(user: JSONObject, extras: HashMap<String, Any>? = null)
        @Throws(JSONException::class)
        fun onUserNotExists()
        fun onUserInFreeTrial()
        fun onUserNotInFreeTrial()
        @Throws(JSONException::class)
        fun onUserUpdated(user: JSONObject)
        fun onUserNotUpdated()
        fun onUserCreated(firstTimeLogin: Long)
        fun onEligibilityChecked(eligible: Boolean)
        fun onRequestFail()
    }


    /**
     * GETs the user by id; a non-empty body counts as an existing user and an empty body as a
     * missing one. When extras is given, only orderId and purchaseToken are forwarded, the token
     * via toString, so an absent purchaseToken becomes the text "null".
     */
    fun checkIfUserExists(userId: String, extras: HashMap<String, Any>? = null) {
        val req = Request.Builder()
            .url("https://backend.example/vault_api/VaultUsers/$userId")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()

        httpClient.newCall(req).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                vaultCallbacks?.onRequestFail()
            }

            override fun onResponse(call: Call, response: Response) {
                // in the case the API call fails
                if(!response.isSuccessful) {
                    vaultCallbacks?.onRequestFail()
                    return
                }

                // request wasn't unsuccessful at this point
                val body = response.body?.string()!!
                if(body.isNotEmpty()) {
                    val jsonUser = JSONObject(body)
                    if(extras != null) {
                        // When extras is non-null but has no orderId key, this branch is skipped
                        // and no callback is made for the found user.
                        if(extras.containsKey("orderId")) {
                            val partialExtras = hashMapOf<String, Any>(
                                "orderId" to extras["orderId"]!!,
                                "purchaseToken" to extras["purchaseToken"].toString()
                            )
                            vaultCallbacks?.onUserExists(jsonUser, partialExtras)
                        }
                    }
                    else {
                        vaultCallbacks?.onUserExists(jsonUser)
                    }
                } else {
                    vaultCallbacks?.onUserNotExists()
                }
            }
        })
    }


    /**
     * POSTs the user JSON. Success means the response's "id" equals the sent user's "id", and
     * onUserCreated then receives the sent user's firstTimeLogin rather than a value from the
     * server. getString and getLong throw JSONException if those keys are absent.
     */
    fun createUser(user: JSONObject, extras: HashMap<String, Any>? = null) {
        val reqBody = user.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        val req = Request.Builder()
            .url("https://backend.example/vault_api/VaultUsers")
            .header("Authorization", "Bearer $accessToken")
            .post(reqBody)
            .build()

        httpClient.newCall(req).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                vaultCallbacks?.onRequestFail()
            }

            override fun onResponse(call: Call, response: Response) {
                // in the case the API call fails
                if(!response.isSuccessful) {
                    vaultCallbacks?.onRequestFail()
                    return
                }

                // check if the user was created
                val jsonBody = JSONObject(response.body?.string())

                // Example: sent id "u1" and echoed id "u1" gives onUserCreated; an echoed id "u2"
                // gives onRequestFail.
                if(jsonBody.getString("id") == user.getString("id"))
                    vaultCallbacks?.onUserCreated(user.getLong("firstTimeLogin"))
                else
                    vaultCallbacks?.onRequestFail()
            }
        })
    }


    /**
     * The body is parsed with Kotlin's String.toBoolean, which is true only for "true" ignoring
     * case. So "TRUE" means in trial, while "1" or "yes" mean not in trial. The extras parameter
     * is accepted but not read.
     */
    fun checkIfUserInTrialPeriod(userId: String, extras: HashMap<String, Any>? = null) {
        val client = this.httpClient
        val req = Request.Builder()
            .url("https://backend.example/vault_api/getValidTrail/$userId")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()

        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                vaultCallbacks?.onRequestFail()
            }

            override fun onResponse(call: Call, response: Response) {
                // in the case the API call fails
                if(!response.isSuccessful) {
                    vaultCallbacks?.onRequestFail()
                    return
                }

                // request wasn't unsuccessful at this point
                val inTrialPeriod = (response.body?.string())!!.toBoolean()

                if(inTrialPeriod)
                    vaultCallbacks?.onUserInFreeTrial()
                else
                    vaultCallbacks?.onUserNotInFreeTrial()
            }
        })
    }


    /**
     * PUTs to the path built from the user's id, which is read before the request exists, so a
     * user without "id" throws here on the caller's thread.
     */
    @Throws(JSONException::class)
    fun updateUser(user: JSONObject, extras: HashMap<String, Any>? = null) {
        val req = Request.Builder()
            .url("https://backend.example/vault_api/VaultUsers/${user.getString("id")}")
            .header("Authorization", "Bearer $accessToken")
            .put(user.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
            .build()

        httpClient.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                vaultCallbacks?.onRequestFail()
            }

            override fun onResponse(call: Call, response: Response) {
                // in the case the API call fails
                if(!response.isSuccessful) {
                    vaultCallbacks?.onRequestFail()
                    return
                }

                // request wasn't unsuccessful at this point
                val body = response.body?.string()
                val responseUser = JSONObject(body)
                // The check compares serialized strings, so the echoed user must match the sent
                // one in keys, values and key order. The same data in a different order goes to
                // onUserNotUpdated.
                if(responseUser.toString() == user.toString())
                    vaultCallbacks?.onUserUpdated(user)
                else
                    vaultCallbacks?.onUserNotUpdated()
            }
        })
    }

    /**
     * Uses the same toBoolean parsing as the trial check, so only a body of "true" in any letter
     * case yields eligible.
     */
    fun checkPurchaseEligibility(userId: String) {
        val client = this.httpClient
        val req = Request.Builder()
            .url("https://backend.example/vault_api/CheckIfPurchaseActive/$userId")
            .header("Authorization", "Bearer $accessToken")
            .get()
            .build()

        client.newCall(req).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                vaultCallbacks?.onRequestFail()
            }

            override fun onResponse(call: Call, response: Response) {
                // in the case the API call fails
                if(!response.isSuccessful) {
                    vaultCallbacks?.onRequestFail()
                    return
                }

                // request wasn't unsuccessful at this point
                // the body is only read when a listener is set
                vaultCallbacks?.onEligibilityChecked((response.body?.string())!!.toBoolean())
            }
        })
    }

}
