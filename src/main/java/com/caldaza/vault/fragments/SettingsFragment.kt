/*
 * Shows the Settings screen as a RecyclerView of SettingModel rows, each with a type code and
 * click or switch callbacks. onCreate builds the helpers and fills the row list once. onCreateView
 * then hands the list to a SettingsAdapter and creates the dialog helper, view model and
 * AuthManager, which the callbacks read later when tapped. Erasing everything checks the master
 * password on backgroundScope and shows dialogs on mainScope. A storage-permission request parks
 * its intent in pendingIntent until onRequestPermissionsResult, and a RemovePurchaseButtonEvent
 * from EventBus drops the first row.
 */
package com.caldaza.vault.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caldaza.vault.Album
import com.caldaza.vault.App
import com.caldaza.vault.R
import com.caldaza.vault.adapters.SettingsAdapter
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.eventClasses.RemovePurchaseButtonEvent
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.settings.AuthenticationType
import com.caldaza.vault.settings.BackupKit
import com.caldaza.vault.settings.BreakInAttempts
import com.caldaza.vault.settings.PrivacyPolicy
import com.caldaza.vault.settings.TermsOfUse
import com.caldaza.vault.utils.Billing
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.ProFeaturesStatus
import com.caldaza.vault.utils.ProFeaturesStatusReporter
import com.caldaza.vault.utils.SharedPreferencesUtil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * [Fragment] subclass.
 * Use the [SettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */

class SettingsFragment : Fragment() {

    // TODO: Rename and change types of parameters
    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnSettingsFragmentInteractionListener? = null
    private var settingsRV: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null
    private var mAdapter: SettingsAdapter? = null
    /**
     * Row order is display order; when the purchase row is added it sits at index 0, which onEvent
     * depends on.
     */
    private var settingsItems: ArrayList<SettingModel> = ArrayList()

    private var sharedPreferencesUtil: SharedPreferencesUtil? = null
    private var encryption: Encryption? = null
    internal var dialogUtls: DialogUtls? = null
    private var permissionUtils: PermisionsUtil? = null
    /**
     * Separate instance built from the base context; it alone reads and writes the night mode key.
     */
    private var prefUtils: SharedPreferencesUtil? = null
    private var proFeaturesStatusReporter: ProFeaturesStatusReporter? = null

    //  Night mode
    private var mNightMode: String? = null
    /**
     * Preference key holding "YES" or "NO"; when unset, onCreate reads "YES", which selects the
     * white icon set.
     */
    private val KEY = "night_mode"

    /**
     * Request code handed to requestPermissions; onRequestPermissionsResult matches on the
     * permission name, not this code.
     */
    private val WRITE_EXTERNAL_STORAGE = 2
    /**
     * Intent waiting for the storage grant; set by the recycle bin row and launched from
     * onRequestPermissionsResult.
     */
    var pendingIntent: Intent? = null


    internal var albumViewModel: AlbumViewModel? = null

    private var authManager: AuthManager? = null

    /**
     * The password check runs on backgroundScope, and its resulting dialogs are posted to
     * mainScope because dialogs need the main thread.
     */
    internal var backgroundScope = CoroutineScope(Dispatchers.Default)
    private var mainScope = CoroutineScope(Dispatchers.Main)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            param1 = arguments!!.getString(ARG_PARAM1)
            param2 = arguments!!.getString(ARG_PARAM2)
        }

        prefUtils = SharedPreferencesUtil(activity!!.baseContext)
        // Read before createItems, because every themed icon choice in the rows depends on this
        // value.
        mNightMode = prefUtils!!.readString(KEY, "YES")
        sharedPreferencesUtil = SharedPreferencesUtil(activity!!)
        encryption = Encryption(activity!!.baseContext)
        permissionUtils = PermisionsUtil(activity!!)
        proFeaturesStatusReporter = ProFeaturesStatusReporter(activity!!)

        // Fills the list only while it is empty, so rows are never appended twice to this
        // instance's list.
        if (settingsItems.size == 0) {
            createItems()
        }

        // Paired with unregister in onDestroy, so onEvent receives events for the whole created
        // lifetime.
        EventBus.getDefault().register(this)

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, null)

        settingsRV = view.findViewById(R.id.settingsRV)
        mLayoutManager = LinearLayoutManager(activity)
        mAdapter = SettingsAdapter(activity!!)
        dialogUtls = DialogUtls(context!!)

        // A custom factory is needed because AlbumViewModel takes the Application; the model is
        // scoped to this fragment.
        albumViewModel = ViewModelProviders.of(this, object : ViewModelProvider.NewInstanceFactory() {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AlbumViewModel(activity!!.application) as T
            }
        })
                .get(AlbumViewModel::class.java)

        authManager = AuthManager(activity!!.baseContext)


        mAdapter?.setData(settingsItems)
        if (settingsRV != null) {
            settingsRV!!.layoutManager = mLayoutManager!!
            settingsRV!!.adapter = mAdapter
        }


        return view
    }

    // TODO: Rename method, update argument and hook method into UI event
    fun onButtonPressed(uri: Uri) {
        if (listener != null) {
            listener!!.onFragmentInteraction(uri)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener interface; any other host makes attach throw.
        if (context is OnSettingsFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }


    /**
     * Called from backgroundScope. It derives the main key from the entered password plus the user
     * id and email, and a null key means the password is wrong. The password dialog is dismissed
     * first; each outcome then shows its dialog on mainScope.
     */
    internal fun passDelegate(password: String, dismissDelegate: () -> Unit) {
        val mainKey = encryption?.getMainKeyMasterPassword(password, authManager?.getUserId()!!, authManager?.getUserEmail()!!, true)
        dismissDelegate.invoke()

        if (mainKey == null) {

            mainScope.launch {
                handleWrongPassword()
            }

        } else {

            mainScope.launch {
                deleteEverything()
            }
        }

    }

    private fun handleWrongPassword() {
        dialogUtls?.displayAlertDialog("Wrong Master Password",
                "The Master Password entered is not correct")
    }

    /**
     * A second confirmation after a correct password. On confirm, the view model deletes all data
     * and its completion callback finishes and removes the task.
     */
    private fun deleteEverything() {
        dialogUtls?.displayConfirmationDialog("Delete Everything",
                "Everything inside Vault will be deleted permanently. Continue?",
                true, {

            albumViewModel?.deleteEverything({
                // Close the app.
                activity?.finishAndRemoveTask()
            })
        })
    }

    /**
     * Only the first permission and result are checked. If storage write was granted and the
     * recycle bin row parked an intent, that intent starts now. App.currentActivity is then set to
     * the host's class name, replacing "External Activity".
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if ((permissions[0] == "android.permission.WRITE_EXTERNAL_STORAGE") && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            if (pendingIntent != null) {
                startActivity(pendingIntent)
                App.currentActivity = activity?.localClassName!!
            }
        }

    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnSettingsFragmentInteractionListener {
        // TODO: Update argument type and name
        fun onFragmentInteraction(uri: Uri)
    }


    /**
     * Defines each row's callback as a lambda and appends rows in display order. Type 0 rows are
     * headers, type 1 is the theme switch and type 2 rows are plain items. Type 3 is the purchase
     * row, and type 4 is the trial row added last.
     */
    fun createItems() {

        // Stores the switch state as "YES" or "NO", then recreates the host activity so the value
        // is read again on the next onCreate.
        val themeDelegate: (Boolean) -> Unit = {
            //  Check if switch is on o off

            if (it) {
                prefUtils?.writeString(KEY, "YES")
            } else {
                prefUtils?.writeString(KEY, "NO")
            }

            activity?.recreate()

        }

        // Only TRIAL_EXPIRED leads to the purchase flow, with a description joined from two string
        // resources; every other status opens BreakInAttempts.
        val biaItem: () -> Unit = {

            if (proFeaturesStatusReporter?.proFeaturesStatus == ProFeaturesStatus.TRIAL_EXPIRED) {

                val desc = activity?.resources?.getString(R.string.bia_purchase_click_desc) +
                        activity?.resources?.getString(R.string.purchase_general_desc)

                Billing.querySkuDetails(activity!!, desc, dialogUtls!!)


            } else {

                val biaIntent = Intent(activity, BreakInAttempts::class.java)
                startActivity(biaIntent)

            }


        }

        // If the storage permission is missing, the recycle bin intent is parked in pendingIntent
        // and the permission is requested. App.currentActivity is marked "External Activity" while
        // the system prompt is showing.
        val albumItem: () -> Unit = {

            val recycleBinIntent = Intent(activity, Album::class.java)
            val hasPermission = permissionUtils?.checkStoragePermission()!!

            if (hasPermission) {
                startActivity(recycleBinIntent)
            } else {
                App.currentActivity = "External Activity"
                pendingIntent = recycleBinIntent
                requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), WRITE_EXTERNAL_STORAGE)
            }
        }

        // The dialog callback starts passDelegate on backgroundScope and returns true at once,
        // before the password check has finished.
        val deleteEverythingDelegate: () -> Unit = {
            dialogUtls?.displayMasterPasswordDialog({ pass, dismissDelegate ->
                backgroundScope.launch {
                    passDelegate(pass, dismissDelegate)
                }
                true
            }, true)
        }

        val authenticationTypeDelegate: () -> Unit = {
            val authIntent = Intent(activity, AuthenticationType::class.java)
            startActivity(authIntent)
        }

        val privacyPolicyDelegate: () -> Unit = {
            val privacyPolicyIntent = Intent(activity, PrivacyPolicy::class.java)
            startActivity(privacyPolicyIntent)
        }

        val termsOfUseDelegate: () -> Unit = {
            val termsOfUseIntent = Intent(activity, TermsOfUse::class.java)
            startActivity(termsOfUseIntent)
        }

        // Reads the active network from ConnectivityManager; only a connected device starts
        // querySkuDetails, and otherwise an alert is shown.
        val upgradeToPro: () -> Unit = {

            val cm = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            val isConnected: Boolean = activeNetwork?.isConnected == true


            if (isConnected) {
                Billing.querySkuDetails(activity!!, activity?.resources?.getString(R.string.purchase_button_click_desc)!!, dialogUtls!!)

            } else {

                dialogUtls?.displayAlertDialog("No network connection",
                        "There is not internet connection. Please, connect to a network to resume the purchase.")

            }


        }

        val backupKitDelegate: () -> Unit = {
            val backupIntent = Intent(activity, BackupKit::class.java)
            startActivity(backupIntent)
        }

        // Tries the market: URI first; if no activity can handle it, falls back to the web store
        // URL for the same package name.
        val openPlayStore: () -> Unit = {

            var appPackageName = activity?.packageName // getPackageName() from Context or Activity object
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }

        }


        //  PURCHASE
        if (proFeaturesStatusReporter?.proFeaturesStatus != ProFeaturesStatus.OWNED) {

            // Added before every other row, so it lands at index 0, where onEvent removes it.
            settingsItems.add(SettingModel(mItemType = 3, mClickedDelegate = upgradeToPro))
        }


        //  Theming
        settingsItems.add(SettingModel(mItemType = 0, mName = "Theming"))

        // mNightMode "NO" picks the black icon; any other value, including the default "YES",
        // picks the white one. The same rule applies to the rows below.
        val darkMode = SettingModel(mItemType = 1,
                mName = "Dark theme",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_brightness_medium_black_24dp else R.drawable.ic_brightness_medium_white_24dp,
                mCheckedDelegate = themeDelegate)
        settingsItems.add(darkMode)

        //  File management
        settingsItems.add(SettingModel(mItemType = 0, mName = "File management"))

        val albumSettings = SettingModel(mItemType = 2, mName = "Recycle bin",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_delete_black_24dp else R.drawable.ic_delete_white_24dp,
                mClickedDelegate = albumItem)
        settingsItems.add(albumSettings)

        // No click delegate, so tapping runs the default empty lambda; only the "Coming Soon"
        // badge marks it.
        val cloudManagement = SettingModel(mItemType = 2,
                mName = "Cloud management",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_cloud_black_24dp else R.drawable.ic_cloud_white_24dp,
                mBadgeText = "Coming Soon")
        settingsItems.add(cloudManagement)

        // Uses the same black icon whatever the theme.
        val eraseEverything = SettingModel(mItemType = 2,
                mName = "Erase everything",
                mIconPath = R.drawable.ic_delete_forever_black_24dp,
                mClickedDelegate = deleteEverythingDelegate)
        settingsItems.add(eraseEverything)

        //  Security
        settingsItems.add(SettingModel(mItemType = 0, mName = "Security"))

        val authenticationType = SettingModel(mItemType = 2,
                mName = "Authentication type",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_dialpad_black_24dp else R.drawable.ic_dialpad_white_24dp,
                mClickedDelegate = authenticationTypeDelegate)
        settingsItems.add(authenticationType)

        // The PRO badge is always shown; whether a tap opens the screen or the purchase flow is
        // decided in biaItem.
        val breakIns = SettingModel(mItemType = 2, mName = "Break-in attempts",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_incognito_black else R.drawable.ic_incognito_white,
                mClickedDelegate = biaItem,
                mBadgeText = "PRO")
        settingsItems.add(breakIns)

        val backupKit = SettingModel(mItemType = 2, mName = "Backup kit",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_backupkit_black else R.drawable.ic_backupkit_white,
                mClickedDelegate = backupKitDelegate)
        settingsItems.add(backupKit)

        //  Legal and terms
        settingsItems.add(SettingModel(mItemType = 0, mName = "Legal and terms"))

        val termsAndConditions = SettingModel(mItemType = 2, mName = "Terms & Conditions",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_sort_black_24dp else R.drawable.ic_sort_white_24dp,
                mClickedDelegate = termsOfUseDelegate)
        settingsItems.add(termsAndConditions)

        val privacy = SettingModel(mItemType = 2, mName = "Privacy policy",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_terms_black else R.drawable.ic_terms_white,
                mClickedDelegate = privacyPolicyDelegate)
        settingsItems.add(privacy)

        val review = SettingModel(mItemType = 2, mName = "Review Vault",
                mIconPath = if (mNightMode == "NO") R.drawable.ic_playstore_black else R.drawable.ic_playstore_white,
                mClickedDelegate = openPlayStore)
        // After this row, the trial row is appended last, built from the status reporter.
        settingsItems.add(review)

        //  TRIAL PERIOD
        settingsItems.add(SettingModel(mItemType = 4,
                mProFeaturesStatusReporter = proFeaturesStatusReporter))

    }

    /**
     * Runs on the main thread. It removes the row at index 0, which createItems fills with the
     * purchase row whenever the features are not OWNED.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RemovePurchaseButtonEvent) {

        //  Remove the setting item
        mAdapter?.items?.removeAt(0)
        mAdapter?.notifyItemRemoved(0)

    }


    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SettingsFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): SettingsFragment {
            // The parameters go into the arguments bundle, which onCreate reads into param1 and
            // param2.
            val fragment = SettingsFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }


    /**
     * Declared inner, so each row holds a reference to this fragment. By default a row has an
     * empty name, icon -1, no-op callbacks and no badge or reporter.
     */
    inner class SettingModel(
               var mItemType: Int,              //  0 for header, 1 for switch, 2 for normal item
               var mName: String = "",
               var mIconPath: Int = -1,
               var mCheckedDelegate: (Boolean) -> Unit = {},
               var mClickedDelegate: () -> Unit = {},
               var mBadgeText: String? = null,
               var mProFeaturesStatusReporter: ProFeaturesStatusReporter? = null)
}
