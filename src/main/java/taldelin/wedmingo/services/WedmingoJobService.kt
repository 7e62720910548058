/*
 * Job service that only logs when a scheduled job starts and keeps no work running.
 */
package taldelin.wedmingo.services

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log

class WedmingoJobService : JobService() {
    companion object {
        // TAG is used for logging purpose.
        private val TAG = WedmingoJobService::class.java.simpleName
    }

    override fun onStartJob(job: JobParameters): Boolean {
        Log.d(TAG, "Performing long running task in scheduled job")
        // Returning false reports the job as already finished, so no later jobFinished call is
        // expected.
        return false
    }

    override fun onStopJob(job: JobParameters): Boolean {
        return false
    }
}
