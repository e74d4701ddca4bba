package zw.co.localhost.tuckmein.cartoon

/** Handle to an in-progress download (file path or content:// uri). */
data class Partial(val uri: String, val gallery: Boolean)
