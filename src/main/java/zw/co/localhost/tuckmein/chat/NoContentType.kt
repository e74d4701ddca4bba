package zw.co.localhost.tuckmein.chat

/**
 * The lazy list's content type: none, a single row shape.
 */
private object NoContentType : Function1<Any?, Nothing?> {
    /**
     * A null type puts every row in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
