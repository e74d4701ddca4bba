package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** The school's enrolment code as typed. */
@JsonClass(generateAdapter = true)
data class EnrollBody(val code: String)
