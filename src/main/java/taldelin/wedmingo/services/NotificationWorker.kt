/*
 * Worker whose doWork does nothing and always reports success to WorkManager.
 */
package taldelin.wedmingo.services

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {

        return Result.success()
    }
}
