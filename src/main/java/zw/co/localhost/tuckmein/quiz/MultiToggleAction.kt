/*
 * Returns a callback that flips this option's checked flag in the shared map.
 */
package zw.co.localhost.tuckmein.quiz

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun MultiToggleAction(
    multi: SnapshotStateMap<String, Boolean>,
    option: QuizOption,
): () -> Unit {
    return {
        // A missing key counts as unchecked, so the first tap stores true.
        multi[option.key] = multi[option.key] != true
    }
}
