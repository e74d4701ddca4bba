/*
 * One app entry in JSON: package name, display label and whether it is a system app.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InstalledAppDto(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
)
