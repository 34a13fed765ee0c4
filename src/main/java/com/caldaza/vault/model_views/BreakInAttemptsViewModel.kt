/*
 * View model over a BreakInAttemptsRepository. It exposes the repository's attempt list and
 * notification count as LiveData, and passes saving, encrypting, deleting and clearing
 * notifications on to the repository.
 */
package com.caldaza.vault.model_views

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.caldaza.vault.entities.BreakInAttemptEntity
import com.caldaza.vault.repositories.BreakInAttemptsRepository

class BreakInAttemptsViewModel(app: Application, context: Context) : AndroidViewModel(app)
{
    var biaRepository : BreakInAttemptsRepository =
            BreakInAttemptsRepository(
                app,
                context
            )

    var biaItems : LiveData<List<BreakInAttemptEntity>> =
            biaRepository.biaItems

    var notifications : LiveData<Int> =
            biaRepository.notifications

    /**
     * This is a suspend function, so it must be called from a coroutine.
     */
    suspend fun encryptBias() = biaRepository.updateEncrypted()

    fun saveBreakInAttempt(data : ByteArray, orientation: Int)
            = biaRepository.saveBreakInAttempt(data, orientation)

    fun deleteBreakInAttempts(attempts : ArrayList<BreakInAttemptEntity>)
            = biaRepository.deleteBreakInAttempt(attempts)

    fun clearNotifications() = biaRepository.clearNotifications()
}
