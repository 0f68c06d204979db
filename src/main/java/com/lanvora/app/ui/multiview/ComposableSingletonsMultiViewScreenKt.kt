/*
 * Keeps one composable lambda that draws a small "← HOME" text inside a RowScope, such as a
 * button's content, so every caller reuses the same instance.
 */
package com.lanvora.app.ui.multiview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

object `ComposableSingletons$MultiViewScreenKt` {
    /**
     * Label of the back-to-home button (RowScope content).
     */
    internal val homeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "← HOME",
            fontSize = 10.sp
        )
    }
}
