package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass
import zw.co.localhost.tuckmein.schedule.AppApprovalEntity

/** One package's approval status; fields mirror [AppApprovalEntity]. */
@JsonClass(generateAdapter = true)
data class AppApprovalDto(val packageName: String, val status: String) {
    fun toEntity() = AppApprovalEntity(packageName, status)
}
