package zw.co.localhost.tuckmein.ui

/** Returns a fixed page count for the pager state. */
internal class PageCountProvider(private val pageCount: Int) : () -> Int {
    /**
     * The count is fixed when this is built; a different step list needs a new provider.
     */
    override fun invoke(): Int = pageCount
}
