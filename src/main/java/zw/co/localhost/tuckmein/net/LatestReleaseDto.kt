/*
 * JSON release info: an integer version code, a version name, a download URL and a sha256 string.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LatestReleaseDto(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val sha256: String,
)
