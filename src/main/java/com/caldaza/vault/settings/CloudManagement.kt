/*
 * Shows a storage-usage screen: a chart, three labels for picture, video and total size, and a
 * card that opens a 24-hour time picker. onCreate applies the theme before inflating the layout,
 * wires the views in initComponents, attaches the card listener, then registers with EventBus. A
 * first launch animates the chart, while a recreation sets its progress fields directly. A
 * LaunchPasscodeFromBackground event raises a passcode fragment tagged PASSCODE_FRAGMENT_TAG over
 * the content, and onBackPressed and onActivityResult look up that same tag.
 */
package com.caldaza.vault.settings

import android.app.TimePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView

import com.caldaza.vault.App
import com.caldaza.vault.PasscodeTestFragment
import com.caldaza.vault.R
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.utils.CMChartView
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.ThemeUtils

import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class CloudManagement : AppCompatActivity(), PasscodeTestFragment.OnFragmentInteractionListener {

    var pictureSize: TextView? = null
    var videoSize: TextView? = null
    var fullSize: TextView? = null
    var chart: CMChartView? = null
    var scheduleBackupCard: CardView? = null

    var toolbar: Toolbar? = null

    var themeUtils = ThemeUtils()
    //passcode fragment
    var passcodeFragment: PasscodeTestFragment? = null
    var PASSCODE_FRAGMENT_TAG = "passcode_fragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme has to be applied before setContentView so the inflated views pick it up.
        themeUtils.setTheme(this@CloudManagement)
        setContentView(R.layout.activity_cloud_management)
        initComponents()
        setListeners()
        // Paired with the unregister in onDestroy; without it the bus would keep delivering to,
        // and holding, a destroyed activity.
        EventBus.getDefault().register(this)
        if (savedInstanceState == null) {
            animateChart()
        } else {
            // On recreation the chart is not animated but set directly; videoProgress is stacked
            // on picProgress, so it ends at 72 + 46.8 = 118.8, with totalProgress at 360.
            chart?.picProgress = 72.0f
            chart?.videoProgress = chart?.picProgress!! + 46.8f
            chart?.totalProgress = 360f
        }


    }

    fun initComponents(){
        toolbar = findViewById(R.id.cmToolbar)
        toolbar?.navigationIcon = themeUtils.getbackIcon(this@CloudManagement)
        // The layout must contain cmToolbar, as the !! throws otherwise.
        setSupportActionBar(toolbar!!)
        toolbar?.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })
        supportActionBar?.setDisplayShowTitleEnabled(false)
        passcodeFragment = PasscodeTestFragment()

        pictureSize = findViewById(R.id.picturesSize)
        videoSize = findViewById(R.id.videoSize)
        fullSize = findViewById(R.id.fullSize)
        scheduleBackupCard = findViewById(R.id.scheduleAutomaticBackupCV)
        chart = findViewById(R.id.cmChart)
        val metrics = resources.displayMetrics
        // Portrait takes heightPixels and landscape takes widthPixels, so on a usual device the
        // chart is 30% of the longer screen side in both, e.g. 1920 × 0.3 = 576 px.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            chart?.layoutParams?.height = (metrics.heightPixels * 0.3).toInt()
        } else {
            chart?.layoutParams?.height = (metrics.widthPixels * 0.3).toInt()
        }
        // The two calls take the same figures in different orders: setStorageValues gets total,
        // picture, video, while setSizes gets picture, video, total.
        chart?.setStorageValues(100f, 20f, 13f)
        setSizes(20F, 13F, 100F)
    }

    fun animateChart(){
        chart?.animateChart()
    }


    /**
     * Method for text views, showing used storage detail.
     * pSize: size used by images and gifs.
     * vSize: size used by videos.
     * fSize: total used storage.
     * */

    fun setSizes(pSize: Float, vSize: Float, fSize: Float) {
        // String.format here uses the default locale, so 20F shows as "20.00 Mb" or, in some
        // locales, "20,00 Mb".
        pictureSize?.text = String.format("%.2f", pSize) + " Mb"
        videoSize?.text = String.format("%.2f", vSize) + " Mb"
        fullSize?.text = String.format("%.2f", fSize) + " Mb"
    }

    // MARK -> calendar things for automating backup times.
    fun displayTimePicker () {
        // The dialog opens preset to the current hour and minute, and the final true argument
        // selects 24-hour mode.
        val calender = Calendar.getInstance()
        val hour = calender.get(Calendar.HOUR_OF_DAY)
        val minutes = calender.get(Calendar.MINUTE)
        val programmableTimePicker = TimePickerDialog(this@CloudManagement, object: TimePickerDialog.OnTimeSetListener{
            override fun onTimeSet(p0: TimePicker?, hourOfDay: Int, minutes: Int) {
            }
        }, hour, minutes, true )
        programmableTimePicker.setTitle("Select time for automatic sync.")
        programmableTimePicker.show()
    }

    fun setListeners(){
        scheduleBackupCard?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                displayTimePicker()
            }
        })
    }

    //EventBus ------------------
    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground) {
        // Acts only when App.currentActivity holds this activity's localClassName, so instances
        // that are not current ignore the event.
        if (App.currentActivity == this@CloudManagement.localClassName) {
            val passcodeTestFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            //showing passcode fragment
            if (passcodeTestFragment != null && passcodeTestFragment.isVisible) {
                // An already visible lock is reused and switched back to unlock mode instead of
                // stacking a second copy.
                if (passcodeTestFragment.isVisible) {
                    (passcodeTestFragment as PasscodeTestFragment).useCase = PinLockCase.UNLOCK_APP
                    passcodeTestFragment.setInformativeText();
                }
            } else {
                // Raising the container makes the fragment draw above the chart and cards.
                findViewById<FrameLayout>(R.id.passcodeFragmentContainer).bringToFront()
                supportFragmentManager.beginTransaction()
                    .add(R.id.passcodeFragmentContainer, PasscodeTestFragment(), PASSCODE_FRAGMENT_TAG)
                    .addToBackStack(null).commitAllowingStateLoss()
                // Runs the commit at once, so a lookup by tag that follows, such as in
                // onBackPressed, already finds the fragment.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }
    //-------------------------//

    override fun onFragmentInteraction(uri: Uri) {
        //nothing
    }

    //-- Activity Override Functions-- //
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        (applicationContext as App).currActivity = localClassName
        val passcodeTestFragment =            supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        // The safe call skips forwarding when no passcode fragment has been added.
        passcodeTestFragment?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val appLockFragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        if (appLockFragment != null && appLockFragment.isVisible) {
            // While the lock is visible, Back sends the whole task to the background instead of
            // popping the fragment, so the lock cannot be dismissed this way.
            moveTaskToBack(true)
        } else super.onBackPressed()
    }

    override fun onDestroy() {
        // Unregistering before super keeps events from reaching the activity while it is being
        // torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
