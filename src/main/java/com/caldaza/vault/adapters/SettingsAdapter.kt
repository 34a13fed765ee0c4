/*
 * Shows a list of SettingModel rows in a RecyclerView, choosing one of five row layouts from each
 * item's mItemType: group headers, switch rows, normal rows, a button row and a footer with a link
 * and the pro-feature status. getItemViewType passes that type to onCreateViewHolder, which
 * inflates the layout and, for normal rows and the footer, wires the click handling or status text
 * once per holder. onBindViewHolder then fills in names, icons, badges and listeners for each
 * position. Taps and toggles go to the item's mClickedDelegate or mCheckedDelegate, and the
 * switch's starting state is read from the "night_mode" preference. The list comes from setData.
 */
package com.caldaza.vault.adapters

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.caldaza.vault.R
import com.caldaza.vault.fragments.SettingsFragment.SettingModel
import com.caldaza.vault.utils.ProFeaturesStatus
import com.caldaza.vault.utils.ProFeaturesStatusReporter
import com.caldaza.vault.utils.SharedPreferencesUtil

/**
 * This is the adapter for a recycler view.
 * In this adapter, you implement the following methods: onCreateViewHolder(),
 * getItemCount(), onBindViewHolder(), and getItemViewType()
 */
class SettingsAdapter(activity: FragmentActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //region Type Declarations
    inner class DeviderSettingViewHolder(viewHolder: View) :
        RecyclerView.ViewHolder(viewHolder) {
        /**
         * Header row, used for view type 0 and for any type not matched in onCreateViewHolder;
         * only its title is bound.
         */
        var name = viewHolder.findViewById<TextView>(R.id.settingName)
    }

    /**
     * Row for view type 2, with an icon, a title and an optional badge.
     */
    inner class NormalSettingViewHolder(viewHolder: View) :
        RecyclerView.ViewHolder(viewHolder) {
        var icon = viewHolder.findViewById<ImageView>(R.id.settingIcon)
        var name = viewHolder.findViewById<TextView>(R.id.settingName)
        var badge = viewHolder.findViewById<CardView>(R.id.badge)
        var badgeText = viewHolder.findViewById<TextView>(R.id.badgeText)

    }

    /**
     * Row for view type 1; the switch's own text is used as the title.
     */
    inner class SwitchSettingViewHolder(viewHolder: View) :
        RecyclerView.ViewHolder(viewHolder) {
        var icon = viewHolder.findViewById<ImageView>(R.id.settingIcon)
        var switch = viewHolder.findViewById<Switch>(R.id.settingSwitch)


    }

    /**
     * Footer row for view type 4; it is filled in onCreateViewHolder, and onBindViewHolder has no
     * branch for it.
     */
    inner class VisitCaldaZaViewHolder(viewHolder: View) :
        RecyclerView.ViewHolder(viewHolder) {
        var vaultLink = viewHolder.findViewById<TextView>(R.id.vaultLink)
        var usingVaultPro = viewHolder.findViewById<TextView>(R.id.usingVaultPro)
        fun setProFeatureReporter(pfr: ProFeaturesStatusReporter) {
            // OWNED shows a fixed string and IN_TRIAL shows the expiry date; any other status
            // clears the text.
            when (pfr.proFeaturesStatus) {
                ProFeaturesStatus.OWNED -> usingVaultPro.text =
                    mActivity.getString(R.string.using_vault_pro)
                ProFeaturesStatus.IN_TRIAL -> {
                    val text = mActivity.getString(R.string.trial_will_expre_on)
                    // Replaces every "~" in the string with the date from the reporter, matching
                    // case-sensitively.
                    usingVaultPro.text =
                        text.replace("~", pfr.getTrialExpirationDate(), false)
                }
                else -> usingVaultPro.text = ""
            }
        }

    }

    /**
     * Row for view type 3, a single button that runs the item's click delegate.
     */
    inner class ButtonSettingsViewHolder(viewHolder: View) : RecyclerView.ViewHolder(viewHolder) {
        var button = viewHolder.findViewById<Button>(R.id.utpButton)
    }

    //endregion
    var items = ArrayList<SettingModel>()
    /**
     * Used for string lookups in the footer row.
     */
    var mActivity: FragmentActivity = activity
    /**
     * Read during binding to find the saved "night_mode" value for the switch row.
     */
    var prefUtil: SharedPreferencesUtil = SharedPreferencesUtil(activity.baseContext)


    /**
     * This method creates a new ViewHolder object and initializes it with the
     * View.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //Create the view by inflating the layout file for each viewholder
        val settingsViewHolder: RecyclerView.ViewHolder
        // Types 1 to 4 pick a specific layout; every other value, including 0, gets the header
        // layout.
        when (viewType) {
            1 -> {
                val inflatedView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.settings_switch, parent, false)
                settingsViewHolder = SwitchSettingViewHolder(inflatedView)

            }
            2 -> {
                val inflatedView =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.settings_normal,
                        parent, false
                    )
                settingsViewHolder = NormalSettingViewHolder(inflatedView)

                inflatedView.setOnClickListener{
                    // The position is looked up when the tap happens, not when the holder is
                    // created, because a recycled holder can show a different item.
                    val position: Int = settingsViewHolder.adapterPosition
                    // The item must have a click delegate, or the !! throws.
                    items.get(position).mClickedDelegate!!.invoke()}
            }
            3 -> {
                val inflatedView =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.settings_pro_features_button,
                        parent, false
                    )
                settingsViewHolder = ButtonSettingsViewHolder(inflatedView)

            }
            4 -> {

                val inflatedView =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.visit_caldaza,
                        parent, false
                    )
                settingsViewHolder = VisitCaldaZaViewHolder(inflatedView)

                // The reporter comes from the last item in the list, not from the item being
                // shown, so the last item must carry a non-null reporter.
                val proFeaturesStatusReporter = items.last()
                    .mProFeaturesStatusReporter
                settingsViewHolder.setProFeatureReporter(proFeaturesStatusReporter!!)

                // Makes links in this text respond to taps.
                settingsViewHolder.vaultLink!!.setMovementMethod(LinkMovementMethod.getInstance())
            }
            else -> {
                val inflatedView =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.settings_group_header, parent, false)
                settingsViewHolder = DeviderSettingViewHolder(inflatedView)
            }
        }

        return settingsViewHolder
    }

    /**
     * This method returns the number of items present in the list
     */
    override fun getItemCount(): Int {
        return items.size
    }

    //region bindViewHolder
    /**
    * This method binds the data to the ViewHolder object.
    * Two steps: Retrieve the data from ItemList.  Replace the contents of
    * the view with that item.
    */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val currentSettingItem = items[position]
        // Type 4 has no branch here, so the footer keeps what onCreateViewHolder set.
        when (viewHolder.itemViewType) {
            0 -> {
                val itemHolder = viewHolder as DeviderSettingViewHolder
                itemHolder.name.text = currentSettingItem.mName //Set the content text
            }
            1 -> {
                val switchHolder = viewHolder as SwitchSettingViewHolder
                switchHolder.switch.text = currentSettingItem.mName //Set the content text

                val nightModeStatus = prefUtil!!.readString(
                    "night_mode",
                    "YES"
                )
                // The switch is on unless the saved value is exactly "NO"; if nothing is saved,
                // the default "YES" turns it on.
                val isChecked = nightModeStatus != "NO"
                switchHolder.switch?.isChecked = isChecked //set the check status

                // The listener is set after isChecked, so setting the starting state above does
                // not call this item's delegate.
                switchHolder.switch.setOnCheckedChangeListener { _, isChecked ->

                    currentSettingItem.mCheckedDelegate!!.invoke(isChecked)
                }

                // -1 means no icon, and the layout's own image stays in place.
                if (currentSettingItem.mIconPath != -1) {
                    switchHolder.icon.setImageResource(currentSettingItem.mIconPath)
                }
            }
            2 -> {
                val normalHolder = viewHolder as NormalSettingViewHolder
                normalHolder.name.text = currentSettingItem.mName //Set the content text


                // The badge is shown only when the item has badge text.
                if (currentSettingItem.mBadgeText !== null) {
                    normalHolder.badge.visibility = View.VISIBLE
                    normalHolder.badgeText.setText(currentSettingItem.mBadgeText)
                }

                if (currentSettingItem.mIconPath != -1) {
                    normalHolder.icon.setImageResource(currentSettingItem.mIconPath)
                }
                // Tapping the icon runs the same delegate as tapping the whole row.
                normalHolder.icon.setOnClickListener {
                    currentSettingItem.mClickedDelegate!!.invoke()
                }
            }
            3 -> {
                val buttonHolder = viewHolder as ButtonSettingsViewHolder
                buttonHolder.button.setOnClickListener{
                    currentSettingItem.mClickedDelegate!!.invoke()
                }
            }
        }
    }
    //endregion

    override fun getItemViewType(position: Int): Int {
        // This value picks the branch in both onCreateViewHolder and onBindViewHolder.
        return items[position].mItemType
    }

    fun setData(items: ArrayList<SettingModel>) {
        // Keeps the caller's list itself, not a copy.
        this.items = items
    }



    private fun getTrialExpiryDate() {

    }

    fun attachListeners() {

    }
}
