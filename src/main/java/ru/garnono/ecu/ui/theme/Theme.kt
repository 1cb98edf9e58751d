package ru.garnono.ecu.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─── Color palette  ────────────────────────────────────────────────

val AccentOrange   = Color(0xFFFF7A1A)
val AccentCyan     = Color(0xFF33E1ED)
val AccentGreen    = Color(0xFF3DDC84)
val AccentRed      = Color(0xFFFF3B4E)
val BgDark         = Color(0xFF0A0E13)
val SurfaceDark    = Color(0xFF141C26)
val SurfaceDark2   = Color(0xFF1B2531)

/**
 * Black text sits on the bright orange and cyan accents; the light grey on-colors keep text
 * readable on the near-black backgrounds.
 */
private val DarkColors = darkColorScheme(
    primary            = AccentOrange,
    onPrimary          = Color.Black,
    secondary          = AccentCyan,
    onSecondary        = Color.Black,
    background         = BgDark,
    onBackground       = Color(0xFFE8EEF5),
    surface            = SurfaceDark,
    onSurface          = Color(0xFFE8EEF5),
    surfaceVariant     = SurfaceDark2,
    onSurfaceVariant   = Color(0xFF9BA9B8),
    error              = AccentRed,
    onError            = Color.White,
)

/**
 * Only the accents are overridden; every other role keeps the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary            = AccentOrange,
    secondary          = AccentCyan,
    error              = AccentRed,
)

@Composable
fun OkaTheme(content: @Composable () -> Unit) {
    // Always applies the dark scheme, whatever the system setting, so every screen under this
    // theme gets these dark colors.
    MaterialTheme(colorScheme = DarkColors, content = content)
}
