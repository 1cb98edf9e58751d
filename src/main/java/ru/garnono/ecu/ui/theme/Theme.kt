/*
 * Sets the app's Material 3 colors: accent and dark-surface constants feed a dark and a light
 * color scheme, and OkaTheme wraps composable content in MaterialTheme.
 */
package ru.garnono.ecu.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─── Color palette  ────────────────────────────────────────────────

val accentOrange   = Color(0xFFFF7A1A)
val accentCyan     = Color(0xFF33E1ED)
val accentGreen    = Color(0xFF3DDC84)
val accentRed      = Color(0xFFFF3B4E)
val BgDark         = Color(0xFF0A0E13)
val surfaceDark    = Color(0xFF141C26)
val surfaceDark2   = Color(0xFF1B2531)

/**
 * Black text sits on the bright orange and cyan accents, light gray on the dark backgrounds;
 * unlisted roles keep darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary            = accentOrange,
    onPrimary          = Color.Black,
    secondary          = accentCyan,
    onSecondary        = Color.Black,
    background         = BgDark,
    onBackground       = Color(0xFFE8EEF5),
    surface            = surfaceDark,
    onSurface          = Color(0xFFE8EEF5),
    surfaceVariant     = surfaceDark2,
    onSurfaceVariant   = Color(0xFF9BA9B8),
    error              = accentRed,
    onError            = Color.White,
)

/**
 * Only primary, secondary and error are set here; every other role comes from lightColorScheme
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary            = accentOrange,
    secondary          = accentCyan,
    error              = accentRed,
)

@Composable
fun OkaTheme(content: @Composable () -> Unit) {
    // No condition picks a scheme, so content always renders with DarkColors, whatever the system
    // dark-mode setting.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
