/*
 * Applies Material 3 with a light scheme whose primary equals the create-account button's text
 * colour.
 */
package com.example.citizenseva.ui.theme

import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun CitizenSevaTheme(content: @Composable () -> Unit) = MaterialTheme(lightColorScheme(primary = Color(0xFF1B5E20)), content = content)
