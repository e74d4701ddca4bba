/*
 * Moshi parses this command record; a missing payload becomes an empty map.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PendingCommandDto(val id: Long, val kind: String, val payload: Map<String, String> = emptyMap())
