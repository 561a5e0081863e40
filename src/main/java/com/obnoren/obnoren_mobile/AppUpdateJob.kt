/*
 * Runs the armed update install off the main thread as a scheduled job, then reports the job
 * finished with no reschedule once the install call returns.
 */
package com.obnoren.obnoren_mobile

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/**
 * Runs the armed update install on a background thread and reports the job as
 * finished without a reschedule once it returns.
 */
class AppUpdateJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "app-update-job") {
            AppUpdateInstaller.runArmed(applicationContext)
            jobFinished(params, false)
        }
        // Work continues on the worker thread until jobFinished is called.
        return true
    }

    /**
     * Returning false asks the system not to reschedule the job if it stops it early.
     */
    override fun onStopJob(params: JobParameters): Boolean = false
}
