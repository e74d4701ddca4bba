/*
 * Moshi JSON body for sending a message; both fields are required.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChatSendBody(
    val body: String,
    val clientId: String
)
