/*
 * JSON request body that pairs an FCM token string with a device id.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FcmTokenBody(
    val token: String,
    val deviceId: String,
)
