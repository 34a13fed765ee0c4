/*
 * Runs an OpenID Connect sign-in through AppAuth and tracks the user's trial and purchase status
 * through VaultApi. checkAuthStatus either starts the passcode screen for an authorized user or
 * fetches the discovery configuration and asks for login. getAuthIntent builds the browser
 * request, and doTokenRequest exchanges the returned code for tokens. The user's claims, the
 * encrypted access token and the trial flags are written to shared preferences. VaultApi callbacks
 * then decide the trial state, and results are posted as EventBus events, so createAuthRequest
 * must run before any method that uses authService.
 */
package com.caldaza.vault.authentication

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.util.Base64

import androidx.browser.customtabs.CustomTabsIntent

import com.caldaza.vault.R
import com.caldaza.vault.eventClasses.LaunchLogin
import com.caldaza.vault.eventClasses.LaunchPasscode
import com.caldaza.vault.eventClasses.OnAuthFailedEvent
import com.caldaza.vault.eventClasses.VaultApiError
import com.caldaza.vault.utils.AuthCase
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.VaultApi

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.HashMap

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.connectivity.DefaultConnectionBuilder

import okio.buffer
import okio.source

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * When initVaultApi is false, VaultApi is built with no access token; doTokenRequest supplies one
 * after a first sign-in.
 */
class AuthManager(val context: Context, initVaultApi: Boolean = true)
{
    var authRequest: AuthorizationRequest? = null
    var authService: AuthorizationService? = null
    var userInfo: JSONObject? = null
    var authStateManager: AuthStateManager = AuthStateManager(context)
    var authConfig: AuthConfig = AuthConfig(context)
    /**
     * The default is overwritten in init before buildVaultApiInterface reads it.
     */
    var mInitVaultApi: Boolean = true
    private val USER_INFO_KEY_NAME: String = "user_info"
    /**
     * checkAuthStatus and doTokenRequest set this, and the VaultApi callbacks send it in
     * LaunchPasscode, so it must be set before a trial check is started.
     */
    var passcodeUseCase: PinLockCase = PinLockCase.UNLOCK_APP
    var prefUtils: SharedPreferencesUtil? = SharedPreferencesUtil(context)
    var encryption = Encryption(context)

    var vaultApi: VaultApi? = null

    /**
     * Property initializers run first, so prefUtils and encryption already exist when
     * buildVaultApiInterface calls getAccessToken.
     */
    init {
        mInitVaultApi = initVaultApi
        vaultApi = buildVaultApiInterface()
    }

    /**
     * getAuthIntent, doTokenRequest, forceRefreshToken and performActionWithFreshToken all use
     * this service, so this runs before them; disposeService releases it.
     */
    fun createAuthRequest()
    {
        // Create auth service
        authService = AuthorizationService(context)
    }

    /**
     * Returns true when a next step has started, either the passcode screen or a configuration
     * fetch, and false when the user is not authorized and there is no network.
     */
    fun checkAuthStatus(): Boolean {

        var pk: String? = null

        if(prefUtils != null)
        {
            // An empty result means no passcode key has been stored yet.
            pk = prefUtils!!.readString(context.resources.getString(R.string.password_key), "")
        }

        // A trial flag of -1 is the readInt default, meaning trial status was never recorded, so
        // that case goes through discovery and login again.
        if(authStateManager.authState != null
            && authStateManager.authState!!.isAuthorized
            && getTrialFlag() != -1)
        {
            passcodeUseCase = (if (pk == "") PinLockCase.CREATE_PIN else PinLockCase.UNLOCK_APP)

            // A stored trial is checked against the first-login time. If that time was never
            // saved, getFTL returns 0, the elapsed time exceeds seven days, and the flag drops to
            // 0.
            if(getTrialFlag() == 1)
            {
                if(!calcTrailPeriod(getFTL()))
                {
                    setTrialFlag(0)
                }
            }
            else if(getTrialFlag() == -1)
            {
                checkTrialFirstLogin()
            }

            val event = LaunchPasscode(passcodeUseCase)
            EventBus.getDefault().post(event)
            return true
        }
        else if(hasNetworkConnection())
        {
            val discoveryUri = authConfig.discoveryUri

            // The fetch is asynchronous, so true is returned before its callback reports success
            // or failure.
            AuthorizationServiceConfiguration.fetchFromUrl(
                discoveryUri!!,
                AuthorizationServiceConfiguration.RetrieveConfigurationCallback { configuration, ex ->

                    if (ex != null)
                    {
                        EventBus.getDefault().post(OnAuthFailedEvent())
                    }
                    else
                    {
                        // The new state holds only the discovered configuration and is persisted
                        // so getAuthIntent can read it.
                        authStateManager.authState = AuthState(configuration!!)

                        authStateManager.writeAuthState(authStateManager.authState!!)

                        EventBus.getDefault().post(LaunchLogin())
                    }
                },
                DefaultConnectionBuilder.INSTANCE)

            return true
        }

        return false
    }

