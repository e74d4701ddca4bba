/*
 * Turns quiz JSON into a QuizGraph through one shared Moshi adapter built with Kotlin reflection
 * support.
 */
package zw.co.localhost.tuckmein.quiz

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Parses quiz JSON strings; returns null when parsing fails. */
object QuizGraphParser {
    private val adapter: JsonAdapter<QuizGraph> =
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(QuizGraph::class.java)

    /**
     * Any exception thrown while parsing becomes null, so callers handle a failed parse and a JSON
     * null the same way.
     */
    fun parse(json: String): QuizGraph? = runCatching { adapter.fromJson(json) }.getOrNull()
}
