/*
 * Turns the user's master password into a backup kit. After a storage-permission check it asks for
 * the password, derives a key off the main thread, and renders a PDF page into an image view. The
 * kit can then be saved to a chosen folder, printed or shared. Results from the background work
 * reach the views through a main-thread scope. The shared marker App.currentActivity decides
 * whether onStop wipes the shown kit and whether a passcode lock posted over EventBus appears
 * here.
 */
package com.caldaza.vault.settings

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.print.PrintHelper
import com.caldaza.vault.App
import com.caldaza.vault.PasscodeTestFragment
import com.caldaza.vault.R
import com.caldaza.vault.authentication.AuthManager
import com.caldaza.vault.eventClasses.LaunchPasscodeFromBackground
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.utils.PdfGenerator
import com.caldaza.vault.utils.PermisionsUtil
import com.caldaza.vault.utils.PinLockCase
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.caldaza.vault.utils.ThemeUtils
import java.io.File
import kotlin.TypeCastException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BackupKit : AppCompatActivity() {

    private var saveBackupKitButtom: ImageButton? = null
    private var printBackupKitButtom: ImageButton? = null
    private var shareBackupKitButtom: ImageButton? = null
    private var generateBackupKitButtom: Button? = null
    internal var spinner: ProgressBar? = null
    internal var infoText: TextView? = null
    private var toolbar: Toolbar? = null
    private var backupKitContainer: ImageView? = null
    private var dialogUtils: DialogUtls? = null

    private var prefUtils: SharedPreferencesUtil? = null
    private var albumViewModel: AlbumViewModel? = null
    private var encryption: Encryption? = null
    private var authManager: AuthManager? = null
    private var permissionsUtil: PermisionsUtil? = null
    private var menu: Menu? = null
    private var pdfGenerator: PdfGenerator? = null
    /**
     * Set only after a kit is rendered. The share handler dereferences it with !!, so sharing
     * relies on generation having run first.
     */
    private var bkFile: File? = null
    private var passcodeFragment: PasscodeTestFragment? = null
    /**
     * Tag under which the lock fragment is added. onBackPressed and showPasscodeFragment both look
     * the fragment up by this value.
     */
    private var PASSCODE_FRAGMENT_TAG: String? = "passcode_fragment"
    /**
     * One-shot flag, set just before the share intent starts. The next lock fragment copies it
     * into blockBioPrompt, then showPasscodeFragment clears it.
     */
    private var blockBioAuth: Boolean = false
    private val themeUtils = ThemeUtils()

    /**
     * Default-dispatcher scope for the key derivation in passDelegate. Its results reach the UI
     * through mainScope.
     */
    var backgroundScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    private var mainScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themeUtils.setTheme(this)
        setContentView(R.layout.activity_backup_kit)

        encryption = Encryption(this)
        dialogUtils = DialogUtls(this)
        prefUtils = SharedPreferencesUtil(this)
        // A NewInstanceFactory subclass is needed because AlbumViewModel takes the Application.
        // The provider keeps the same instance for this activity across configuration changes.
        albumViewModel = ViewModelProviders.of(this,
            object : ViewModelProvider.NewInstanceFactory() {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return AlbumViewModel(application) as T
                }
            })
            .get(AlbumViewModel::class.java)
        // PdfGenerator wraps the view model, so it can only be built after the provider call
        // above.
        pdfGenerator = PdfGenerator(albumViewModel!!)
        authManager = AuthManager(this)
        permissionsUtil = PermisionsUtil(this)

        // Until the matching unregister in onDestroy, LaunchPasscodeFromBackground events reach
        // onEvent.
        EventBus.getDefault().register(this)

        if (savedInstanceState == null) {
            passcodeFragment = PasscodeTestFragment()
        }

        initToolbar()
        initComponents()
        // This must follow initComponents. The listeners are attached through the button fields it
        // fills, and with null fields the safe calls would attach nothing.
        wireUpEventHandlers()
    }

    private fun initComponents() {
        generateBackupKitButtom = findViewById(R.id.buttonGenerateKit)
        printBackupKitButtom = findViewById(R.id.buttonPrintBackupKit)
        saveBackupKitButtom = findViewById(R.id.buttonSaveBackupKit)
        shareBackupKitButtom = findViewById(R.id.buttonShareBackupKit)
        spinner = findViewById(R.id.progressBarBackupKit)
        infoText = findViewById(R.id.infoText)
        backupKitContainer = findViewById(R.id.backupKitContainer)
    }

    private fun getMasterPassword() {
        // The callback starts the password check in the background and shows the validating status
        // at once. These view changes therefore appear while the key is still being derived.
        dialogUtils?.displayMasterPasswordDialog({ pass, _ ->
            backgroundScope.launch {
                passDelegate(pass)
            }
            spinner?.visibility = View.VISIBLE
            infoText?.setTextColor(Color.WHITE)
            infoText?.text = "Validating password..."
            infoText?.visibility = View.VISIBLE

            true
        })

        // These run right after the dialog is requested. They hide status left from an earlier
        // attempt, such as the red wrong-password text.
        infoText?.visibility = View.INVISIBLE
        spinner?.visibility = View.INVISIBLE
    }

    private fun wireUpEventHandlers() {

        generateBackupKitButtom?.setOnClickListener {
            // Without the storage permission, the request goes out first and the password prompt
            // waits for onRequestPermissionsResult. The external marker stops onStop and
            // showPasscodeFragment from acting on this screen while the permission dialog is up.
            if (!permissionsUtil?.checkStoragePermission()!!) {
                App.currentActivity = "External Activity"
                permissionsUtil?.getWritePermissionOnExternalStorage()
            } else {
                getMasterPassword()
            }
        }

        saveBackupKitButtom?.setOnClickListener {
            // Asks the user to pick a folder through the document-tree picker. The result comes
            // back to onActivityResult under request code 9999.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            App.currentActivity = "External Activity"
            startActivityForResult(Intent.createChooser(intent, "Choose directory"), 9999)
        }

        printBackupKitButtom?.setOnClickListener {
            App.currentActivity = "External Activity"

            val printHelper = PrintHelper(this@BackupKit)
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            // Printing needs the bitmap behind the rendered kit. A missing drawable throws
            // TypeCastException here, and the cast below expects the image view to hold a
            // BitmapDrawable.
            val bitmapDrawable = backupKitContainer?.drawable
                    ?: throw TypeCastException("null cannot be cast to non-null type android.graphics.drawable.BitmapDrawable")

            val bitmap = (bitmapDrawable as BitmapDrawable).bitmap
            printHelper.printBitmap("Backup Kit Printing", bitmap)
        }

        shareBackupKitButtom?.setOnClickListener {
            // The file is exposed as a content URI under this FileProvider authority, so the
            // receiving app reads the PDF through the provider.
            val contentUri = FileProvider.getUriForFile(
                    this@BackupKit,
                    "com.caldaza.vault.provider",
                    bkFile!!)

            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "application/pdf"

            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Marks the return from the sharing app, so the next lock screen comes up with its
            // biometric prompt blocked.
            blockBioAuth = true
            startActivity(shareIntent)
        }
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.backupKitToolbar)
        toolbar?.navigationIcon = (this.themeUtils.getbackIcon(this))

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        toolbar?.setNavigationOnClickListener {
            // Discards the generated kit, then leaves through the same Back path as the system
            // button.
            pdfGenerator?.destroyBackupKit()
            onBackPressed()
        }
    }

    private fun handleWrongPassword() {
        spinner?.visibility = View.INVISIBLE
        infoText?.setTextColor(Color.RED)
        infoText?.text = "Wrong password. Pleas try again."
    }

    /**
     * Reached on the main thread through passDelegate. It swaps the screen from input to result:
     * the generate button and status hide, and the three actions appear. The kit is rendered into
     * backupKitContainer, and the resulting file is kept in bkFile for sharing.
     */
    private fun generateBackupKit(password: String, secretKey: String) {
        infoText?.text = "Generating Backup Kit..."

        // Name and email are read with !!, so a null full name or email from AuthManager throws
        // here.
        pdfGenerator?.generateBackupKit(layoutInflater,
                authManager?.getFullName()!!, authManager?.getUserEmail()!!, secretKey, password)

        backupKitContainer?.visibility = View.VISIBLE

        generateBackupKitButtom?.visibility = View.INVISIBLE
        spinner?.visibility = View.INVISIBLE
        infoText?.visibility = View.INVISIBLE

        saveBackupKitButtom?.visibility = View.VISIBLE
        printBackupKitButtom?.visibility = View.VISIBLE
        shareBackupKitButtom?.visibility = View.VISIBLE

        bkFile = pdfGenerator?.renderBackupKit(backupKitContainer!!)
    }

    /**
     * Derives the main key from the password, user ID and email, and a null result counts as a
     * wrong password. Both outcomes touch views, so each is posted to mainScope rather than run on
     * the calling background thread. On success, the second element of the returned pair is
     * Base64-encoded without line breaks and passed with the password to generateBackupKit.
     */
    internal suspend fun passDelegate(password: String) {
        val secretKey = encryption?.getMainKeyMasterPassword(password,
            authManager?.getUserId()!!, authManager?.getUserEmail()!!, true)

        if (secretKey == null) {
            mainScope.launch {
                handleWrongPassword()
            }
        } else {
            mainScope.launch {
                generateBackupKit(password,
                    Base64.encodeToString(secretKey.second!!, Base64.NO_WRAP))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menuInflater.inflate(R.menu.backup_kit_menu, menu)

        // Item 0 opens the info dialog. Returning false leaves the click unconsumed, so normal
        // menu handling still runs.
        menu?.getItem(0)?.setOnMenuItemClickListener {
            dialogUtils?.displayBackupKitInfoDialog()
            false
        }

        this.menu = menu
        return true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request 9999 with returned data is handled. The picked tree URI goes to
        // saveBackupKit, and the location string it returns is shown in the toast.
        if (requestCode == 9999 && data != null) {
            var savedLocation = pdfGenerator?.saveBackupKit(data.data!!, this)
            Toast.makeText(this, "Saved in $savedLocation", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Back from the permission dialog, which only paused this screen: it is current again, so
        // the lock and the clearing on stop apply to it.
        App.currentActivity = this.localClassName

        // Only the write-storage result continues the flow. On grant, the base directory is
        // created first, then the password prompt opens, resuming what the generate button
        // started.
        if (permissions.isNotEmpty() && permissions[0] == android.Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                albumViewModel?.createBaseDirectory()
                getMasterPassword()
            }
        }
    }


    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
        // While the lock is up, Back moves the task to the background instead of popping the lock
        // off the back stack.
        if (fragment != null && fragment.isVisible) {
            moveTaskToBack(true)
        } else {
            super.onBackPressed()
            // Reached only when no lock is visible. While the lock is up, the task merely moves
            // back and the kit is kept.
            pdfGenerator?.destroyBackupKit()
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so a destroyed screen no longer receives lock
        // events.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()

        // Leaving for the folder picker, the print dialog or the permission dialog keeps the kit
        // on screen. Any other stop returns the screen to its pre-generation state, with the
        // placeholder image replacing the rendered kit.
        if (App.currentActivity != "External Activity") {
            shareBackupKitButtom?.visibility = View.INVISIBLE
            saveBackupKitButtom?.visibility = View.INVISIBLE
            printBackupKitButtom?.visibility = View.INVISIBLE
            generateBackupKitButtom?.visibility = View.VISIBLE
            backupKitContainer?.setImageResource(R.drawable.image_placeholder)
            backupKitContainer?.visibility = View.INVISIBLE
        }
    }

    /**
     * EventBus delivers on the posting thread by default, so this runs wherever
     * LaunchPasscodeFromBackground is posted.
     */
    @Subscribe
    fun onEvent(event: LaunchPasscodeFromBackground) {
        showPasscodeFragment()
    }
    private fun showPasscodeFragment() {

        // Only the screen named as current shows the lock. While App.currentActivity holds the
        // external marker or another screen's name, the event is ignored here.
        if (App.currentActivity == this.localClassName) {
            var fragment: Fragment? = supportFragmentManager.findFragmentByTag(PASSCODE_FRAGMENT_TAG)
            var fragmentContainer: FrameLayout? = findViewById(R.id.passcodeFragmentContainer)
            // A clickable container takes touches itself, so the kit controls underneath cannot be
            // reached through the lock.
            fragmentContainer?.isClickable = true

            // An already visible lock is reused instead of stacking a second copy. It is switched
            // to the unlock case and its text is refreshed.
            if (fragment != null && fragment.isVisible) {
                if (fragment.isVisible) {
                    (fragment as PasswordFragment).USE_CASE = PinLockCase.UNLOCK_APP;
                    fragment.blockBioPrompt = blockBioAuth
                    fragment.setInformativeText()
                }

            } else {
                // The container is raised above the other views, then a new lock is added under
                // the shared tag and placed on the back stack. commitAllowingStateLoss lets this
                // run even after state is saved, and executePendingTransactions applies it at
                // once. If that throws IllegalStateException, every activity in the task is
                // finished instead.
                fragmentContainer!!.bringToFront()
                val frag = PasswordFragment.newInstance(PinLockCase.UNLOCK_APP)
                frag.blockBioPrompt = blockBioAuth

                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.passcodeFragmentContainer, frag, PASSCODE_FRAGMENT_TAG)
                    .addToBackStack(null).commitAllowingStateLoss()

                try {
                    supportFragmentManager.executePendingTransactions()

                } catch (ise: IllegalStateException) {
                    finishAffinity()
                }
            }
            // Cleared on every pass through this branch, so the biometric block applies to one
            // lock showing only.
            blockBioAuth = false;
        }
    }
}
