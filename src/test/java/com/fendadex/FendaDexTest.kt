/*
 * Robolectric tests of the FendaDex SDK against a TestSemaphore on a local port, judged only by
 * side effects: the queries the semaphore received, pending JobScheduler jobs, service starts the
 * app requested and the lines RustyKt logs. startAndWait turns the two-handler start into one
 * outcome and fails if a second outcome follows. Several tests also set the permit's timing
 * through the semaphore's delay answers and response pause.
 */
package com.fendadex

import android.Manifest
import android.app.Notification
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import com.fendadex.background.worker.LibpeerJobService
import com.fendadex.data.AuthKeys
import com.fendadex.data.ConnectionParams
import com.fendadex.data.LibpeerServiceNotificationParams
import com.fendadex.data.SemaphoreDebugInfo
import com.fendadex.foreground.LibpeerService
import com.fendadex.infrastructure.impl.JavaNetSemaphoreClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FendaDexTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read again on each use, so every check sees the scheduler's jobs at that moment.
     */
    private val jobs get() = (app.getSystemService(JobScheduler::class.java) as JobScheduler).allPendingJobs
    /**
     * Every RustyKt call logged under its tag, oldest first, so last() is the most recent call.
     */
    private val libpeerLog get() = ShadowLog.getLogsForTag(RustyKt.TAG).map { it.msg }

    private fun grantServicePermissions() = shadowOf(app).grantPermissions(
        Manifest.permission.FOREGROUND_SERVICE,
        Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
    )

    /** Starts and waits for the handler, which must hear once; null on success. */
    private fun FendaDex.startAndWait(): Throwable? {
        val outcomes = LinkedBlockingQueue<Any>()
        // Success adds Unit and failure adds the throwable, so one queue holds outcomes of either
        // kind in the order they arrive.
        start({ outcomes += Unit }, { outcomes += it })
        val outcome = outcomes.poll(10, TimeUnit.SECONDS)
        assertNotNull(outcome)
        // A second outcome within 300 ms of the first fails the test.
        assertNull(outcomes.poll(300, TimeUnit.MILLISECONDS))
        // Unit fails the as? cast, so success gives null.
        return outcome as? Throwable
    }

    @Test
    fun grantedStartRunsLibpeerInLibpeerServiceWithTheGivenNotification() {
        // With both permissions granted, the SDK takes the foreground path, marked fg in the
        // permit query.
        grantServicePermissions()
        TestSemaphore(TestSemaphore.GRANTED).use { semaphore ->
            val sdk = FendaDex(app, "key-1", true, semaphore.environment)
            sdk.setLibpeerServiceNotificationParams(LibpeerServiceNotificationParams.Builder().setTitle("Sharing").build())
            assertNull(sdk.startAndWait())
            assertTrue(sdk.isInitialized)
            // single() also proves that exactly one permit request was made.
            assertEquals("fg", semaphore.queries.single()["launchType"])
            // The init line carries the api key and the uuid the SDK reports, so both reached
            // Libpeer.
            assertTrue(libpeerLog.contains("init: key=key-1 uuid=${sdk.deviceUUID}"))

            // Robolectric only records the start request, so the test builds and runs the service
            // from that intent.
            val intent = shadowOf(app).nextStartedService
            assertEquals(LibpeerService::class.java.name, intent.component?.className)
            val service = Robolectric.buildService(LibpeerService::class.java, intent).create().startCommand(0, 1).get()
            val notification = shadowOf(service).lastForegroundNotification
            assertEquals("Sharing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            // Once the service has run, the latest Libpeer call is a start.
            assertTrue(libpeerLog.last().startsWith("start:"))
            // No fallback job is scheduled while the foreground path works.
            assertTrue(jobs.isEmpty())

            // A failed promotion makes the SDK fall back to background processing.
            app.sendBroadcast(Intent(LibpeerService.ACTION_PROMOTING_TO_FOREGROUND_FAILED).setPackage(app.packageName))
            // Idling the main looper delivers the broadcast to its receiver before the jobs are
            // counted.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, jobs.size)
        }
    }

    @Test
    fun startWithoutServicePermissionsRunsInBackgroundAndStopEndsIt() {
        TestSemaphore(TestSemaphore.GRANTED).use { semaphore ->
            val sdk = FendaDex.create(app, "key-1", true, semaphore.environment)
            assertNull(sdk.startAndWait())
            // Without the foreground-service permissions, the request is marked bg.
            assertEquals("bg", semaphore.queries.single()["launchType"])
            // The job carries the api key that LibpeerJobService reads when the system runs it.
            assertEquals("key-1", jobs.single().extras.getString(LibpeerJobService.EXTRA_KEY))
            assertTrue(libpeerLog.last().startsWith("start:"))

            // Once initialized, a start asks the semaphore nothing more.
            assertNull(sdk.startAndWait())
            assertEquals(1, semaphore.queries.size)

            sdk.stop()
            assertTrue(jobs.isEmpty())
            assertEquals("stop: stopped", libpeerLog.last())
        }
    }

    @Test
    fun refusalsAndErrorsReachTheFailureHandler() {
        TestSemaphore("""{"connect": false}""").use { semaphore ->
            val withoutEula = FendaDex(app, "key-1", false, semaphore.environment).startAndWait()
            assertEquals("EULA not accepted", withoutEula?.message)
            assertTrue(semaphore.queries.isEmpty())

            val sdk = FendaDex(app, "key-1", true, semaphore.environment)
            // connect false with no delay is a final refusal: SemaphoreError.denied wrapped as a
            // semaphore error, which is why the check uses contains.
            assertTrue(sdk.startAndWait()!!.message!!.contains("permission denied"))
            assertFalse(sdk.isInitialized)
        }
        // A non-200 status with a body that is not JSON ends as a network error, not as a refusal.
        TestSemaphore("busy", status = 503).use { semaphore ->
            val error = FendaDex(app, "key-1", true, semaphore.environment).startAndWait()
            assertTrue(error!!.message!!.contains("network error"))
        }
    }

    @Test
    fun delayedPermitIsAskedForAgain() {
        // The first answer says to wait 1 second; the grant answers the retry and every request
        // after it.
        TestSemaphore("""{"connect": false, "delay": 1}""", TestSemaphore.GRANTED).use { semaphore ->
            val sdk = FendaDex(app, "key-1", true, semaphore.environment)
            // A second start while the first waits hears the same permit.
            val first = LinkedBlockingQueue<Any>()
            sdk.start({ first += Unit }, { first += it })
            assertNull(sdk.startAndWait())
            // By the time the second start succeeds, the first has heard success too, within a
            // second.
            assertEquals(Unit, first.poll(1, TimeUnit.SECONDS))
            // Two queries, the delayed refusal and the retry: the second start made no request of
            // its own.
            assertEquals(2, semaphore.queries.size)
            assertTrue(sdk.isInitialized)
        }
    }

    @Test
    fun stopCancelsAPendingPermit() {
        // Stopped while the permit waits out a delay, then while the answer is on its way.
        for (pending in listOf(TestSemaphore("""{"connect": false, "delay": 60}"""), TestSemaphore(TestSemaphore.GRANTED, pauseMillis = 1000))) pending.use { semaphore ->
            val sdk = FendaDex(app, "key-1", true, semaphore.environment)
            val outcomes = LinkedBlockingQueue<Any>()
            sdk.start({ outcomes += Unit }, { outcomes += it })
            // Waits for the request to reach the semaphore, then 500 ms more, so the stop falls
            // inside the 60-second delay or the 1000 ms pause.
            while (semaphore.queries.isEmpty()) Thread.sleep(20)
            Thread.sleep(500)
            sdk.stop()
            // Cancellation reaches the failure handler as the cancelled error instead of leaving
            // the start unanswered.
            assertEquals("cancelled", (outcomes.poll(5, TimeUnit.SECONDS) as Throwable).message)
            assertFalse(sdk.isInitialized)
            assertTrue(jobs.isEmpty())
            assertEquals("stop: stopped", libpeerLog.last())
        }
    }

    @Test
    fun aPermitCancelStopsOnlyItsOwnJob() {
        // The first request is refused at once; the second, and any after it, is told to wait 60
        // seconds.
        TestSemaphore("""{"connect": false}""", """{"connect": false, "delay": 60}""").use { semaphore ->
            val client = JavaNetSemaphoreClient(AuthKeys("key-1"), semaphore.environment)
            val info = SemaphoreDebugInfo(SemaphoreDebugInfo.Peer("1", "android"), launchType = SemaphoreDebugInfo.LaunchType.custom)
            val outcomes = LinkedBlockingQueue<Result<ConnectionParams>>()
            val cancelFirst = client.permit(UUID.randomUUID(), info) { outcomes += it }
            assertTrue(outcomes.poll(5, TimeUnit.SECONDS)!!.isFailure)
            val cancelSecond = client.permit(UUID.randomUUID(), info) { outcomes += it }
            // Cancelling a request that has already finished must leave the second, still waiting,
            // untouched.
            cancelFirst()
            assertNull(outcomes.poll(1, TimeUnit.SECONDS))
            // Cancels the second request so its 60-second wait does not outlast the test.
            cancelSecond()
        }
    }

    @Test
    fun libpeerServiceTakesExtrasOverMetaDataOverDefaults() {
        val component = ComponentName(app, LibpeerService::class.java)
        val info = app.packageManager.getServiceInfo(component, PackageManager.GET_META_DATA)
        // The meta-data gives a title and a text and the extras give only a title, so the title
        // shows that extras win and the text shows meta-data filling a null field.
        info.metaData = Bundle().apply {
            putString("com.fendadex.foreground.notification.title", "Meta title")
            putString("com.fendadex.foreground.notification.text", "Meta text")
        }
        // The package manager must hold the changed info for the service to find the meta-data.
        shadowOf(app.packageManager).addOrUpdateService(info)
        val params = LibpeerServiceNotificationParams.Builder().setTitle("Extra title").build()
        val controller = Robolectric.buildService(LibpeerService::class.java, LibpeerService.createIntent(app, params))
        val service = controller.create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Extra title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Meta text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Neither the extras nor the meta-data set the channel or the id, so these are the
        // service's defaults.
        assertEquals("com.main.foreground.libpeer_service", notification.channelId)
        assertEquals(4201, shadowOf(service).lastForegroundNotificationId)
        assertTrue(libpeerLog.last().startsWith("start:"))

        controller.destroy()
        assertEquals("stop: stopped", libpeerLog.last())
    }

    @Test
    fun queriesAnswerWithoutAStart() {
        val first = FendaDex(app, "key-1", true)
        // Instances with different keys report the same uuid, which is kept per app.
        assertEquals(first.deviceUUID, FendaDex(app, "key-2", true).deviceUUID)
        assertEquals(RustyKt().getPeerVersion(), first.peerVersion)
        assertFalse(first.isInitialized)
    }

    @Test
    fun debugWithHandsEachLevelToItsOwnCallback() {
        val heard = mutableListOf<String>()
        // The callbacks are given out of level order, so the checks show that each is matched by
        // name.
        FendaDex.debugWith(
            debug = { heard += "debug $it" },
            error = { heard += "error $it" },
            info = { heard += "info $it" },
            warning = { heard += "warning $it" },
        )
        FendaDex.logger.debug("Test", "d")
        FendaDex.logger.info("Test", "i")
        FendaDex.logger.warn("Test", "w")
        FendaDex.logger.error("Test", "e")
        assertEquals(listOf("debug d", "info i", "warning w", "error e"), heard)
        // android.util.Log still receives every message, so the callbacks come in addition to it.
        assertEquals(listOf("d", "i", "w", "e"), ShadowLog.getLogsForTag("Test").map { it.msg })
    }

    @Test
    fun injectedPackageDebugInfoReachesThePermitRequest() {
        TestSemaphore(TestSemaphore.GRANTED).use { semaphore ->
            val sdk = FendaDex(app, "key-1", true, semaphore.environment)
            // Set by key before the start whose permit request carries it.
            sdk.injectPackageDebugInfo("runtime", "flutter")
            sdk.startAndWait()
            // The package info is shared by every instance: put it back for the other tests.
            sdk.injectPackageDebugInfo("runtime", "native")
            val query = semaphore.queries.single()
            assertEquals("flutter", query["runtime"])
            // Not injected here, so this is the package version the SDK already carries.
            assertEquals("1.7.2", query["pkgVersion"])
            assertEquals("key-1", query["key"])
            assertEquals(sdk.deviceUUID, query["uuid"])
        }
    }
}
