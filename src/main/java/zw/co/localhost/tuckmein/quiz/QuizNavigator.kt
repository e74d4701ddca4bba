package zw.co.localhost.tuckmein.quiz

import kotlin.math.roundToInt
import zw.co.localhost.tuckmein.net.QuizAnswerDto

class QuizNavigator(private val graph: QuizGraph) {

    /**
     * With duplicate node keys, the last node wins.
     */
    private val byKey = graph.nodes.associateBy { it.key }

    /** Key of the current node; null when the quiz is finished. */
    var currentKey: String? = if (byKey.containsKey(graph.start)) graph.start else null
        private set

    /** Forced end after too many steps, e.g. from a loop in the content. */
    var forceFinished: Boolean = false
        private set

    var steps = 0
        private set
    private val answers = mutableListOf<QuizAnswerDto>()
    private val scoredKeys = HashSet<String>()
    private var score = 0
    private var maxScore = 0
    var questionsAnswered = 0
        private set
    // One entry per full-watch node: whether all of its videos were completed; passed iff all true.
    private val requiredWatchResults = mutableListOf<Boolean>()

    val current: QuizNode? get() = currentKey?.let { byKey[it] }
    val finished: Boolean get() = current == null

    /** Answer a single-choice question with one option; an unknown option key is ignored. */
    fun submitSingle(optionKey: String, videos: List<VideoWatch> = emptyList()) {
        val node = current ?: return
        val opt = node.options.firstOrNull { it.key == optionKey } ?: return
        // When the node marks no option as correct, correctness is null; a scored node then adds
        // to maxScore without adding to score.
        val correct = if (node.options.any { it.correct }) opt.correct else null
        record(node, listOf(opt), "", correct, videos)
        advance(opt.next)
    }

    /**
     * Answer a multi-choice question with a set of options. ANY optionKeys is
     * supported: scored exact-set-match when the node defines correct options,
     * null otherwise. Each selected option's `next` is ignored — multi uses the
     * node's own `next`.
     */
    fun submitMulti(optionKeys: Set<String>, videos: List<VideoWatch> = emptyList()) {
        val node = current ?: return
        val chosen = node.options.filter { it.key in optionKeys }
        val correctKeys = node.options.filter { it.correct }.map { it.key }.toSet()
        // Exact set match: a missing or extra selection, or an empty selection, is wrong.
        val correct = if (correctKeys.isEmpty()) null
                      else chosen.map { it.key }.toSet() == correctKeys
        record(node, chosen, "", correct, videos)
        advance(node.next)
    }

    fun submitText(text: String, videos: List<VideoWatch> = emptyList()) {
        val node = current ?: return
        record(node, emptyList(), text.take(MAX_TEXT), null, videos)
        advance(node.next)
    }

    /** Proceed past an instruction/video node (auto-recorded when videos exist). */
    fun proceed(videos: List<VideoWatch> = emptyList()) {
        val node = current ?: return
        // Recorded only for video nodes; questionsAnswered and the score are untouched.
        if (videos.isNotEmpty() || node.videos.isNotEmpty()) {
            answers.add(QuizAnswerDto(
                nodeKey = node.key,
                title = node.title,
                questionType = "",
                videos = videos.map { it.toDto() },
            ))
        }
        noteWatch(node, videos)
        // An end node finishes the quiz even if it has a next.
        advance(if (node.isEnd) null else node.next)
    }

    fun result(pendingVideos: List<VideoWatch> = emptyList()): QuizResult {
        val final = buildList {
            // Capture a video watch that wasn't followed by an advance (e.g. leaving mid-video).
            current?.let { n ->
                if (pendingVideos.isNotEmpty()) {
                    add(QuizAnswerDto(
                        nodeKey = n.key, title = n.title,
                        questionType = if (n.isQuestion) (n.questionType ?: "") else "",
                        videos = pendingVideos.map { it.toDto() },
                    ))
                }
            }
        }
        val allAnswers = answers + final

        val passed: Boolean? = buildList {
            addAll(requiredWatchResults)
            // Pending videos never went through noteWatch because no advance happened, so they are
            // checked here.
            current?.takeIf { it.requireFullWatch && pendingVideos.isNotEmpty() }?.let { node ->
                add(pendingVideos.all { it.completed })
            }
        }.let { playerChecks -> if (playerChecks.isEmpty()) null else playerChecks.all { it } }

        return QuizResult(
            score = score,
            maxScore = maxScore,
            scorePct = scorePct(score, maxScore),
            videoCompleted = passed,
            answers = allAnswers,
        )
    }

    /** 0.0–1.0 progress via shortest remaining path (loop-safe). */
    fun progress(): Float {
        if (finished) return 1f
        // Example: 3 steps taken and 2 nodes remaining, counting the current one, gives 3/5 = 0.6.
        // An unreachable end falls back to 1 remaining node.
        val remaining = shortestRemaining(currentKey!!) ?: 1
        val total = remaining + steps
        return if (total <= 0) 0f else steps.toFloat() / total.toFloat()
    }

