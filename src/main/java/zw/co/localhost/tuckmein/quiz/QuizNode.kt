package zw.co.localhost.tuckmein.quiz

/**
 * One node of a quiz journey graph. Nodes link to one another by [next] to form branching
 * paths.
 */
data class QuizNode(
  val key: String,
  val kind: String = KIND_INFO, // info | question | end
  val title: String = "",
  val body: String = "",
  val media: List<QuizMediaRef> = emptyList(),
  val questionType: String? = null, // single | multi | text (questions only)
  val options: List<QuizOption> = emptyList(),
  val next: String? = null, // default exit node key
  val points: Int? = null, // points if correct
  val requireFullWatch: Boolean = false,
) {
  companion object {
    const val KIND_END = "end"
    const val KIND_INFO = "info"
    const val KIND_QUESTION = "question"

    const val Q_SINGLE = "single"
    const val Q_MULTI = "multi"
    const val Q_TEXT = "text"
  }

  val isQuestion: Boolean get() = kind == KIND_QUESTION
  val isEnd: Boolean get() = kind == KIND_END

  val videos: List<QuizMediaRef> get() = media.filter { it.type == "video" }

  /** Points this node can award (text questions are never auto-scored). */
  val effectivePoints: Int
    get() = if (isQuestion && questionType != Q_TEXT) (points ?: 1) else 0

  /**
   * Points of 0 or less also leave a question unscored; missing points count as 1.
   */
  val scored: Boolean get() = effectivePoints > 0

  /** Single-choice: true/false when the question defines a correct option, else null. */
  fun gradeSingle(optionKey: String): Boolean? =
    if (options.none { it.correct }) null
    else options.firstOrNull { it.key == optionKey }?.correct == true

  /** Multiple-choice: true/false when >=1 option is correct, else null. */
  fun gradeMulti(keys: Set<String>): Boolean? {
    val correctKeys = options.filter { it.correct }.map { it.key }.toSet()
    // With no correct option the question is ungraded, so null rather than false.
    if (correctKeys.isEmpty()) return null
    // Exact set match: with correct options {a, c}, picking {a, b, c} or only {a} grades false.
    return keys == correctKeys
  }
}
