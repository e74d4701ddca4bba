/*
 * JSON reply to enrollment, giving the device id, cohort and school as strings.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnrollResponse(
    val deviceId: String,
    val cohort: String,
    val school: String,
)
