/*
 * Checks the app's two background entry points. The job service must be declared with the bind
 * permission the job scheduler requires, and it must report its job done when started. A
 * NotificationWorker request run through WorkManager must reach SUCCEEDED.
 */
package taldelin.wedmingo

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import taldelin.wedmingo.services.NotificationWorker
import taldelin.wedmingo.services.WedmingoJobService

class BackgroundTest : AppTestBase() {
    @Test
    fun jobServiceIsDeclaredForTheSchedulerAndRunsItsJob() {
        val declared = app.packageManager.getServiceInfo(ComponentName(app, WedmingoJobService::class.java), 0)
        assertEquals(JobService.PERMISSION_BIND, declared.permission)

        // As the job scheduler does: create the service, then start job 1 on it (done at once).
        val job = JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null)
        // Returning false from onStartJob says no work is left running, so the scheduler need not
        // wait for jobFinished.
        assertFalse(Robolectric.setupService(WedmingoJobService::class.java).onStartJob(job))
    }

    @Test
    fun notificationWorkSucceeds() {
        val request = OneTimeWorkRequest.from(NotificationWorker::class.java)
        val work = WorkManager.getInstance(app).apply { enqueue(request) }
        var state = WorkInfo.State.ENQUEUED
        // Reads the state at most 100 times, settling the looper after each read, and stops
        // reading once the state is finished. If all rounds pass without that, the assertion fails
        // with the last state seen.
        repeat(100) { if (!state.isFinished) state = work.getWorkInfoById(request.id).get().state.also { settle(1) } }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
    }
}
