package zw.co.localhost.tuckmein.chat

/**
 * The LazyColumn item key: the line's client id, or its server id
 * prefixed with "s" when it has none.
 */
internal object ChatLineKey : Function1<ChatController.Line, String> {
    /**
     * The "s" prefix keeps server keys apart from client ids; id 42 becomes "s42".
     */
    override fun invoke(line: ChatController.Line): String = line.clientId ?: "s${line.id}"
}