    /**
     * Question counter for the in-app "Question n of N" indicator.
     * `n` = the number of the current question; `N` = questions answered so far
     * plus the question count of the FEWEST-question route to finish, never less
     * than `n`. BFS edge-cost 0/1 where a question node costs 1 and any other
     * node costs 0 — so it counts QUESTIONS, not path steps. Branches to
     * opposite ends count whichever route is shorter; loop-safe. Returns null
     * when the quiz is finished or the current node isn't a question.
     */
    fun questionPosition(): Pair<Int, Int>? {
        val node = current ?: return null
        if (!node.isQuestion) return null
        val remaining = fewestQuestionsToFinish(node.key) ?: 1
        // Example: 2 answered, current question plus one more before the end gives remaining 2, so
        // the result is (3, 4). If no finish is reachable, the fallback of 1 gives (3, 3).
        val total = (remaining + questionsAnswered).coerceAtLeast(questionsAnswered + 1)
        return (questionsAnswered + 1) to total
    }

    /** Fewest QUESTIONS from `from` to finish (0-1 BFS; loop-safe). */
    private fun fewestQuestionsToFinish(from: String): Int? {
        val dist = HashMap<String, Int>()
        val deque = ArrayDeque<String>()
        // The start node's own cost is included, so a question at `from` counts itself;
        // questionPosition relies on this because questionsAnswered excludes the current question.
        dist[from] = costOf(from); deque.add(from)
        var best: Int? = null
        while (deque.isNotEmpty()) {
            val key = deque.removeFirst()
            val node = byKey[key] ?: continue
            val d = dist.getValue(key)
            if (node.isEnd) { best = minOf(best ?: d, d); continue }
            val nexts = if (node.isQuestion && node.questionType == QuizNode.Q_SINGLE)
                node.options.map { it.next } else listOf(node.next)
            // A missing or unknown next ends the quiz on advance, so it counts as a finish here,
            // just like an end node.
            if (nexts.any { it == null || !byKey.containsKey(it) }) { best = minOf(best ?: d, d); continue }
            for (nk in nexts) {
                val nd = d + costOf(nk!!)
                if (nd < (dist[nk] ?: Int.MAX_VALUE)) {
                    dist[nk] = nd
                    // 0-1 BFS: zero-cost nodes go to the front, so the deque stays ordered by
                    // question count and no node needs a second pass at a lower cost.
                    if (costOf(nk) == 0) deque.addFirst(nk) else deque.addLast(nk)
                }
            }
        }
        return best
    }

    private fun costOf(key: String): Int = if (byKey[key]?.isQuestion == true) 1 else 0

    // ---------------------------------------------------------------- internals

    private fun record(
        node: QuizNode,
        chosen: List<QuizOption>,
        text: String,
        correct: Boolean?,
        videos: List<VideoWatch>,
    ) {
        questionsAnswered++
        if (node.scored && scoredKeys.add(node.key)) {
            maxScore += node.effectivePoints
            if (correct == true) score += node.effectivePoints
        }
        answers.add(QuizAnswerDto(
            nodeKey = node.key,
            title = node.title,
            questionType = node.questionType ?: "",
            optionKeys = chosen.map { it.key },
            optionLabels = chosen.map { it.label },
            text = text,
            correct = correct,
            videos = videos.map { it.toDto() },
        ))
        noteWatch(node, videos)
    }

    private fun noteWatch(node: QuizNode, videos: List<VideoWatch>) {
        if (node.requireFullWatch && videos.isNotEmpty()) {
            requiredWatchResults.add(videos.all { it.completed })
        }
    }

    private fun advance(next: String?) {
        // The step is counted before the cap check, so the MAX_STEPS-th advance ends the quiz even
        // when next is valid.
        steps++
        if (steps >= MAX_STEPS) {
            // Loop/too-many-steps safety net: end the quiz, keep what was answered.
            forceFinished = true
            currentKey = null
            return
        }
        currentKey = if (next != null && byKey.containsKey(next)) next else null
    }

    /** Fewest nodes from [from] to the end, assuming single-choice picks the
     *  fewest-step option; loop-safe (null if unreachable). */
    private fun shortestRemaining(from: String): Int? {
        val dist = HashMap<String, Int>()
        val deque = ArrayDeque<String>()
        dist[from] = 1
        deque.add(from)
        while (deque.isNotEmpty()) {
            val key = deque.removeFirst()
            val node = byKey[key] ?: continue
            val d = dist.getValue(key)
            // All edges cost 1, so the first end dequeued is the nearest one.
            if (node.isEnd) return d
            val nexts = if (node.isQuestion && node.questionType == QuizNode.Q_SINGLE)
                node.options.map { it.next } else listOf(node.next)
            if (nexts.any { it == null || !byKey.containsKey(it) }) return d
            for (nk in nexts) {
                if (nk != null && !dist.containsKey(nk)) {
                    dist[nk] = d + 1
                    deque.add(nk)
                }
            }
        }
        return null
    }

    companion object {
        const val MAX_STEPS = 300
        const val MAX_TEXT = 500

        /** 0-100 score; a quiz with no scored questions is a 100%. */
        fun scorePct(score: Int, maxScore: Int): Int =
            if (maxScore <= 0) 100 else ((score * 100.0) / maxScore).roundToInt()
    }
}
