/*
 * Acts as a focus-changed callback that copies the latest focus flag into shared Compose state for
 * readers elsewhere.
 */
package zw.co.localhost.tuckmein.chat

// tracks whether the composer has keyboard focus.
internal class ComposerFocusListener(
    private val composerFocused: androidx.compose.runtime.MutableState<Boolean>,
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(focusState: androidx.compose.ui.focus.FocusState) {
        composerFocused.value = focusState.isFocused
    }
}
