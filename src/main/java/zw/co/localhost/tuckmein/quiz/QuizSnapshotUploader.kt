package zw.co.localhost.tuckmein.quiz

import android.content.Context
import zw.co.localhost.tuckmein.net.QuizAttemptBody

/**
 * Persists the attempt snapshot to the outbox and schedules upload when it was written.
 */
class QuizSnapshotUploader(
    private val app: Context,
    private val body: QuizAttemptBody,
) {

    suspend fun run() {
        // Upload is scheduled only after write returns true; a false result schedules nothing.
        if (QuizOutbox.write(app, body)) {
            QuizOutbox.enqueueUpload(app)
        }
    }
}
