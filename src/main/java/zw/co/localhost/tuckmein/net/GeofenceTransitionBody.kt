/*
 * JSON body for one geofence event: the place's id and name, a kind string and a millisecond
 * timestamp.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeofenceTransitionBody(
    val placeId: Long,
    val placeName: String,
    val kind: String,
    val atMs: Long,
)
