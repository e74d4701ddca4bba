package zw.co.localhost.tuckmein.prompt

import android.app.ActivityOptions
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import zw.co.localhost.tuckmein.R
import zw.co.localhost.tuckmein.chat.ChatActivity
import zw.co.localhost.tuckmein.quiz.QuizActivity
import zw.co.localhost.tuckmein.service.AppMonitorService

/**
 * Delivers the child-facing prompts: quiz and chat.
 *
 * A launch is tried along up to three paths:
 *
 *  1. If the connected [AppMonitorService] is alive, [Context.startActivity] from it.
 *  2. On Android 14+, send a [PendingIntent] with background activity starts allowed.
 *  3. Otherwise (or if those fail), [Context.startActivity] from the application context.
 *
 * Quizzes are keyed per-assignment and the chat has its own id, so a chat card never
 * replaces a quiz card nor vice-versa. All cards share one channel, [CHANNEL_ID].
 */
object PromptNotifications {
    private const val CHANNEL_ID = "tuckmein.prompts"
    /** Quiz ids are offset from this base per assignment; the chat card has its own id. */
    private const val QUIZ_BASE_ID = 20736
    private const val CHAT_ID = 20992

    /**
     * Non-negative ids map into 20736..20990, below CHAT_ID, so a quiz card never replaces the
     * chat card. Assignments 255 apart share a slot: 5 and 260 both give 20741, so one card
     * replaces the other.
     */
    private fun quizNotifId(assignmentId: Long): Int = QUIZ_BASE_ID + (assignmentId % 255).toInt()

    // --- Intents (no side effects) -----------------------------------------------

    /** Open (or recreate) the quiz for [assignmentId]. */
    fun quizIntent(context: Context, assignmentId: Long): Intent =
        Intent(context, QuizActivity::class.java)
            .putExtra("assignmentId", assignmentId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    /** Open the AI companion chat. */
    fun chatIntent(context: Context): Intent =
        Intent(context, ChatActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    // --- Straight launch ---------------------------------------------------------

    /** Open the quiz for [assignmentId] on screen. */
    fun launchQuiz(context: Context, assignmentId: Long) {
        val app = context.applicationContext
        launch(app, quizIntent(app, assignmentId), quizNotifId(assignmentId))
    }

    /** Open the AI companion chat on screen (same paths as [launchQuiz]). */
    fun launchChat(context: Context) {
        val app = context.applicationContext
        launch(app, chatIntent(app), CHAT_ID)
    }

    fun launch(app: Context, intent: Intent, requestCode: Int) {
        // This path is taken only when the service is set and its startActivity does not throw. A
        // null service or an exception falls through to the next path.
        if (AppMonitorService.connected?.let { runCatching { it.startActivity(intent) }.isSuccess } == true) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val sent = runCatching {
                // The request code equals the card's notification id, so this matches the card's
                // own PendingIntent. FLAG_UPDATE_CURRENT then rewrites that shared intent's extras
                // with this one's.
                val pi = PendingIntent.getActivity(app, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                val opts = ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )
                // The options bundle carries the background-start mode for this send. A throwing
                // send falls through to the plain start below.
                pi.send(app, 0, null, null, null, null, opts.toBundle())
            }.isSuccess
            if (sent) return
        }
        // This is the last resort and its failure is ignored, so launch() gives no signal when
        // nothing opened.
        runCatching { app.startActivity(intent) }
    }

    // --- Heads-up notification launchers -----------------------------------------

    /** Show a quiz heads-up card for [assignmentId]. */
    fun showQuiz(context: Context, assignmentId: Long, title: String, text: String) {
        val app = context.applicationContext
        val id = quizNotifId(assignmentId)
        // A blank title is replaced by one that names the assistant.
        val notifTitle = title.ifBlank { "${Assistant.name(app)} has a quiz for you" }
        val pi = PendingIntent.getActivity(
            app, id, quizIntent(app, assignmentId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        post(app, id, notifTitle, text, pi)
    }

    /** Clear a quiz prompt. */
    fun cancelQuiz(context: Context, assignmentId: Long) {
        NotificationManagerCompat.from(context).cancel(quizNotifId(assignmentId))
    }

    /** Show/refresh the single AI chat prompt. [who] names the sender; defaults to the assistant. */
    fun showChat(context: Context, who: String? = null) {
        val app = context.applicationContext
        val sender = who?.takeIf { it.isNotBlank() } ?: Assistant.name(app)
        val title = "$sender wants to chat"
        val pi = PendingIntent.getActivity(
            app, CHAT_ID, chatIntent(app),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The id is fixed, so a newer chat prompt replaces the previous card instead of stacking.
        post(app, CHAT_ID, title, "Tap to open the chat.", pi)
    }

    /** Clear the chat prompt. */
    fun cancelChat(context: Context) {
        NotificationManagerCompat.from(context).cancel(CHAT_ID)
    }

    /**
     * Build + fire the shared heads-up prompt. With [fullScreen] the card also carries a
     * full-screen intent. Silent no-op when notifications are disabled; a thrown notify
     * is swallowed.
     */
    internal fun post(context: Context, id: Int, title: String, text: String, intent: PendingIntent, fullScreen: Boolean = true) {
        // This runs before the enabled check, so the channel exists and its label tracks the
        // current assistant name even while posting is off. Re-creating an existing channel can
        // update its name, but it cannot raise an importance the user lowered.
        ensureChannel(context)
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(intent)
        if (fullScreen) {
            // The same PendingIntent serves both the tap and the full-screen launch, so both open
            // the same screen.
            builder.setFullScreenIntent(intent, true)
        }
        val notification = builder
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()

        runCatching { nm.notify(id, notification) }
    }

    /**
     * Register the shared prompt channel, labelled with the assistant's name
     * ([Assistant.name]). Importance HIGH for the heads-up / full-screen cards.
     */
    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                Assistant.name(context),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }
}
