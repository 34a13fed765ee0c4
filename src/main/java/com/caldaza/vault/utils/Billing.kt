/*
 * Wraps the Play Billing client for one in-app product and keeps the pro-features flag in shared
 * preferences in step with store purchases and with the user record on the backend API.
 * initBillingClient must run first, because it sets the lateinit client, the preferences helper
 * and the purchase listener; startBillingConnection then connects and may ask the API to recheck
 * eligibility. A purchase goes from querySkuDetails to launchBillingFlow, then to the listener and
 * handlePurchase, which acknowledges it and forwards its order data through checkIfUserExists. API
 * replies arrive in the callbacks built by buildVaultApi, which write the flag and cached
 * eligibility values. All state lives in the companion object, so every caller shares one client,
 * one API instance and one context.
 */
package com.caldaza.vault.utils

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.caldaza.vault.R
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.eventClasses.RemovePurchaseButtonEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class Billing {
    companion object {
        /**
         * Overwritten by initBillingClient and by querySkuDetails with the activity's base
         * context; handlePurchase and startBillingConnection read it, and handlePurchase
         * dereferences it with !!.
         */
        var mContext: Context? = null
        /**
         * Must be set by initBillingClient before any other method uses it, or access throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var billingClient: BillingClient
        private var authManager: AuthManager? = null
        /**
         * Replaced on each successful buildVaultApi token callback and null until the first one,
         * so calls made through vaultApi?. before then do nothing.
         */
        private var vaultApi: VaultApi? = null
        private var sharedPreferencesUtil: SharedPreferencesUtil? = null
        /**
         * Holds entry 0 of the query result; launchBillingFlow reads its price.
         */
        var proFeaturesSkuDetails: SkuDetails? = null
        /**
         * The only product queried, which is why querySkuDetails takes index 0 of the result.
         */
        private val skuList = arrayListOf("caldaza.vault.pro")

        fun initBillingClient(context: Context, dialogUtils: DialogUtls) {
            sharedPreferencesUtil = SharedPreferencesUtil(context)
            authManager = AuthManager(context, false)
            // The API is built asynchronously, so vaultApi may still be null when the listener
            // first fires.
            buildVaultApi(context, dialogUtils)
            mContext = context
            billingClient = BillingClient.newBuilder(context)
                .setListener { billingResult, purchases ->
                    if (billingResult?.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        setProFeaturesState(true, context)
                        vaultApi?.checkIfUserExists(sharedPreferencesUtil?.readString(context.resources?.getString(R.string.caldaza_user_id)!!, "")!!)
                    } else purchases?.forEach {
                        handlePurchase(it, context)
                    }
                }
                .enablePendingPurchases().build()
        }

        fun startBillingConnection(context: Context) {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult?) {
                    // Only a successful setup triggers the eligibility check, which runs with the
                    // API call in a coroutine on the IO dispatcher.
                    if (billingResult?.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        val scope = CoroutineScope(Dispatchers.IO)
                        scope.launch {
                            if (needToCheckForPurchaseElg(context)) vaultApi?.checkPurchaseEligibility(sharedPreferencesUtil?.readString(mContext?.resources?.getString(R.string.caldaza_user_id)!!, "")!!)
                        }
                    }
                }
                // Reconnects at once, with no delay or retry limit.
                override fun onBillingServiceDisconnected() {
                    startBillingConnection(context)
                }
            })
        }

        fun querySkuDetails(
            activity: Activity,
            dialogDesc: String,
            dialogUtils: DialogUtls
        ) {
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            mContext = activity.baseContext
            // On OK with a non-null list, index 0 is taken, so an empty list would throw. A fresh
            // API is built, and the flow launches only after its token callback runs.
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    proFeaturesSkuDetails = skuDetailsList[0]
                    buildVaultApi(mContext!!, dialogUtils) {
                        launchBillingFlow(
                            activity,
                            proFeaturesSkuDetails,
                            dialogDesc,
                            dialogUtils
                        )
                    }
                }
            }
        }

        /**
         * Shows the purchase dialog with the product price; price!! throws if the details are
         * null. The dialog action queries owned purchases, and when the first one is PURCHASED a
         * confirmation offers to consume it and relaunch the flow.
         */
        fun launchBillingFlow(activity: Activity, proFeaturesSkuDetails: SkuDetails?, dialogDesc: String, dialogUtils: DialogUtls) {
            var purchaseToken = ""
            dialogUtils.displayVaultProRelatedDialog(DialogUtls.VaultProDialogCase.PURCHASE, dialogDesc, arrayOf({
                if (proFeaturesSkuDetails != null) {
                    val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                    if (result.purchasesList.size > 0 && result.purchasesList[0].purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Captured so the confirmation callback consumes this same token.
                        purchaseToken = result.purchasesList[0].purchaseToken
                        dialogUtils.displayConfirmationDialog("Item Already Purchased", "Vault Pro has already been purchased from your Google Account. However, this was not the Quillmark account used for the purchase. Would you like to repurchase Vault Pro for this Quillmark account?", false, {
                            val params = BillingFlowParams.newBuilder().setSkuDetails(proFeaturesSkuDetails).build()
                            // Consumption must finish with OK before the relaunch, since an item
                            // that is still owned comes back as ITEM_ALREADY_OWNED.
                            consumePurchase(purchaseToken) {
                                billingClient.launchBillingFlow(activity, params)
                            }
                        })
                    }
                    val params = BillingFlowParams.newBuilder().setSkuDetails(proFeaturesSkuDetails).build()
                    billingClient.launchBillingFlow(activity, params)
                }
            }), proFeaturesSkuDetails?.price!!)
        }

        /**
         * Only PURCHASED purchases are handled, so pending ones fall through. The flag is set to
         * YES before acknowledgement and reset to NO only if acknowledging fails.
         */
        fun handlePurchase(purchase: Purchase, context: Context) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                setProFeaturesState(true, context)
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Passing extras makes onUserExists write the order id and token into
                            // the user record before updating it.
                            vaultApi?.checkIfUserExists(
                                sharedPreferencesUtil?.readString(
                                    context.resources?.getString(
                                        R.string.caldaza_user_id
                                    )!!, ""
                                )!!,
                                hashMapOf(
                                    "orderId" to purchase.orderId,
                                    "purchaseToken" to purchase.purchaseToken,
                                    "purchaseTime" to purchase.purchaseTime
                                )
                            )
                        } else {
                            setProFeaturesState(false, context)
                        }
                    }
                } else {
                    // The API is rebuilt first, but the build finishes asynchronously, so the
                    // check below uses whatever vaultApi holds when it runs.
                    buildVaultApi(mContext!!, DialogUtls(context))
                    vaultApi?.checkIfUserExists(
                        sharedPreferencesUtil?.readString(
                            context.resources?.getString(
                                R.string.caldaza_user_id
                            )!!, ""
                        )!!,
                        hashMapOf(
                            "orderId" to purchase.orderId,
                            "purchaseToken" to purchase.purchaseToken,
                            "purchaseTime" to purchase.purchaseTime
                        )
                    )
                }
            }
        }

        /**
         * Stored as the text YES or NO under the same key that onEligibilityChecked writes.
         */
        fun setProFeaturesState(hasPro: Boolean, context: Context) {
            sharedPreferencesUtil?.writeString(context.resources?.getString(R.string.has_pro_features_key)!!, if (hasPro) "YES" else "NO")
        }

        /**
         * The callbacks capture context and dialogUtils. delegate runs only after a fresh access
         * token arrives, and an authorization error returns silently, so delegate never runs.
         */
        fun buildVaultApi(context: Context, dialogUtils: DialogUtls, delegate: () -> Unit = {}) {
            val vaultCallbacks = object : VaultApi.VaultApiUserCallbacks {
                override fun onRequestFail() {
                    dialogUtils.displayConfirmationDialog(
                        "Unexpected error",
                        "An unexpected error occurred"
                    )
                }

                override fun onUserExists(user: JSONObject, extras: HashMap<String, Any>?) {
                    if (extras != null) {
                        // The purchase date is the device clock at the moment of the update, and
                        // the price is the value cached in preferences.
                        user.put("androidPurchaseDate", System.currentTimeMillis())
                        user.put("androidOrderId", extras["orderId"]!!)
                        user.put("androidPurchaseToken", extras["purchaseToken"]!!)
                        user.put(
                            "androidProductPrice",
                            sharedPreferencesUtil?.readString(
                                context.resources?.getString(R.string.pro_features_price)!!,
                                ""
                            )
                        )
                        user.put("androidPurchaseEligible", true)
                    }
                    vaultApi?.updateUser(user)
                }

                override fun onUserNotUpdated() {

                }

                override fun onUserUpdated(user: JSONObject) {
                    // getString on a JSON null yields the text null, so a missing token turns pro
                    // off. Otherwise the button-removal event is posted and the values are cached;
                    // the first setElgFlags argument is therefore true on this path.
                    if (user.getString("androidPurchaseToken") == "null") {
                        setProFeaturesState(false, context)
                    } else {
                        EventBus.getDefault().post(RemovePurchaseButtonEvent())
                        setElgFlags(user.getString("androidPurchaseToken") != "null", user.getString("androidPurchaseDate"), context)
                    }
                }

                override fun onUserNotExists() {

                }

                override fun onUserNotInFreeTrial() {

                }

                override fun onUserInFreeTrial() {

                }

                // Writes the same key and values as setProFeaturesState.
                override fun onEligibilityChecked(eligible: Boolean) {
                    sharedPreferencesUtil?.writeString(
                        context.resources?.getString(R.string.has_pro_features_key)!!,
                        if (eligible) "YES" else "NO"
                    )
                }

                override fun onUserCreated(firstTimeLogin: Long) {

                }
            }

            // A new AuthManager is made on each call, replacing the one from initBillingClient.
            authManager = AuthManager(context, false)
            authManager?.createAuthRequest()
            authManager?.authStateManager?.authState?.performActionWithFreshTokens(authManager?.authService!!,
                object : AuthState.AuthStateAction {
                    override fun execute(accessToken: String?, idToken: String?, ex: AuthorizationException?) {
                        if (ex != null) {
                            return
                        }
                        vaultApi = VaultApi(accessToken!!, vaultCallbacks)
                        delegate()
                    }
                })

        }

        /**
         * callback runs only on OK, so any other response drops the relaunch without notice.
         */
        private fun consumePurchase(purchaseToken: String, callback: () -> Unit) {
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            billingClient.consumeAsync(params) { response, _ ->
                if (response.responseCode == BillingClient.BillingResponseCode.OK) callback()
            }
        }

        /**
         * Cached values that needToCheckForPurchaseElg reads back on the next billing connection.
         */
        private fun setElgFlags(hasPurchaseToken: Boolean, purchaseTime: String, context: Context) {
            sharedPreferencesUtil?.writeInt(context.resources.getString(R.string.has_purchase_token), if(hasPurchaseToken) 1 else 0)
            sharedPreferencesUtil?.writeString(context.resources.getString(R.string.purchase_time), purchaseTime)
        }

        /**
         * No cached token returns false, and a token without a stored time (the default null text)
         * returns true. Otherwise the elapsed milliseconds since purchaseTime are divided by
         * 2764800000 and compared with 32: for example, 64 days elapsed gives 2, so the result is
         * true.
         */
        private fun needToCheckForPurchaseElg(context: Context): Boolean {

            val hasPurchaseToken = sharedPreferencesUtil?.readInt(context.resources.getString(R.string.has_purchase_token), 0) == 1
            val purchaseTime = sharedPreferencesUtil?.readString(context.resources.getString(R.string.purchase_time), "null")

            if (!hasPurchaseToken) return false
            if (hasPurchaseToken && purchaseTime == "null") return true

            // 2764800000 ms is 32 days
            return ((System.currentTimeMillis() - purchaseTime?.toLong()!!) / 2764800000) < 32
        }
    }
}
