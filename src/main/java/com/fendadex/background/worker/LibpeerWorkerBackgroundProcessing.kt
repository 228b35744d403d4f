/*
 * enable schedules a periodic LibpeerJobService job under one fixed id and puts the api key in its
 * extras; disable cancels that id. Because the id is fixed, enabling twice replaces the job rather
 * than adding a second one.
 */
package com.fendadex.background.worker

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle

import com.fendadex.background.BackgroundProcessing
import com.fendadex.data.AuthKeys

import java.util.concurrent.TimeUnit

/**
 * Schedules a periodic LibpeerJobService job, which brings Libpeer back up with the api key it
 * carries whenever the system runs it.
 */
internal class LibpeerWorkerBackgroundProcessing(
    private val context: Context,
    private val auth: AuthKeys,
) : BackgroundProcessing {
    /**
     * Looked up from the context on every use, not stored.
     */
    private val scheduler: JobScheduler
        get() = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    override fun enable() {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, LibpeerJobService::class.java))
            .setPeriodic(TimeUnit.MINUTES.toMillis(15))
            .setExtras(PersistableBundle().apply { putString(LibpeerJobService.EXTRA_KEY, auth.key) })
            .build()
        scheduler.schedule(job)
    }

    override fun disable() {
        scheduler.cancel(JOB_ID)
    }

    private companion object {
        const val JOB_ID = 4202
    }
}
