/*
 * Defines one light Material 3 color scheme built from fixed, fully opaque colors for the app's
 * theme.
 */
package se.ixdera.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Any roles left out here, such as onSecondary, tertiary or background, keep the library's light
 * defaults, so they may not match these custom colors.
 */
val ixdeRaColorScheme: ColorScheme = lightColorScheme(
    primary = Color(0xFF365E7D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD7E9F7),
    onPrimaryContainer = Color(0xFF102E45),
    secondary = Color(0xFF596A42),
    secondaryContainer = Color(0xFFDDE8C7),
    surface = Color(0xFFFFFBFF),
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFFE2E8EC),
    error = Color(0xFF9F4040)
)
