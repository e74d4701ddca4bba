/*
 * Supplies button content made of a single text label, with no icon.
 */
package zw.co.localhost.tuckmein.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the row-based content slot of Material3 buttons.
 */
internal val UndoManualConfirmationTextButtonContent: @Composable RowScope.() -> Unit =
    { Text("Undo manual confirmation") }
