/*
 * Plain JVM checks, with no Robolectric runner, of QuizNavigator's scoring and progress along a
 * parsed graph, and of QuizTriggers.isDue for recurring, once, now and reward triggers, plus
 * rewardAttemptsLeft.
 */
package zw.co.localhost.tuckmein.quiz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuizRulesTest {
    // q branches: the right answer goes on through an info node to a multi question, the wrong one
    // straight to the end.
    private val graph = QuizGraphParser.parse(
        """{"start":"q","nodes":[
        {"key":"q","kind":"question","questionType":"single","points":2,
         "options":[{"key":"a","correct":true,"next":"i"},{"key":"b","next":"e"}]},
        {"key":"i","next":"q2"},
        {"key":"q2","kind":"question","questionType":"multi","next":"e",
         "options":[{"key":"x","correct":true},{"key":"y"}]},
        {"key":"e","kind":"end"}]}""",
    )!!

    @Test fun navigatorScoresAndProgressesAlongTheChosenBranch() {
        val nav = QuizNavigator(graph)
        // Progress goes up by 0.25 per move on the right branch: 0 at q, 0.25 once q is answered,
        // 0.5 at q2, 0.75 once q2 is answered.
        assertEquals(0f, nav.progress())
        nav.submitSingle("a")
        assertEquals("i", nav.currentKey)
        assertEquals(0.25f, nav.progress())
        nav.proceed()
        assertEquals(0.5f, nav.progress())
        // At q2 the position reads question 2 of 2.
        assertEquals(2 to 2, nav.questionPosition())
        nav.submitMulti(setOf("x", "y")) // an extra pick is wrong
        assertEquals(0.75f, nav.progress())
        nav.proceed()
        assertTrue(nav.finished)
        val r = nav.result()
        // q has 2 points and the maximum is 3, so q2 counts 1; only q is right, and 2 of 3 rounds
        // to 67 percent.
        assertEquals(listOf(2, 3, 67), listOf(r.score, r.maxScore, r.scorePct))
        assertEquals(listOf(true, false), r.answers.map { it.correct })
        assertNull(r.videoCompleted)

        val wrong = QuizNavigator(graph).apply { submitSingle("b") }
        // Answer b jumps straight to e, skipping i and q2.
        assertEquals("e", wrong.currentKey)
        assertEquals(0, wrong.result().scorePct)
    }

    @Test fun triggersOpenAPeriodOnlyOnScheduledDaysAndUntilAFinalFinish() {
        // A fixed base time in milliseconds; every minute offset is added to it as minute *
        // 60_000.
        val day = 1_700_000_000_000L
        fun due(trigger: String, minute: Int, bit: Int = 1, finished: Long? = null, expires: Long? = null) =
            QuizTriggers.isDue(
                QuizTriggers.Inputs(trigger, day + minute * 60_000L, day + 60 * 60_000L, 480, 0b11, expires, day, minute, bit, finished),
            )
        // A recurring quiz becomes due at minute 480 and not at 479.
        assertFalse(due("recurring", 479))
        assertTrue(due("recurring", 480))
        // Bit 4 is not set in the mask 0b11, so that day does not count.
        assertFalse(due("recurring", 600, bit = 4))
        // A finish at minute 480 of the same day closes the period, while a finish just before
        // day, in the next check, leaves it open.
        assertFalse(due("recurring", 600, finished = day + 480 * 60_000L))
        assertTrue(due("recurring", 600, finished = day - 1))
        // once is due only after the point 60 minutes past day: 59 is not due, 61 is.
        assertFalse(due("once", 59))
        assertTrue(due("once", 61))
        // now with expires equal to day is not due.
        assertFalse(due("now", 0, expires = day))
        // reward is not due through this check even inside the window.
        assertFalse(due("reward", 600))
        // With 3 and 5 as inputs, no reward attempts are left.
        assertEquals(0, QuizTriggers.rewardAttemptsLeft(3, 5))
    }
}
