/*
 * Holds one process-wide Room database for schedules, usage, sessions, alarms, budgets, quiz data,
 * approvals, time requests, tamper events and device state, and hands out one DAO per area.
 * Callers use get, which builds the database once under a lock and then returns that same
 * instance.
 */
package zw.co.localhost.tuckmein.schedule

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Schedule::class, UsageToday::class, FocusSchedule::class, AppSessionEntity::class, AlarmEntity::class, AppBudget::class, QuizMediaEntity::class, AppApprovalEntity::class, TimeRequest::class, TamperEventEntity::class, DeviceState::class, QuizAssignmentEntity::class, QuizAttemptOutboxEntity::class],
    version = 13,
)
abstract class ScheduleStore : RoomDatabase() {
    abstract fun scheduleDao(): ScheduleDao
    abstract fun usageDao(): UsageDao
    abstract fun focusScheduleDao(): FocusScheduleDao
    abstract fun sessionDao(): AppSessionDao
    abstract fun alarmDao(): AlarmDao
    abstract fun budgetDao(): BudgetDao
    abstract fun quizDao(): QuizDao
    abstract fun appApprovalDao(): AppApprovalDao
    abstract fun timeRequestDao(): TimeRequestDao
    abstract fun tamperDao(): TamperLogDao
    abstract fun deviceStateDao(): DeviceStateDao

    companion object {
        @Volatile private var INSTANCE: ScheduleStore? = null

        fun get(context: Context): ScheduleStore =
            INSTANCE ?: synchronized(this) {
                // Uses the application context so no activity is held; when no migration exists
                // for a version change, Room drops and recreates the tables, losing stored rows.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    ScheduleStore::class.java,
                    "tuckmein.db",
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
