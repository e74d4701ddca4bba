/*
 * Gives the watched milliseconds as the seek limit when full viewing is required, else null.
 */
package zw.co.localhost.tuckmein.quiz

internal class QuizVideoSeekLimit(val requireFull: Boolean, val rec: VideoRec) : Function0<Long?>
{
	override fun invoke(): Long?
	{
		if (requireFull) return rec.watchedMs
		return null
	}
}