    /**
     * Needs the configuration stored by checkAuthStatus and the service from createAuthRequest;
     * without either, a !! here throws NullPointerException.
     */
    fun getAuthIntent(authCase: AuthCase): Intent
    {
        val serviceConfig = authStateManager.authState?.authorizationServiceConfiguration!!

        val clientId = authConfig.clientId!!
        val redirectUri = authConfig.redirectUri!!
        val builder = AuthorizationRequest.Builder(
            serviceConfig,
            clientId,
            ResponseTypeValues.CODE,
            redirectUri
        )

        // The prompt value "login" asks the server to request credentials again, even if a session
        // exists.
        val req = builder.setScope(authConfig.scope)
            .setPrompt("login")

        when(authCase)
        {
            AuthCase.LOGIN ->
            {
                req.setAdditionalParameters(mapOf("AppName" to "Vault"))
            }
            AuthCase.RESET ->
            {
                // getUserEmail returns an empty string when no email was saved, and that empty
                // value is sent.
                req.setAdditionalParameters(mapOf(
                    "Email" to getUserEmail(),
                    "IsResettingPasscode" to "1",
                    "AppName" to "Vault")
                )
            }

        }

        authRequest = req.build()

        // The Custom Tabs builder is prepared with the request URI so the browser can warm it up.
        val intentBuilder: CustomTabsIntent.Builder? = authService?.createCustomTabsIntentBuilder(authRequest?.toUri())

        return authService?.getAuthorizationRequestIntent(authRequest!!, intentBuilder?.build()!!)!!
    }

    fun saveUserInfo(idToken: String)
    {
        // An ID token is a JWT, and its second dot-separated segment is the base64url-encoded JSON
        // payload holding the claims.
        val split = idToken.split(".").toTypedArray()

        val data = Base64.decode(split[1], Base64.URL_SAFE)
        val json = String(data, Charsets.UTF_8)

        // Each getString throws JSONException if uid, given_name, family_name or email is missing,
        // so a partial payload stops the save partway through.
        prefUtils?.writeString(context?.getString(R.string.caldaza_user_id)!!, JSONObject(json).getString("uid"))
        prefUtils?.writeString(context?.getString(R.string.caldaza_user_name)!!, JSONObject(json).getString("given_name"))
        prefUtils?.writeString(context?.getString(R.string.caldaza_full_name)!!, "${JSONObject(json).getString("given_name")} ${JSONObject(json).getString("family_name")}")
        prefUtils?.writeString(context?.getString(R.string.caldaza_user_email)!!, JSONObject(json).getString("email"))
        // The whole payload is kept so validateUser can later compare the "sub" claim.
        prefUtils?.writeString(USER_INFO_KEY_NAME, json)
    }

    /**
     * This getter and the three below return an empty string when nothing has been saved under
     * their key.
     */
    fun getUserName(): String
    {
        return prefUtils?.readString(context?.getString(R.string.caldaza_user_name)!!, "")!!
    }

    fun getFullName(): String
    {
        return prefUtils?.readString(context?.getString(R.string.caldaza_full_name)!!, "")!!
    }

    fun getUserEmail(): String
    {
        return prefUtils?.readString(context?.getString(R.string.caldaza_user_email)!!, "")!!
    }

