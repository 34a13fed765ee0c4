package com.caldaza.vault.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.DocumentsContract
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.caldaza.vault.model_views.AlbumViewModel
import java.io.File

/**
 * Makes the backup kit: one A4 page holding the user's name and email, the master password and the
 * secret key. The page is written as a PDF to the repository's backup kit file and kept as a view
 * so it can be shown and printed as a bitmap.
 */
class PdfGenerator(private val albumViewModel: AlbumViewModel) {

    // A4 in PostScript points, the unit of a PdfDocument page.
    val PAGE_WIDTH = 595
    val PAGE_HEIGHT = 842
    // The bitmap shown and printed is drawn at twice the page size so its text stays sharp.
    val BITMAP_SCALE = 2

    private var backupKitPage: View? = null

    /**
     * Runs on the main thread, as it lays out views. The file is replaced on every call.
     */
    fun generateBackupKit(inflater: LayoutInflater, fullName: String, email: String, key: String, password: String) {
        val page = LinearLayout(inflater.context)
        page.orientation = LinearLayout.VERTICAL
        page.setBackgroundColor(Color.WHITE)
        page.setPadding(48, 48, 48, 48)

        addLine(page, "Caldaza Vault Backup Kit", 24f, true)
        addLine(page, "Keep this page in a safe place. With it you can recover the photos and videos in your vault.", 12f, false)
        addLine(page, "Name", 12f, true)
        addLine(page, fullName, 14f, false)
        addLine(page, "Email", 12f, true)
        addLine(page, email, 14f, false)
        addLine(page, "Master password", 12f, true)
        addLine(page, password, 14f, false)
        addLine(page, "Secret key", 12f, true)
        addLine(page, key, 14f, false)

        page.measure(View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(PAGE_HEIGHT, View.MeasureSpec.EXACTLY))
        page.layout(0, 0, PAGE_WIDTH, PAGE_HEIGHT)

        val document = PdfDocument()
        val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create())
        page.draw(pdfPage.canvas)
        document.finishPage(pdfPage)

        val outputStream = albumViewModel.createBackupKitFile()
        document.writeTo(outputStream)
        outputStream.close()
        document.close()

        backupKitPage = page
    }

    // Sizes are in page units (points), whatever the screen density.
    private fun addLine(page: LinearLayout, text: String, size: Float, bold: Boolean) {
        val line = TextView(page.context)
        line.text = text
        line.setTextColor(Color.BLACK)
        line.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        if (bold) line.setTypeface(line.typeface, Typeface.BOLD)
        line.setPadding(0, if (bold) 24 else 4, 0, 0)
        page.addView(line)
    }

    /**
     * Shows the page made by generateBackupKit in imageView (as a BitmapDrawable, which printing
     * needs) and returns the PDF file.
     */
    fun renderBackupKit(imageView: ImageView): File {
        val page = backupKitPage!!
        val bitmap = Bitmap.createBitmap(PAGE_WIDTH * BITMAP_SCALE, PAGE_HEIGHT * BITMAP_SCALE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(BITMAP_SCALE.toFloat(), BITMAP_SCALE.toFloat())
        page.draw(canvas)
        imageView.setImageBitmap(bitmap)

        return albumViewModel.getBackupKitFile()!!
    }

    /**
     * Copies the PDF into the folder the user picked (a document tree uri from
     * ACTION_OPEN_DOCUMENT_TREE) and returns the new document's id, which names its place, e.g.
     * "primary:Documents/vault_backup_kit.pdf".
     */
    fun saveBackupKit(treeUri: Uri, context: Context): String {
        val folderUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
            DocumentsContract.getTreeDocumentId(treeUri))
        val documentUri = DocumentsContract.createDocument(context.contentResolver, folderUri,
            "application/pdf", "vault_backup_kit.pdf")!!

        context.contentResolver.openOutputStream(documentUri)!!.use { outputStream ->
            albumViewModel.getBackupKitFile()!!.inputStream().use { it.copyTo(outputStream) }
        }
        return DocumentsContract.getDocumentId(documentUri)
    }

    /**
     * Deletes the PDF and drops the page; called whenever the user leaves the backup kit screen.
     */
    fun destroyBackupKit() {
        albumViewModel.destroyBackupKitFile()
        backupKitPage = null
    }
}
