/*
 * Job that empties the recycle bin. onStartJob builds both view models on the application, fetches
 * the expired photos, shows a progress notification and passes the list to an AsyncTask. The task
 * deletes the photos through the photo repository on a background thread. Then, on the main
 * thread, it calls jobFinished without rescheduling and cancels the notification. Returning true
 * from onStartJob keeps the job alive until that jobFinished call.
 */
package com.caldaza.vault.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.AsyncTask

import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.utils.NotificationUtil

class ClearRecycleBinJobService: JobService(){

    var photoViewModel : PhotoViewModel? = null
    var albumViewModel: AlbumViewModel? = null
    var notiUtil: NotificationUtil? = null
    var iter:Int = 0

    override fun onStartJob(params: JobParameters?): Boolean {

        albumViewModel = AlbumViewModel(application)
        photoViewModel = PhotoViewModel(application)

        // Runs on the main thread before the task starts, and the result becomes the task's only
        // argument.
        var pics = photoViewModel?.getExpiredPhotos()

        notiUtil = NotificationUtil(this)
        notiUtil?.createNotificationWithProgressBar("Clearing Recycle Bin", "", null)
        notiUtil?.showNotification()
        DeleteExpiredPhotosAsyncTask(params!!).execute(pics)

        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {

        return false
    }

    inner class DeleteExpiredPhotosAsyncTask(var  jobParams: JobParameters ):AsyncTask<Any, Any, Any>(){

        override fun onPostExecute(result: Any?) {

            jobFinished(jobParams, false)
            notiUtil?.cancelNotification()
        }

        override fun doInBackground(vararg params: Any?): Any {

            var expiredPics = params[0] as List<PhotoEntity>
            photoViewModel?.photoRepository?.deleteHiddenPics(ArrayList(expiredPics))

            return Any()
        }

    }

}
