package com.caldaza.vault.authentication

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.text.TextUtils

import com.caldaza.vault.R
import com.caldaza.vault.utils.Encryption

import java.lang.ref.WeakReference
import java.nio.charset.Charset

import okio.Buffer
import okio.buffer
import okio.source

import org.json.JSONException
import org.json.JSONObject

/**
 * Demonstrates one method for reading and accessing the client configuration from the raw resources
 * directory.
 */
class AuthConfig(context: Context) {
    /**
     * Preference file that holds the hashed PIN.
     */
    private val PREFS_NAME: String? = "auth_config"
    private val PIN_KEY: String? = "passcode"
    private val KEY_LAST_HASH: String? = "lastHash"

    var scope: String? = null
    var redirectUri: Uri? = null
    var clientId: String? = null
    var httpsRequired: Boolean? = null
    var discoveryUri: Uri? = null
    var authEndPointUri: Uri? = null
    var tokenEndPointUri: Uri? = null
    var registrationEndPointUri: Uri? = null
    var userInfoEndPointUri: Uri? = null

    var configJSON: JSONObject? = null
    var configHash: String? = null

    var sInstance = WeakReference<AuthConfig?>(null)
    var context: Context? = context
    var prefs: SharedPreferences? = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var resources: Resources? = context?.resources

    private var encryption: Encryption? = null

    init {
        encryption = Encryption(context)
        readConfiguration()
    }

    /**
     * Loads the bundled raw configuration JSON into the fields below, so it must run before any of
     * them are read. A missing required key throws JSONException.
     */
    fun readConfiguration() {
        // A null Resources makes the configuration unreadable, so this throws instead of leaving
        // the fields unset.
        val configStream = resources?.openRawResource(R.raw.auth_config)

        configStream?.let { stream ->
            val configSource = stream.source()
            val configJsonBuffer = configSource.buffer()
            val configData = Buffer()

            configJsonBuffer.readAll(configData)

            // Read from a copy, so configData still holds the bytes that the hash below is of.
            val configJsonStr = configData.clone().readString(Charset.forName("UTF-8"))
            configJSON = JSONObject(configJsonStr)
            configHash = configData.sha256().base64()
        } ?: throw NullPointerException()

        clientId = getConfigString("client_id")
        scope = getRequiredConfigString("authorization_scope")
        redirectUri = Uri.parse(getRequiredConfigString("redirect_uri"))
        // The AppName query parameter is added to the endpoint text before parsing, so every
        // authorization request carries it.
        authEndPointUri = Uri.parse(getRequiredConfigString("authorization_endpoint_uri") +"?AppName=Vault")
        tokenEndPointUri = Uri.parse(getRequiredConfigString("token_endpoint_uri"))
        userInfoEndPointUri = Uri.parse(getRequiredConfigString("user_info_endpoint_uri"))
        discoveryUri = Uri.parse(getRequiredConfigString("discovery_uri"))
        // When the key is absent, HTTPS stays required.
        httpsRequired = configJSON?.optBoolean("https_required", true)
    }

    /**
     * Returns the stored hash written by writePin, not the plain PIN. Returns an empty string when
     * no PIN has been saved.
     */
    fun readPin(): String {
        prefs?.let { prefs ->
            return prefs.getString(PIN_KEY, "") ?: throw NullPointerException()
        } ?: throw NullPointerException()
    }

    fun writePin(pin: String) {
        val editor = prefs?.edit()
        val hashedPin = encryption?.hashPin(pin)
        editor?.putString(PIN_KEY, hashedPin)
        // commit writes synchronously, so a readPin right after sees the new value.
        editor?.commit()
    }

    /**
     * Uses the same hashing as writePin, so its result can be compared with readPin.
     */
    fun hashPin(pin: String): String {
        encryption?.let { encryption ->
            return encryption.hashPin(pin) ?: throw NullPointerException()
        } ?: throw NullPointerException()
    }

    /**
     * Returns the configuration string for the given name as a String, or null if no string is
     * configured for the given name.
     */
    fun getConfigString(propName: String): String? {
        // optString gives an empty string for a missing key. After trimming, a blank value such as
        // "   " also becomes null.
        var value = configJSON?.optString(propName)?.trim()
        if (TextUtils.isEmpty(value)) {
            value = null
        }
        return value
    }

    /**
     * Returns the configuration string for the given name as a String, or throws an exception if no
     * string is configured for the given name.
     */
    @Throws(JSONException::class)
    fun getRequiredConfigString(propName: String): String {
        return configJSON?.getString(propName) ?: throw NullPointerException()
    }

    companion object {
        /**
         * Each call builds a new AuthConfig and rereads the raw resource.
         */
        fun getInstance(context: Context) = AuthConfig(context)
    }
}
