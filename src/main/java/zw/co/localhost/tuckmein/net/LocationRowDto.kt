/*
 * A Moshi-generated adapter reads one location row, keeping lat and lng as strings.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocationRowDto(val lat: String, val lng: String, val accuracyM: Double, val atMs: Long)
