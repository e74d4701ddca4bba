package zw.co.localhost.tuckmein.lock

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import zw.co.localhost.tuckmein.prompt.PromptNotifications
import zw.co.localhost.tuckmein.request.RequestTimeActivity
import zw.co.localhost.tuckmein.update.UpdateState

/**
 * The lock screen: a full-screen system overlay (TYPE_APPLICATION_OVERLAY) that covers whatever
 * is on top. Callers on any thread only change the wanted state; the window itself is added,
 * refreshed and removed on the main looper. Every call is idempotent (the service repeats
 * [show] every tick) and never throws.
 */
object LockOverlay {
    enum class Reason { BEDTIME, FORCED, ALLOWLIST, UPDATE_REQUIRED, BUDGET, UNKNOWN }

    private const val TAG = "LockOverlay"
    private val main = Handler(Looper.getMainLooper())

    /** Screens (such as the chat) that keep the overlay hidden while they are registered. */
    private val holders = ConcurrentHashMap.newKeySet<String>()

    @Volatile private var app: Context? = null
    @Volatile private var wanted = false
    @Volatile private var untilMs = 0L
    @Volatile private var reason = Reason.UNKNOWN
    @Volatile private var earnAssignmentId: Long? = null
    @Volatile private var earnRewardMinutes = 0
    @Volatile private var allowedApps: List<String> = emptyList()

    /** Main thread only. */
    private var root: LinearLayout? = null

    /** Replaces the default body text while set. */
    @Volatile
    @set:JvmName("assignCustomMessage")
    var customMessage: String? = null

    /** The reason on screen, or null while no overlay window is attached. */
    @Volatile
    internal var shownReason: Reason? = null
        private set

    fun show(context: Context, untilMs: Long, reason: Reason = Reason.UNKNOWN) {
        this.untilMs = untilMs
        this.reason = reason
        wanted = true
        refresh(context)
    }

    fun hide(context: Context) {
        wanted = false
        refresh(context)
    }

    fun setCustomMessage(message: String?) {
        customMessage = message
    }

    /** Offers the quiz [assignmentId] as a way to earn [rewardMinutes]; null or 0 clears it. */
    fun setEarnTimeOffer(assignmentId: Long?, rewardMinutes: Int) {
        earnAssignmentId = assignmentId
        earnRewardMinutes = rewardMinutes
    }

    /** Packages offered as buttons while the overlay covers a non-allowed app. */
    fun setAllowedApps(context: Context, packages: List<String>) {
        allowedApps = packages
        refresh(context)
    }

    fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun suppressFor(context: Context, holder: String) {
        holders.add(holder)
        refresh(context)
    }

    fun releaseFor(holder: String) {
        holders.remove(holder)
        app?.let { refresh(it) }
    }

    private fun refresh(context: Context) {
        val appCtx = context.applicationContext
        app = appCtx
        main.post { render(appCtx) }
    }

    private fun render(context: Context) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (!wanted || holders.isNotEmpty() || !canDraw(context)) {
            // The view may belong to an earlier window manager; it is dropped either way.
            root?.let { runCatching { wm.removeView(it) } }
            root = null
            shownReason = null
            return
        }
        try {
            val view = root ?: LinearLayout(context).also {
                it.orientation = LinearLayout.VERTICAL
                it.gravity = Gravity.CENTER
                it.setBackgroundColor(Color.rgb(0x1A, 0x1A, 0x2E))
                it.setPadding(48, 48, 48, 48)
                wm.addView(it, layoutParams())
                root = it
            }
            fill(context, view)
            shownReason = reason
        } catch (t: Throwable) {
            Log.w(TAG, "overlay failed: $t")
        }
    }

    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.OPAQUE,
    )

    /** Rebuilds the content from the current state. */
    private fun fill(context: Context, view: LinearLayout) {
        view.removeAllViews()
        val update = if (reason == Reason.UPDATE_REQUIRED) UpdateState.get(context) else null
        view.addView(text(context, title(reason), 28f))
        val left = untilMs - System.currentTimeMillis()
        if (left > 0) view.addView(text(context, timeLeft(left), 20f))
        val body = customMessage ?: when {
            update != null -> "Please install version ${update.versionName} to keep using this phone."
            reason == Reason.UPDATE_REQUIRED -> "Please install the latest version to keep using this phone."
            else -> "Time to rest. This screen lifts by itself when the time is up."
        }
        view.addView(text(context, body, 18f))
        if (reason == Reason.ALLOWLIST) {
            val pm = context.packageManager
            for (pkg in allowedApps) {
                val launch = pm.getLaunchIntentForPackage(pkg) ?: continue
                val label = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)) }
                    .getOrDefault(pkg)
                view.addView(button(context, "Open $label") {
                    context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                })
            }
        }
        if (reason == Reason.UPDATE_REQUIRED) return
        val offer = earnAssignmentId
        if (offer != null && earnRewardMinutes > 0) {
            view.addView(button(context, "Earn $earnRewardMinutes minutes with a quiz") {
                PromptNotifications.launchQuiz(context, offer)
            })
        }
        view.addView(button(context, "Ask for more time") {
            context.startActivity(
                Intent(context, RequestTimeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        })
    }

    private fun title(reason: Reason): String = when (reason) {
        Reason.BEDTIME -> "Bedtime"
        Reason.FORCED -> "Locked by your parent"
        Reason.ALLOWLIST -> "Focus time"
        Reason.UPDATE_REQUIRED -> "Update required"
        Reason.BUDGET -> "Time's up for this app today"
        Reason.UNKNOWN -> "Locked"
    }

    /** For example 4,500,000 ms gives "1 h 15 min left"; a part minute counts as a whole one. */
    private fun timeLeft(ms: Long): String {
        val minutes = (ms + 59_999) / 60_000
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min left" else "$minutes min left"
    }

    private fun text(context: Context, s: String, size: Float) = TextView(context).apply {
        text = s
        textSize = size
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setPadding(0, 16, 0, 16)
    }

    private fun button(context: Context, label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener { runCatching(onClick).onFailure { Log.w(TAG, "button failed: $it") } }
    }
}
