package zw.co.localhost.tuckmein.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Check mark followed by the "I've already done this" label. */
internal val AlreadyDoneOutlinedButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text("I've already done this")
    }
