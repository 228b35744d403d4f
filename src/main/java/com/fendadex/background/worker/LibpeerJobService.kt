/*
 * When the system runs the job, onStartJob does all the work at once: it reads the key from the
 * extras, inits Libpeer with that key and the stored device uuid, and starts it. It then returns
 * false to end the job. A missing key or library is only logged.
 */
package com.fendadex.background.worker

import android.app.job.JobParameters
import android.app.job.JobService

import com.fendadex.FendaDex
import com.fendadex.RustyKt
import com.fendadex.infrastructure.impl.DefaultDeviceUUIDProvider

/**
 * The periodic job of background processing: inits Libpeer with the job's api key and the device
 * uuid, then starts it.
 */
internal class LibpeerJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val key = params.extras.getString(EXTRA_KEY)
        val libPeer = RustyKt.getInstance(this)
        if (key == null || libPeer == null) {
            FendaDex.logger.error(LibpeerJobService::class.simpleName, "Cannot run Libpeer: no api key or library")
            return false
        }
        libPeer.init(key, DefaultDeviceUUIDProvider(this).uuid.toString())
        libPeer.start()
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean = false

    companion object {
        const val EXTRA_KEY = "com.fendadex.background.worker.KEY"
    }
}
