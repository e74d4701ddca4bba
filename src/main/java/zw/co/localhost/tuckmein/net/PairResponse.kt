/*
 * Moshi parses this pairing reply; an absent pairingCode defaults to null.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PairResponse(val deviceId: String, val pairingCode: String? = null, val paired: Boolean)
