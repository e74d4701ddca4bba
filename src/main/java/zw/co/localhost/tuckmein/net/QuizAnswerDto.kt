package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/** One answered quiz node and the videos linked to it. */
@JsonClass(generateAdapter = true)
data class QuizAnswerDto(
    val nodeKey: String,
    val title: String,
    val questionType: String,
    val optionKeys: List<String> = emptyList(),
    val optionLabels: List<String> = emptyList(),
    val text: String = "",
    val correct: Boolean? = null,
    val videos: List<VideoWatchDto> = emptyList()
)
