package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** One tamper event; atMs is when it was reported, in epoch milliseconds. */
@JsonClass(generateAdapter = true)
data class TamperEventBody(val kind: String, val atMs: Long)
