package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** The child's request for more minutes; nonce tells repeated sends apart. */
@JsonClass(generateAdapter = true)
data class TimeRequestBody(val reason: String, val minutes: Int, val nonce: Long)
