/*
 * Loads a bitmap from a file on the IO dispatcher and publishes it as the produced Compose state.
 */
package zw.co.localhost.tuckmein.quiz

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.loadQuizBitmap(f: File) {
	value = withContext(Dispatchers.IO) { loadBitmap(f) }
}
