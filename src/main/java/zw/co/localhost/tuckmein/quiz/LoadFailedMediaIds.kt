/*
 * Returns the ids of the given media whose stored state is "failed", and skips the DAO query when
 * the list is empty.
 */
package zw.co.localhost.tuckmein.quiz

import zw.co.localhost.tuckmein.schedule.QuizDao

internal suspend fun loadFailedMediaIds(
    mediaIds: List<Long>,
    dao: QuizDao,
): Set<Long> =
    if (mediaIds.isEmpty()) {
        emptySet()
    } else {
        dao.mediaByIds(mediaIds)
            .filter { it.state == "failed" }.map { it.mediaId }.toSet()
    }