    fun getUserId(): String
    {
        return prefUtils?.readString(context?.getString(R.string.caldaza_user_id)!!, "")!!
    }

    /**
     * Returns true when the exchange has started and false when the response is missing or carries
     * an error. delegate is called only on the returning-user path.
     */
    fun doTokenRequest(authResponse: AuthorizationResponse?, authEx: AuthorizationException?, delegate: (Boolean) -> Unit): Boolean?
    {
        if(authResponse != null && authEx == null)
        {
            // Kept so the state can be put back if the new token belongs to a different account.
            var oldAuthState = authStateManager.authState

            authStateManager.updateState(authResponse, authEx)

            val tokenRequest = authResponse.createTokenExchangeRequest()
            val tokenResponseCallback = AuthorizationService.TokenResponseCallback { response, ex ->

                // A refused or failed exchange gives no response: it is reported as an error.
                if (response == null) return@TokenResponseCallback handleError()

                authStateManager.updateState(response, ex)

                // The exchange must yield an ID token; otherwise this throws.
                val idToken = authStateManager.authState?.idToken!!

                val pk = prefUtils?.readString(context.resources.getString(R.string.password_key), "")
                val storedUserInfo = prefUtils?.readString(USER_INFO_KEY_NAME, "")

                // A returning user has both saved claims and a passcode. Only that case compares
                // subjects, and the first-time path stores new claims instead.
                if (storedUserInfo != "" && pk != "")
                {
                    if(validateUser(idToken))
                    {
                        delegate(true)
                    }
                    else
                    {
                        authStateManager.authState = oldAuthState

                        delegate(false)
                    }

                }
                else
                {
                    // On the first-time path the flow continues through checkTrialFirstLogin. Its
                    // VaultApi callbacks post LaunchPasscode with CREATE_PIN, and delegate is
                    // never called.
                    saveUserInfo(idToken)

                    saveAccessToken(response.accessToken!!)

                    vaultApi?.accessToken = response.accessToken!!

                    passcodeUseCase = PinLockCase.CREATE_PIN

                    checkTrialFirstLogin()
                }
            }

            authService?.performTokenRequest(
                tokenRequest,
                authStateManager.authState?.clientAuthentication!!,
                tokenResponseCallback
            )

            return true
        }

        return false
    }

    /**
     * Compares the "sub" claim stored by saveUserInfo with the one in the new token. JSONObject
     * throws on an empty stored string, so callers check for saved info first, as doTokenRequest
     * does.
     */
    fun validateUser(idToken: String): Boolean
    {
        val userInfo = prefUtils?.readString(USER_INFO_KEY_NAME, "")

        val storedSub = JSONObject(userInfo!!).getString("sub")

        val split = idToken.split(".").toTypedArray()

        val data = Base64.decode(split[1], Base64.URL_SAFE)
        val json = String(data, Charsets.UTF_8)

        val tokenSub = JSONObject(json).getString("sub")

        return storedSub == tokenSub
    }

    /**
     * Sends a refresh request with the stored refresh token. A reply updates the auth state, and a
     * missing response posts VaultApiError.
     */
    @Throws(ClientAuthentication.UnsupportedAuthenticationMethod::class)
    fun forceRefreshToken()
    {
        val clientAuth = authStateManager?.authState?.clientAuthentication
        val tokenRequest = authStateManager?.authState?.createTokenRefreshRequest()

        authService?.performTokenRequest(tokenRequest!!, clientAuth!!
        ) { response, ex -> if (response == null) handleError() else authStateManager?.updateState(response, ex)  }
    }

