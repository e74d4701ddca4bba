/*
 * A Moshi-generated adapter maps one place, with latitude and longitude kept as strings and
 * radiusM as an integer.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlaceDto(val placeId: Long, val name: String, val kind: String, val latitude: String, val longitude: String, val radiusM: Int)
