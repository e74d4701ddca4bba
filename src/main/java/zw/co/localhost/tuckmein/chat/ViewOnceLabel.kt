/*
 * Renders the fixed view-once caption in white 18sp text, padded 12dp on the left and right and
 * 4dp above and below; it takes no parameters and never changes.
 */
package zw.co.localhost.tuckmein.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ViewOnceLabel() {
    Text(
        text = "👁 1 · view once",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 18.sp,
    )
}
