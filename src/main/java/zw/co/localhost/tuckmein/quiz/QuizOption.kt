package zw.co.localhost.tuckmein.quiz

/** A selectable answer on a single/multi choice question, optionally branching to its next node. */
data class QuizOption(
  val key: String,
  val label: String = "",
  val correct: Boolean = false,
  val next: String? = null,
)
