/*
 * JSON request body that sends many location rows at once under the key rows.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocationBatchBody(val rows: List<LocationRowDto>)
