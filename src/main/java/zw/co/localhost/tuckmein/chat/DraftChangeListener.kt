package zw.co.localhost.tuckmein.chat

// updates the draft state when the user types. caps input at 1000 characters.
internal class DraftChangeListener(
    private val draft: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // longer input, such as a paste, is cut to 1000 chars rather than rejected.
        draft.value = text.take(1_000)
    }
}
