package zw.co.localhost.tuckmein.prompt

import android.content.Context
import android.os.PowerManager

/**
 * Whether the chat or quiz screen is in the foreground, and whether the user can see the screen
 * at all. The activities set the flags from onResume/onPause; the prompt layer only reads them.
 */
object PromptVisibility {
    @Volatile var chatResumed: Boolean = false
        private set

    @Volatile var quizResumed: Boolean = false
        private set

    fun setChatResumed(v: Boolean) { chatResumed = v }

    fun setQuizResumed(v: Boolean) { quizResumed = v }

    /** True while the screen is on and the device accepts input. */
    fun isInteractive(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}
