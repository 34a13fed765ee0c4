/*
 * Keeps an AppAuth AuthState in shared preferences as an encrypted JSON string, with the current
 * one held in memory. The constructor builds the Encryption and preferences helpers, then loads
 * any stored state. Each updateState applies a response to the in-memory state and writes it back.
 * deleteAuthState clears the stored string but leaves authState in memory as it is.
 */
package com.caldaza.vault.authentication

import android.content.Context

import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.SharedPreferencesUtil

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.TokenResponse

class AuthStateManager(context: Context) {
    private val KEY_NAME = "state"
    var authState: AuthState? = null
    private val IV_KEY = "state_iv"

    private var prefUtil: SharedPreferencesUtil? = null
    var encryption: Encryption? = null

    init {
        encryption = Encryption(context)
        prefUtil = SharedPreferencesUtil(context)
        authState = readAuthState()
    }

    fun readAuthState(): AuthState? {
        val authStateJsonStr = prefUtil?.readString(KEY_NAME, "")?: throw NullPointerException()

        // Empty string is the default when nothing is stored, so it means no saved state and
        // yields null.
        if (authStateJsonStr == ""){
            return null
        }

        encryption?.let {
            val dataJsonStr = encryption?.decryptData(authStateJsonStr, IV_KEY)
                ?: throw NullPointerException()
            return AuthState.jsonDeserialize(dataJsonStr)
        } ?: throw NullPointerException()
    }

    fun deleteAuthState(){
        prefUtil?.removeString(KEY_NAME)
    }

    fun writeAuthState(state: AuthState) {
        val serState: String?

        if (encryption != null) {
            val dataJsonStr = state.jsonSerializeString()
            // The same IV_KEY is passed to decryptData in readAuthState.
            serState = encryption!!.enctyptData(dataJsonStr, IV_KEY)
        } else {
            serState = null
        }

        prefUtil?.writeString(KEY_NAME, serState ?: throw NullPointerException())
    }

    fun updateState(authResponse: AuthorizationResponse, authException: AuthorizationException?) {
        // If authState is null, update is skipped and the next line throws, so a state must be
        // loaded or set before updating.
        authState?.update(authResponse, authException)
        writeAuthState(authState ?: throw NullPointerException())
    }

    fun updateState(tokenResponse: TokenResponse, authException: AuthorizationException?){
        authState?.update(tokenResponse, authException)
        writeAuthState(authState ?: throw NullPointerException())
    }
}
