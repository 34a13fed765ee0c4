/*
 * Checks the daily recycle-bin purge from scheduling to deleted files under Robolectric. Opening
 * the gallery with a password must leave a persisted periodic job pointing at
 * ClearRecycleBinJobService, and the manifest must grant what such a job needs. The test then
 * seeds three photo rows and matching files through the repository and runs the service by hand,
 * with JobParameters built by reflection. It watches the service's notification appear and go,
 * then reads the database back through LiveData observers that block on Host.waitFor.
 */
package com.caldaza.vault

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import androidx.lifecycle.LiveData
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.repositories.DataBaseOperations
import com.caldaza.vault.services.ClearRecycleBinJobService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService
import java.io.File

/** The recycle-bin purge. */
@RunWith(RobolectricTestRunner::class)
class PurgeTest {

    @Before
    fun setUp() = Host.prepare()

    /** The parameters the device's JobScheduler hands the service (their constructor is hidden). */
    private fun jobParameters(jobId: Int): JobParameters {
        // Class.constructors lists only public constructors; the one with the most parameters is
        // taken, and if there is none maxByOrNull yields null and the !! throws.
        val constructor = JobParameters::class.java.constructors.maxByOrNull { it.parameterCount }!!
        // Arguments are filled by type: every int slot gets jobId and every boolean false. Any
        // other primitive slot would get null, which newInstance rejects with
        // IllegalArgumentException.
        val args = constructor.parameterTypes.map { when (it) { Int::class.java -> jobId; Boolean::class.java -> false; else -> null } }
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    /**
     * Blocks until this LiveData holds a value that satisfies done; what names the wait for
     * Host.waitFor.
     */
    private fun <T> LiveData<T>.until(what: String, done: (T) -> Boolean) {
        // A LiveData only delivers values while it has an active observer, so an empty observer is
        // attached first; it is never removed.
        observeForever {}
        // While nothing is loaded, value is null, null?.let gives null, and null == true is false,
        // so the wait goes on.
        Host.waitFor(what) { value?.let(done) == true }
    }

    /** GalleryFolder schedules the daily job; run, it deletes the expired bin items (files and rows) and keeps the others. */
    @Test
    fun purgeExpiredBinItems() {
        val gallery = Host.startWithPassword().get()
        // single fails if no pending job, or more than one, has id 111.
        val job = (gallery.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.single { it.id == 111 }
        assertEquals(ComponentName(gallery, ClearRecycleBinJobService::class.java), job.service)
        // The period must equal the app's ms_in_day integer resource, widened to Long to match
        // intervalMillis.
        assertEquals(gallery.resources.getInteger(R.integer.ms_in_day).toLong(), job.intervalMillis)
        assertTrue(job.isPersisted)
        // What a device's JobScheduler requires of the app for such a job.
        val pm = gallery.packageManager
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, pm.getServiceInfo(job.service, 0).permission)
        // GET_PERMISSIONS makes requestedPermissions filled in; the !! fails if the manifest
        // requests none.
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in
                pm.getPackageInfo(gallery.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

        // In the bin: one item deleted two days ago and one just now; in album 3: a restored photo.
        val dir = File(Environment.getExternalStorageDirectory(), ".caldazaVault/Trips").apply { mkdirs() }
        // One timestamp serves both bin items, so new is exactly now and old exactly two days
        // before it.
        val now = System.currentTimeMillis()
        // A timeDeleted of 0 marks the photo outside the bin: it sits in album 3. The two bin
        // items sit under album -1 and record album 3 and their file path as their origin.
        val items = listOf("old" to now - 2 * 86400000L, "new" to now, "kept" to 0L).map { (name, deleted) ->
            val file = File(dir, "$name.jpg").apply { writeText(name) }
            PhotoEntity().apply {
                photoName = name; ext = "jpg"; timeDeleted = deleted
                parentAlbumId = if (deleted == 0L) 3L else -1L
                originalParentAlbumId = if (deleted == 0L) null else 3L
                originalPath = if (deleted == 0L) "" else file.path
            }
        }
        val repository = PhotoViewModel(Host.app).photoRepository
        // get waits for the insert's result, so the rows exist before the job runs.
        repository.PhotoDatabaseOperations(repository.photoDao, DataBaseOperations.INSERT).execute(ArrayList(items)).get()

        val service = Robolectric.buildService(ClearRecycleBinJobService::class.java).create().get()
        // A true return means the work goes on after onStartJob returns, and the service must call
        // jobFinished itself later.
        assertTrue("the job goes on after onStartJob", service.onStartJob(jobParameters(111)))
        val notifications = shadowOf(gallery.getSystemService(NotificationManager::class.java))
        // Exactly one notification must be up while the purge runs.
        assertEquals("Clearing Recycle Bin", notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // ShadowJobService records the jobFinished call; waiting on it lets the background work
        // complete before anything is checked.
        Host.waitFor("the job to finish") { Shadow.extract<ShadowJobService>(service).isJobFinished }
        assertTrue(notifications.allNotifications.isEmpty())

        // Album id -1 selects the bin's rows: only new may remain there, and old must be gone.
        PhotoViewModel(Host.app, -1L).allPhotos!!.until("only the new item in the bin") { it.map { p -> p.photoName } == listOf("new") }
        PhotoViewModel(Host.app, 3L).allPhotos!!.until("the album's photo") { it.map { p -> p.photoName } == listOf("kept") }
        // The purge removes the expired item's file as well as its row, but not the files of the
        // rows it keeps.
        assertFalse(File(dir, "old.jpg").exists())
        assertTrue(File(dir, "new.jpg").exists() && File(dir, "kept.jpg").exists())
    }
}
