/*
 * JSON request body that wraps a list of installed app entries under the key apps.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InstalledAppsBody(val apps: List<InstalledAppDto>)
