package com.caldaza.vault

import android.app.Activity
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.hardware.Camera
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.adapters.SettingsAdapter
import com.caldaza.vault.fragments.PasswordFragment
import com.caldaza.vault.fragments.SettingsFragment
import com.caldaza.vault.utils.SharedPreferencesUtil
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowLegacyCanvas
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import javax.imageio.ImageIO

/** The user's steps in the settings screens, and the device parts they need that Robolectric lacks. */
object SettingsHost {

    /**
     * The app closed ([closed] screens) and opened again from the launcher, the process started anew; the user
     * unlocks with the master password and the albums list shows.
     */
    fun reopen(vararg closed: ActivityController<*>): ActivityController<GalleryFolder> {
        closed.forEach { it.pause().stop().destroy() }
        App.constant = null
        Host.processStart()
        val entering = Host.launch()
        val gallery = Host.next(GalleryFolder::class.java).also { entering.pause().stop().destroy() }
        unlock(gallery.get(), Host.PASSWORD)
        Host.waitFor("the albums list") {
            gallery.get().supportFragmentManager.findFragmentByTag("passcode_fragment") == null &&
                gallery.get().supportFragmentManager.findFragmentByTag("ALBUM_FRAGMENT")?.isVisible == true
        }
        return gallery
    }

    /** Types [password] into the lock in front of [activity] and sends it with the keyboard's Done key. */
    fun unlock(activity: FragmentActivity, password: String) {
        repeat(15) { Host.idle() } // the lock lays out and settles before the user types
        Host.typePassword(activity.supportFragmentManager.findFragmentByTag("passcode_fragment") as PasswordFragment, password)
    }

    /** The trial the VaultApi server grants a new user (its stand-in refuses every trial). */
    fun inTrial() = SharedPreferencesUtil(Host.app).writeInt(Host.app.getString(R.string.in_trial_period), 1)

    /** Taps Settings in the bottom navigation; the settings list shows. */
    fun openSettings(gallery: GalleryFolder): SettingsFragment {
        gallery.findViewById<View>(R.id.settingsSection).performClick()
        Host.waitFor("the settings list") {
            gallery.supportFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT")?.isVisible == true
        }
        return gallery.supportFragmentManager.findFragmentByTag("SETTINGS_FRAGMENT") as SettingsFragment
    }

    /** The row of the settings list named [name] (or of type [type]), scrolled into view. */
    fun row(settings: SettingsFragment, name: String, type: Int = -1): View {
        val list = settings.requireView().findViewById<RecyclerView>(R.id.settingsRV)
        val position = (list.adapter as SettingsAdapter).items.indexOfFirst { it.mName == name && (type < 0 || it.mItemType == type) }
        list.scrollToPosition(position)
        Host.waitFor("row $name") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun clickRow(settings: SettingsFragment, name: String) {
        row(settings, name).performClick()
        Host.idle()
    }

    /** Types [password] into the master password dialog in front and presses Ok. */
    fun enterMasterPassword(password: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputLayout>(R.id.masterPasswordBackupKit)!!.editText!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Presses [which] button of the alert dialog in front. */
    fun pressDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        Host.idle()
    }

    /** The button [id] of the bottom sheet in front. */
    fun sheetButton(id: Int): Button = ShadowDialog.getLatestDialog().findViewById(id)

    /** A front camera on the device (the back camera is of no use to the app). */
    fun installFrontCamera() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_FRONT
            orientation = 270
        })
    }

    /** A picture as the camera hands it over: JPEG bytes of a 64 x 48 image. */
    val JPEG: ByteArray by lazy {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x40)
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** The device's document storage, with a folder the user can pick, kept under [root]. */
    fun installDocumentsProvider(root: File) {
        DeviceFolders.root = root
        Robolectric.buildContentProvider(DeviceFolders::class.java).create(ProviderInfo().apply {
            authority = DeviceFolders.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
            writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        })
    }
}

/** The device camera: Robolectric's hands over an empty picture; this one the bytes of a real JPEG. */
@Implements(Camera::class)
class FrontCamera : ShadowCamera() {
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        jpeg?.onPictureTaken(SettingsHost.JPEG, null)
    }
}

/**
 * The device's PDF engine for android.graphics.pdf.PdfDocument, which Robolectric lacks (no native PDF
 * backend; startPage throws): each page is a canvas; the PDF written holds the text drawn on it, a line per
 * text run, in Helvetica.
 */
@Implements(PdfDocument::class)
class PdfEngine {
    private val pages = ArrayList<Pair<PdfDocument.PageInfo, Canvas>>()

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        pages.add(info to canvas)
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    @RealObject
    private lateinit var document: PdfDocument

    @Implementation
    protected fun close() {
        val guard = PdfDocument::class.java.getDeclaredField("mCloseGuard").apply { isAccessible = true }.get(document)
        guard.javaClass.getMethod("close").invoke(guard)
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val objects = arrayListOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        for ((info, canvas) in pages) {
            val drawn = Shadow.extract<Any>(canvas) as ShadowLegacyCanvas
            val text = StringBuilder("BT /F1 12 Tf 14 TL 40 ${info.pageHeight - 40} Td\n")
            for (i in 0 until drawn.textHistoryCount) {
                text.append("(").append(drawn.getDrawnTextEvent(i).text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n")
            }
            text.append("ET")
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size + 2} 0 R >>")
            objects.add("<< /Length ${text.length} >>\nstream\n$text\nendstream")
        }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append(String.format("%010d 00000 n \n", it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }
}

/**
 * The device relaunching an activity (Activity.recreate). Robolectric posts its relaunch and runs it inside the
 * looper, where the new window cannot attach while frames wait for the clock (Host holds them back); here the
 * relaunch runs when asked: a frame already asked for comes due, and the new window's first frame runs at once.
 */
@Implements(Activity::class)
class Relaunch : ShadowActivity() {
    @Implementation
    override fun recreate() {
        val controller = ShadowActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(this) as ActivityController<*>
        ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay())
        ShadowChoreographer.setPaused(false)
        try {
            controller.recreate()
        } finally {
            ShadowChoreographer.setPaused(true)
        }
    }
}

/** The device's print spooler: it keeps the jobs handed to it. */
@Implements(PrintManager::class)
class PrintSpooler {
    @Implementation
    protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        jobs.add(name)
        return null
    }

    companion object {
        val jobs = ArrayList<String>()

        @Resetter
        @JvmStatic
        fun reset() = jobs.clear()
    }
}

/** The device's document storage (DocumentsProvider) over a folder of this machine; one tree, "primary:Documents". */
class DeviceFolders : DocumentsProvider() {
    companion object {
        const val AUTHORITY = "org.example.documents"
        lateinit var root: File
        val TREE: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Documents")
    }

    private fun file(id: String) = File(root, id.substringAfter(':'))

    override fun onCreate() = true

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val id = "$parentDocumentId/$displayName"
        file(id).apply { parentFile!!.mkdirs() }.createNewFile()
        return id
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)).apply { addRow(arrayOf<Any>(documentId)) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID))
}
