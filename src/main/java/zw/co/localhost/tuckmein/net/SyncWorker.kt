package zw.co.localhost.tuckmein.net

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import zw.co.localhost.tuckmein.alarm.AlarmScheduler
import zw.co.localhost.tuckmein.cartoon.CartoonManager
import zw.co.localhost.tuckmein.chat.ChatController
import zw.co.localhost.tuckmein.control.LocalControlPlane
import zw.co.localhost.tuckmein.prompt.Assistant
import zw.co.localhost.tuckmein.quiz.QuizScheduler
import zw.co.localhost.tuckmein.schedule.DeviceState
import zw.co.localhost.tuckmein.schedule.FocusSchedule
import zw.co.localhost.tuckmein.schedule.ScheduleStore
import zw.co.localhost.tuckmein.update.UpdateState
import zw.co.localhost.tuckmein.util.Settings
import zw.co.localhost.tuckmein.vpn.BlocklistVpnService

/**
 * Pulls the parent's settings and hands each part to the code that keeps it, then uploads the
 * installed apps once a day. Runs as one-off and periodic work, and from EnforcementService's
 * pull loop through [syncOnce].
 */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        syncOnce(applicationContext)
        Result.success()
    } catch (e: Exception) {
        Log.w(TAG, "sync failed: $e")
        Result.retry()
    }

    companion object {
        private const val TAG = "SyncWorker"
        const val PERIODIC_WORK = "tuckmein_sync"
        private const val DAY_MS = 24 * 60 * 60 * 1000L

        /** One pass at a time, so two pulls can't apply out of order. */
        private val mutex = Mutex()

        /** Keeps an existing periodic sync, since pairing may finish twice. */
        fun enqueuePeriodic(context: Context) {
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /** One pull, applied; does nothing while unpaired. Network and parse errors throw. */
        suspend fun syncOnce(context: Context) {
            mutex.withLock {
                if (!Settings.isPaired(context)) return
                val api = Api.client(context)
                apply(context, api.pull())
                val now = System.currentTimeMillis()
                if (now - Settings.lastInstalledSyncMs(context) >= DAY_MS) {
                    api.uploadInstalledApps(InstalledAppsBody(installedApps(context)))
                    Settings.setLastInstalledSyncMs(context, now)
                }
            }
        }

        private suspend fun apply(context: Context, pull: PullResponse) {
            val store = ScheduleStore.get(context)

            // The one schedule row is replaced; none in the pull removes it.
            val schedules = store.scheduleDao()
            val schedule = pull.schedule?.toEntity()
            schedules.all().filter { it.id != schedule?.id }.forEach { schedules.delete(it.id) }
            schedule?.let { schedules.upsert(it) }

            val budgets = store.budgetDao()
            val listed = pull.budgets.map { it.packageName }.toSet()
            budgets.all().filter { it.packageName !in listed }.forEach { budgets.delete(it.packageName) }
            pull.budgets.forEach { budgets.upsert(it.toEntity()) }

            LocalControlPlane.setCustomMessage(context, pull.customMessage)

            pull.alarms.forEach { store.alarmDao().upsert(it.toEntity()) }
            AlarmScheduler.rescheduleAll(context, pull.alarms.map { it.id })

            applyContentFilter(context, pull.contentFilter)

            pull.focusSchedule?.let {
                store.focusScheduleDao().upsert(
                    FocusSchedule(
                        FocusSchedule.SINGLETON_ID, it.scheduleEnabled, it.startMinute, it.endMinute,
                        it.daysMask, it.minDurationMinutes,
                    ),
                )
            }
            pull.tamperPinHash?.let { hash ->
                val state = store.deviceStateDao().get() ?: DeviceState.EMPTY
                store.deviceStateDao().upsert(state.copy(tamperPinHash = hash))
            }

            store.appApprovalDao().clear()
            store.appApprovalDao().upsertAll(pull.appApprovals.map { it.toEntity() })

            // An update is required when it is newer than this build and not the skipped one.
            val release = pull.latestRelease
            val installed = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0),
            )
            if (release != null && release.versionCode > installed &&
                release.versionCode != pull.skippedUpdateVersionCode
            ) {
                UpdateState.set(context, release)
            } else {
                UpdateState.clear(context)
            }

            QuizScheduler.persistFromPull(context, pull.quizzes)
            withContext(Dispatchers.Main) { ChatController.reconcile(context, pull.activeChat) }
            Assistant.save(context, pull.assistant)
            CartoonManager.sync(context, pull.cartoons)

            // Commands last, so they act on the state this pull just stored.
            pull.pendingCommands.forEach { CommandDispatcher.apply(context, it.kind, it.payload) }
        }

        /**
         * Stores the filter and starts or stops the VPN to match; a running filter is restarted
         * only when its upstream changes.
         */
        private fun applyContentFilter(context: Context, filter: ContentFilterDto?) {
            val on = filter?.enabled == true
            val upstream = filter?.upstreamDns?.takeIf { on }
            val changed = upstream != Settings.contentFilterUpstream(context)
            Settings.setContentFilterEnabled(context, on)
            Settings.setContentFilterUpstream(context, upstream)
            val running = BlocklistVpnService.isRunning(context)
            val intent = Intent(context, BlocklistVpnService::class.java)
            when {
                on && (!running || changed) ->
                    context.startService(intent.putExtra(BlocklistVpnService.EXTRA_UPSTREAM_DNS, upstream))
                !on && running -> context.startService(intent.setAction(BlocklistVpnService.ACTION_STOP))
            }
        }

        private fun installedApps(context: Context): List<InstalledAppDto> {
            val pm = context.packageManager
            return pm.getInstalledApplications(0).map {
                InstalledAppDto(
                    packageName = it.packageName,
                    label = pm.getApplicationLabel(it).toString(),
                    isSystem = it.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                )
            }
        }
    }
}
