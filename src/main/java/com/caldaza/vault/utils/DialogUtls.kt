/*
 * Builds and shows the app's dialogs: Material alert dialogs for album names, album passwords,
 * alerts, confirmations, lockout, rating and a password prompt, plus bottom sheets for info and
 * purchase screens. The alert dialogs share one builder and, except the password prompt, a layout
 * re-inflated by refreshInputs; each method then shows or hides the name and password fields it
 * needs. Where the positive button must not close the dialog by itself, the builder gets a null
 * handler and a listener is put on the button after the dialog is shown, so code decides when to
 * dismiss. Bottom sheets are created new on each call and shown through showBottomDialog, which
 * opens them fully expanded. Callbacks passed as vararg or array delegates are picked by position,
 * so callers must pass enough of them.
 */
package com.caldaza.vault.utils

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import com.caldaza.vault.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

/**
 * Layouts are inflated and dialogs created from mContext, and the fields below always point at the
 * widgets of the most recently inflated layout.
 */
class DialogUtls (private val mContext: Context) {
    /**
     * One builder serves every dialog this instance shows, so whatever a method does not set again
     * (title, cancelable, the view) carries over from the previous call; each display method resets
     * what it depends on, and the rating dialog takes its Cancel and Later buttons off again.
     */
    private val dialogBuilder =  MaterialAlertDialogBuilder(mContext, R.style.RoundShapeTheme)

    // Generic View components for the dialog.
    private lateinit var dialogView: View
    /**
     * These lateinit fields are assigned only in refreshInputs (dialogView also in
     * displayMasterPasswordDialog); reading one before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialogSubtutle: TextView

    // Components related to album creation.
    private lateinit var albumNameView: TextInputLayout

    // Components related to album password.
    private lateinit var albumPasswordView: TextInputLayout

    /**
     * A fresh, parentless layout is inflated each time, because a view already inside an earlier
     * dialog still has a parent and cannot be added to a new one.
     */
    fun refreshInputs() {
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.new_album_dialog_view, null)
        dialogSubtutle = dialogView.findViewById(R.id.dialogSubtitle)

        albumNameView = dialogView.findViewById<TextInputLayout>(R.id.albumNameTV)
        albumPasswordView = dialogView .findViewById<TextInputLayout>(R.id.albumPasswordTV)

