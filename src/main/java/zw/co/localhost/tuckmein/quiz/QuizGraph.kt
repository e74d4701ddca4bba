package zw.co.localhost.tuckmein.quiz

/** The whole parsed quiz. */
data class QuizGraph(
    val start: String = "",
    val nodes: List<QuizNode> = emptyList(),
)
