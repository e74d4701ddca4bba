/*
 * Pairs each quiz category key with a display label and an ARGB colour packed into a Long.
 */
package zw.co.localhost.tuckmein.quiz

/** Quiz categories and the colour for each. */
enum class QuizCategory(val key: String, val label: String, val argb: Long) {
    TRIVIA("trivia", "Trivia", 0xFF8E44AD),
    MATH("math", "Math", 0xFF1E88E5),
    HISTORY("history", "History", 0xFF8D6E63),
    SCIENCE("science", "Science", 0xFF00897B),
    LANGUAGE("language", "Language", 0xFFF4511E),
    FUN("fun", "Fun", 0xFFF9A825),
    LIFE_SKILLS("life_skills", "Life skills", 0xFF43A047),
    OTHER("other", "Other", 0xFF757575);

    companion object {
        /**
         * Matches keys exactly and case-sensitively, so an unknown key such as "Math" falls back
         * to OTHER.
         */
        fun of(key: String): QuizCategory = entries.firstOrNull { it.key == key } ?: OTHER
    }
}