        // This replaces any view an earlier call left on the shared builder, including the master
        // password layout.
        dialogBuilder.setView(dialogView)
    }

    /**
     * Only the name field is shown; positiveAction receives the whole TextInputLayout so the
     * caller reads the text itself, and a null albumNames turns off the duplicate check.
     */
    fun displayDialogForNewAlbum(title: String, subtitle: String,
                                 positiveAction: (TextInputLayout) -> Unit,
                                 albumNames: ArrayList<String>?) {
        this.refreshInputs()
        dialogSubtutle.text = subtitle

        albumNameView.visibility = View.VISIBLE
        albumPasswordView.visibility = View.GONE

        dialogBuilder.setTitle(title)
        /* the click listener is still null at this point
           it should be null at this point since we override it again on
           further calls
         */
        dialogBuilder.setPositiveButton("OK",null)

        dialogBuilder.setNegativeButton("Cancel") { di, which ->
            di.dismiss()
        }

        val dialog = dialogBuilder.create()

        // Shared by the show listener and the text watcher; it stays null until the dialog is
        // shown, so before then the watcher's button calls are skipped and only the error text
        // changes.
        var button: Button? = null
        // The listener is put on the button itself rather than through the builder, so the text
        // watcher can later remove it; with no listener a tap does nothing and the dialog stays
        // open.
        dialog.setOnShowListener() {
            button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

            button?.setOnClickListener {
                // Now we are free to do as we wish with the click listener
                positiveAction(albumNameView)
                dialog.dismiss()
            }
        }

        // The same OK action as in the show listener, kept so the watcher can attach it again once
        // the name is valid.
        val positiveButtonClicked = {
            positiveAction(albumNameView)
            dialog.dismiss()
        }

        albumNameView.editText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The whole text is compared for exact equality with each name on every change; with
            // names ["Trips"], typing "Trip" keeps OK active, "Trips" sets the error and detaches
            // the listener, and "Tripss" attaches it again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // If the album name in the text field already exists, show an error
                if ((albumNames?.contains(albumNameView.editText?.text?.toString()) == true)) {
                    // Cant allow to click positive button if same name exists
                    albumNameView.error = "Album name already exists"

                    // Remove the click listener so the positive button does nothing
                    button?.setOnClickListener(null)

                } else {
                    button?.setOnClickListener {
                        positiveButtonClicked()
                    }
                    // Clear error
                    albumNameView.error = null
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        dialog.show()
    }
    /**
     * positiveAction returns whether to close: true dismisses, false leaves the dialog open so the
     * caller can, for example, set an error on the layout it was given.
     */
    fun displayDialogForAlbumPassword(title: String, subtitle: String, positiveAction: (TextInputLayout) -> Boolean) {
        this.refreshInputs()
        dialogSubtutle.text = subtitle

        albumNameView.visibility = View.GONE
        albumPasswordView.visibility = View.VISIBLE

        dialogBuilder.setTitle(title)
        /* the click listener is still null at this point
           it should be null at this point since we override it again on
           further calls
         */
        dialogBuilder.setPositiveButton("OK",null)

        dialogBuilder.setNegativeButton("Cancel") { di, which ->
            di.dismiss()
        }

        val dialog = dialogBuilder.create()

        dialog.setOnShowListener() {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (positiveAction(albumPasswordView)) {
                    dialog.dismiss()
                }
            }

        }
        dialog.show()
    }

    /**
     * The delegate defaults to doing nothing, and cancelability is turned off on this dialog
     * object only, so the shared builder's flag is left unchanged.
     */
    fun displayAlertDialog(title: String, subtitle: String, delegate: () -> Unit = {}) {
        this.refreshInputs()
        dialogSubtutle.text = subtitle

        albumNameView.visibility = View.GONE
        albumPasswordView.visibility = View.GONE

        dialogBuilder.setTitle(title)
        dialogBuilder.setPositiveButton("OK") { dialog,_ ->
            delegate()
            dialog.dismiss()
        }

        val dialog = dialogBuilder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * At least one delegate is needed, since OK dismisses and then calls delegates[0]; with two or
     * more, NO calls delegates[1], and with exactly one, Cancel only dismisses.
     */
    fun displayConfirmationDialog(title: String, subtitle: String, themed: Boolean = false, vararg delegates: () -> Unit) {
        this.refreshInputs()
        // When themed, title and subtitle are wrapped in red font markup and parsed as HTML, so
        // characters such as < in the text are read as markup too.
        dialogSubtutle.text = if (themed) {
            HtmlCompat.fromHtml("<font color='#FF0000'>$subtitle</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            subtitle
        }

        albumNameView.visibility = View.GONE
        albumPasswordView.visibility = View.GONE

        dialogBuilder.setTitle(if (themed) {
            HtmlCompat.fromHtml("<font color='#FF0000'>$title</font>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            title
        })
        dialogBuilder.setPositiveButton("OK") { dialog,_ ->
            dialog.dismiss()
            delegates[0]()
        }

        // If more than one delegates are passed, then this should be treated as confirmation.
        if (delegates.size > 1) {
            // The handler does not dismiss, but a button set through the builder closes the dialog
            // after its handler runs.
            dialogBuilder.setNegativeButton("NO") {  _ ,_ ->
                delegates[1]()
            }
        } else {
            dialogBuilder.setNegativeButton("Cancel") { dialog,_ ->
                dialog.dismiss()
            }
        }

        val dialog = dialogBuilder.create()
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * The OK handler does not dismiss explicitly; the builder button closes the dialog after
     * positiveAction returns.
     */
    fun displayDialogForPermanentLockout(title: String, subtitle: String, positiveAction: () -> Unit) {
        this.refreshInputs()
        dialogSubtutle.text = subtitle

        albumNameView.visibility = View.GONE
        albumPasswordView.visibility = View.GONE

        dialogBuilder.setTitle(title)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton("OK") { _,_ ->
            positiveAction()
        }
        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Three delegates are required: OK calls delegates[0], Cancel delegates[1] and Later
     * delegates[2], each after the dialog is dismissed.
     */
    fun displayRatingRequestDialog(title: String, subtitle: String, vararg delegates: () -> Unit) {
        this.refreshInputs()
        dialogSubtutle.text = subtitle

        albumNameView.visibility = View.GONE
        albumPasswordView.visibility = View.GONE

        dialogBuilder.setTitle(title)
        dialogBuilder.setPositiveButton("OK") { dialog,_ ->
            dialog.dismiss()
            delegates[0]()
        }

        dialogBuilder.setNegativeButton("Cancel") { dialog,_ ->
            dialog.dismiss()
            delegates[1]()
        }

        dialogBuilder.setNeutralButton("Later") {dialog, _ ->
            dialog.dismiss()
            delegates[2]()
        }

        dialogBuilder.setCancelable(false)

        val dialog = dialogBuilder.create()
        // Its Cancel and Later buttons, with their delegates, are taken off the shared builder so
        // that no later dialog shows them.
        dialogBuilder.setNegativeButton(null, null).setNeutralButton(null, null)
        dialog.show()
    }

    /**
     * Uses its own layout instead of refreshInputs, so dialogView is replaced while the album
     * fields keep pointing at the previous layout. The delegate receives the entered text and a
     * closure that dismisses the dialog; its Boolean result is ignored, and this method returns
     * false in every case.
     */
    fun displayMasterPasswordDialog(delegate: (String,() -> Unit)-> Boolean,
                                    spinner: Boolean = false) : Boolean {
        // Inflate the master password dialog view
        this.dialogView = LayoutInflater.from(mContext).inflate(R.layout.master_password_dialog, null)
        val mpInput = dialogView.findViewById<TextInputLayout>(R.id.masterPasswordBackupKit)

        val mpSpinner = dialogView.findViewById<ProgressBar>(R.id.mpSpinner)
        val valTV = dialogView.findViewById<TextView>(R.id.valMp)

        mpSpinner.visibility = View.GONE
        valTV.visibility = View.GONE

        dialogBuilder.setView(dialogView)
        dialogBuilder.setTitle("Enter password")

        dialogBuilder.setCancelable(false)

        dialogBuilder.setPositiveButton("Ok", null)
        dialogBuilder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        mpInput.editText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit clears the error, so the empty-field message goes away once typing
                // starts.
                mpInput.error = null
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        val dialog = dialogBuilder.create()
        dialog.show()
        // The button exists only after show; a listener set directly on it replaces the builder's
        // default, so OK no longer closes the dialog by itself and an empty entry can show its
        // error while it stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The double-bang throws if the layout has no EditText.
            val mpVal = mpInput.editText?.text?.toString()!!

            // MP field must not be empty
            if (mpVal == "") {
                mpInput.error = "Master Password must not be empty"
            } else {
                delegate(mpVal) {
                    dialog.dismiss()
                }
                // With spinner true the input is swapped for the progress bar and text, and the
                // dialog waits for the delegate to call its dismiss closure; otherwise it closes
                // as soon as the delegate returns.
                if (spinner) {
                    mpInput.visibility = View.GONE
                    mpSpinner.visibility = View.VISIBLE
                    valTV.visibility = View.VISIBLE
                } else {
                    dialog.dismiss()
                }
            }
        }
        return false
    }


    fun displayBackupKitInfoDialog() {
        val bottomSheetDialog = BottomSheetDialog(mContext)
        val bsView =  LayoutInflater.from(mContext).inflate(R.layout.backup_kit_info_dialog, null)
        showBottomDialog(bottomSheetDialog, bsView)
    }

    /**
     * Uses the same layout and button as the master password info sheet, but with the default
     * theme and without making the link clickable.
     */
    fun displayRepurchaseDialog(delegate: () -> Unit) {
        val bottomSheetDialog = BottomSheetDialog(mContext)
        val bsView =  LayoutInflater.from(mContext).inflate(R.layout.master_password_info_dialog, null)
        val confirmButton = bsView.findViewById<Button>(R.id.mpidButton)
        confirmButton.setOnClickListener {
            bottomSheetDialog.dismiss()
            delegate()
        }
        bottomSheetDialog.setCancelable(false)
        showBottomDialog(bottomSheetDialog, bsView)
    }

    fun displayMasterPassowrdInfoDialog(delegate: () -> Unit) {
        val bottomSheetDialog = BottomSheetDialog(mContext, R.style.AppBottomSheetDialogDangerTheme)
        val bsView =  LayoutInflater.from(mContext).inflate(R.layout.master_password_info_dialog, null)
        val confirmButton = bsView.findViewById<Button>(R.id.mpidButton)
        confirmButton.setOnClickListener {
            bottomSheetDialog.dismiss()
            delegate()
        }
        val link = bsView.findViewById<TextView>(R.id.caldazaVaultLinkDialog)
        // LinkMovementMethod makes the links in this TextView's text respond to taps.
        link.movementMethod = LinkMovementMethod.getInstance()

        bottomSheetDialog.setCancelable(false)
        showBottomDialog(bottomSheetDialog, bsView)
    }

    /**
     * TRIAL_PERIOD_EXPIRED and PURCHASE take identical steps in displayVaultProRelatedDialog; only
     * TRAIL_PERIOD shows the trial text.
     */
    enum class VaultProDialogCase {
        TRAIL_PERIOD,
        TRIAL_PERIOD_EXPIRED,
        PURCHASE
    }

    /**
     * Only delegates[0] is used, run before the sheet closes; price appears only in the two
     * purchase cases, so the default "" shows "Purchase ()".
     */
    fun displayVaultProRelatedDialog(case: VaultProDialogCase, dialogDesc: String, delegates: Array<() -> Unit>, price: String = "") {
        val bottomSheetDialog = BottomSheetDialog(mContext)
        val bsView =   LayoutInflater.from(mContext).inflate(R.layout.pro_fratures_dialog, null)

        val button = bsView.findViewById<Button>(R.id.continueButton)
        val description = bsView.findViewById<TextView>(R.id.purchaseDialogDesc)

        when (case) {
            VaultProDialogCase.TRAIL_PERIOD -> {
                val trailDesc = bsView.findViewById<TextView>(R.id.trailDialogDesc)
                // INVISIBLE hides the purchase text but keeps its space in the layout, unlike
                // GONE.
                description.visibility = View.INVISIBLE
                trailDesc.text = dialogDesc
                trailDesc.visibility = View.VISIBLE
            }
            VaultProDialogCase.TRIAL_PERIOD_EXPIRED -> {
                val cancel = bsView.findViewById<Button>(R.id.cancelPurchase)
                cancel.visibility = View.VISIBLE
                description.text = dialogDesc
                button.text = "Purchase ($price)"

                cancel.setOnClickListener {
                    bottomSheetDialog.dismiss()
                }
            }
            VaultProDialogCase.PURCHASE -> {
                val cancel = bsView.findViewById<Button>(R.id.cancelPurchase)
                cancel.visibility = View.VISIBLE
                description.text = dialogDesc
                button.text = "Purchase ($price)"

                cancel.setOnClickListener {
                    bottomSheetDialog.dismiss()
                }
            }
        }

        button.setOnClickListener {
            delegates[0]()
            bottomSheetDialog.dismiss()
        }
        showBottomDialog(bottomSheetDialog,bsView)
    }

    /**
     * The listener runs only on show, by which time setContentView has wrapped the view in the
     * sheet container; that parent carries the BottomSheetBehavior, and setting STATE_EXPANDED
     * opens the sheet at full height instead of its peek height.
     */
    private fun showBottomDialog(bottomDialog: BottomSheetDialog,  view: View) {
         bottomDialog.setOnShowListener { dialog ->
            val layout = view.parent as View
            val behaviour = BottomSheetBehavior.from(layout)
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        bottomDialog.setContentView(view)
        bottomDialog.show()
    }
}
