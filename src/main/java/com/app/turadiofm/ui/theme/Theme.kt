/*
 * Wraps app content in the default Material 3 theme, with no custom colors or typography.
 */
package com.app.turadiofm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TuRadioTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