    /**
     * AppAuth refreshes the tokens first if they have expired, then runs the action with a current
     * access token.
     */
    fun performActionWithFreshToken(delegate: (String) -> Any)
    {
        authStateManager?.authState
            ?.performActionWithFreshTokens(authService!!, object: AuthState.AuthStateAction
            {
                override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?)
                {
                    // A failed refresh gives no access token.
                    if (accessToken == null) handleError() else delegate(accessToken)
                }
            })
    }

    /**
     * Requests the userinfo endpoint named in the discovery document. The result lands in the
     * userInfo field later, once the background task finishes.
     */
    fun getUserInfo_2()
    {

        performActionWithFreshToken { accessToken ->

            val discoveryDoc = authStateManager.authState?.authorizationServiceConfiguration?.discoveryDoc
            val url = discoveryDoc?.userinfoEndpoint.toString()

            val conn = URL(url).openConnection() as HttpURLConnection

            // send access token to endpoint
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            // Redirects are not followed, so a redirect response is not passed on with the bearer
            // header to another host.
            conn.instanceFollowRedirects = false

            NetworkOperationAsyncTask().execute(conn)
        }
    }

    /**
     * Reading, writing and hashing the PIN all go through AuthConfig.
     */
    fun getPin(): String
    {
        return authConfig.readPin()
    }

    fun setPin(pin: String)
    {
        authConfig.writePin(pin)
    }

    fun hashPin(pin: String): String
    {
        return authConfig.hashPin(pin)
    }

    fun disposeService()
    {
        authService?.dispose()
    }

    fun deleteAuthState()
    {
        authStateManager?.deleteAuthState()
    }

    /**
     * Starts the VaultApi chain that ends in onUserExists or onUserNotExists for the stored user
     * id.
     */
    fun checkTrialFirstLogin()
    {
        vaultApi?.checkIfUserExists(prefUtils?.readString(context?.resources?.getString(R.string.caldaza_user_id)!!, "")!!)
    }

    @Throws(JSONException::class)
    fun buildVaultUser(): JSONObject
    {
        val user = JSONObject()

        user.put("id", prefUtils?.readString(context?.resources?.getString(R.string.caldaza_user_id)!!, ""))
        // The creation time in milliseconds becomes the start of the seven-day trial measured by
        // calcTrailPeriod.
        user.put("firstTimeLogin", System.currentTimeMillis())
        user.put("androidProductId", "vault_pro_features")

        return user
    }

    /**
     * onUserNotExists creates the record, and onUserCreated starts a trial. onUserExists saves the
     * first-login time and then either updates the product id or checks the trial period, which
     * ends in onUserInFreeTrial or onUserNotInFreeTrial. Each of those three endings posts
     * LaunchPasscode.
     */
    fun buildVaultApiInterface(): VaultApi
    {
        val callbacks = object: VaultApi.VaultApiUserCallbacks
        {
            override fun onUserExists(user: JSONObject, extras: HashMap<String, Any>?)
            {
                saveFTL(user.getLong("firstTimeLogin"))

                // A JSON null field reads back as the text "null" from optString and getString,
                // which is why these comparisons use that text.
                if(user.optString("androidProductId", "") == "null")
                {
                    user.put("androidProductId", "vault_pro_features")
                    // After the update succeeds, onUserUpdated carries on with the trial check.
                    vaultApi?.updateUser(user)
                }
                else
                {
                    if(user.optString("androidPurchaseToken", "") != "null")
                    {
                        // A non-null purchase token marks pro features as owned.
                        prefUtils?.writeString(context.resources?.getString(R.string.has_pro_features_key)!!, "YES")
                    }

                    vaultApi?.checkIfUserInTrialPeriod(prefUtils?.readString(context?.resources?.getString(R.string.caldaza_user_id)!!, "")!!)
                }

                // getString throws if androidPurchaseToken or androidPurchaseDate is absent from
                // the user record.
                setElgFlags(
                    user.getString("androidPurchaseToken") != "null",
                    user.getString("androidPurchaseDate"),
                    context!!
                )
            }

            override fun onUserNotExists()
            {
                vaultApi?.createUser(buildVaultUser())
            }

            override fun onUserCreated(firstTimeLogin: Long)
            {
                saveFTL(firstTimeLogin)
                setTrialFlag(1)

                val event = LaunchPasscode(passcodeUseCase)
                EventBus.getDefault().post(event)
            }

            override fun onUserInFreeTrial()
            {
                setTrialFlag(1)

                val event = LaunchPasscode(passcodeUseCase)
                EventBus.getDefault().post(event)
            }

            override fun onUserNotInFreeTrial()
            {
                setTrialFlag(0)

                // Leaving the trial also sets the bia_state preference to "NO".
                prefUtils?.writeString(context?.resources?.getString(R.string.bia_state)!!, "NO")

                val event = LaunchPasscode(passcodeUseCase)
                EventBus.getDefault().post(event)
            }

            override fun onUserUpdated(user: JSONObject)
            {
                vaultApi?.checkIfUserInTrialPeriod(prefUtils?.readString(context?.resources?.getString(R.string.caldaza_user_id)!!, "")!!)

                setElgFlags(
                    user.getString("androidPurchaseToken") != "null",
                    user.getString("androidPurchaseDate"),
                    context!!
                )
            }

            override fun onUserNotUpdated() { }

            override fun onEligibilityChecked(eligible: Boolean) { }

            // Every failed VaultApi request is reported as VaultApiError.
            override fun onRequestFail()
            {
                handleError()
            }
        }

        return VaultApi(if (mInitVaultApi) getAccessToken() else null, callbacks)
    }

    /**
     * Stores whether a purchase token exists as 1 or 0, along with the purchase date exactly as
     * the server sent it.
     */
    private fun setElgFlags(hasPurchaseToken: Boolean, purchaseTime: String, context: Context)
    {
        prefUtils?.writeInt(
            context.resources.getString(R.string.has_purchase_token),
            if(hasPurchaseToken) 1 else 0
        )

        prefUtils?.writeString(
            context.resources.getString(R.string.purchase_time),
            purchaseTime
        )
    }

    /**
     * Stored as decimal text; getFTL parses it back and defaults to "0".
     */
    fun saveFTL(firstTimeLogin: Long)
    {
        prefUtils?.writeString(context.getString(R.string.first_time_login), firstTimeLogin.toString())
    }

    fun getFTL(): Long
    {
        return prefUtils?.readString(context.getString(R.string.first_time_login), "0")?.toLong()!!
    }

    /**
     * Values used are 1 for in trial and 0 for not in trial. getTrialFlag returns -1 when nothing
     * is stored.
     */
    fun setTrialFlag(flag: Int)
    {
        prefUtils?.writeInt(
            context?.resources?.getString(R.string.in_trial_period)!!,
            flag
        )
    }

    fun getTrialFlag(): Int
    {
        return prefUtils?.readInt(
            context?.resources?.getString(R.string.in_trial_period)!!,
            -1
        )!!
    }

    /**
     * The token is encrypted before storage, and getAccessToken decrypts it with the same
     * "token_iv" argument.
     */
    fun saveAccessToken(accessToken: String)
    {
        prefUtils?.writeString(
            context?.getString(R.string.access_token)!!,
            encryption.enctyptData(accessToken, "token_iv")
        )
    }

    fun getAccessToken(): String
    {
        return encryption.decryptData(
            prefUtils?.readString(context?.getString(R.string.access_token)!!, "")!!,
            "token_iv"
        )
    }

    /**
     * Despite its name, the value is elapsed milliseconds. The limit is 7×24×3600×1000 =
     * 604,800,000. For example, a login three days ago gives 259,200,000, which is below the
     * limit, so this returns true.
     */
    fun calcTrailPeriod(ftl: Long): Boolean
    {
        val hours = (System.currentTimeMillis() - ftl)

        return hours < 604_800_000 // <-- 7 DAYS
    }

    fun handleError()
    {
        EventBus.getDefault().post(VaultApiError())
    }

    /**
     * Reads the HTTP response on a background thread. onPostExecute runs on the main thread, which
     * sets userInfo.
     */
    inner class NetworkOperationAsyncTask: AsyncTask<HttpURLConnection, Unit, String>()
    {
        override fun doInBackground(vararg params: HttpURLConnection?): String
        {
            val conn: HttpURLConnection? = params[0]

            val ips = conn?.inputStream

            // The whole response body is read as one UTF-8 string.
            return ips?.source()?.buffer()?.readString(Charset.forName("UTF-8"))!!
        }

        override fun onPostExecute(result: String?)
        {
            userInfo = JSONObject(result!!)
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    fun hasNetworkConnection(): Boolean
    {
        val connectivity: ConnectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivity.activeNetworkInfo

        return networkInfo != null && networkInfo.isConnected
    }
}
