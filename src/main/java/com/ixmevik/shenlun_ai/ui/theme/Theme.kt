/*
 * Wraps app content in Material 3's MaterialTheme with no overrides.
 */
package com.ixmevik.shenlun_ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun ShenLunAITheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
