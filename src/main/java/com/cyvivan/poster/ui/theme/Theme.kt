/*
 * Builds the app's Material 3 theme from one light color scheme, one dark color scheme and three
 * typography overrides. MetroTheme applies it and picks the scheme from the system dark-mode
 * setting. The two schemes share the brand colors: teal is the light primary, its dark variant is
 * the dark primary container, and amber is tertiary in both.
 */
package com.cyvivan.poster.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Public so other code can use the brand color directly; in this file it is only the light
 * scheme's primary.
 */
val BrandTeal = Color(0xFF00897B)       // primary
/**
 * Used here only as the dark scheme's primary container.
 */
val BrandTealDark = Color(0xFF005B4F)
/**
 * Tertiary in both schemes, so the accent stays the same in light and dark mode.
 */
val BrandAmber = Color(0xFFFFB300)       // accent

/**
 * Color slots not listed here keep the defaults of lightColorScheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BrandTeal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9DF2E4),
    onPrimaryContainer = Color(0xFF00201B),
    secondary = Color(0xFF4A635D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCCE8E0),
    onSecondaryContainer = Color(0xFF06201B),
    tertiary = BrandAmber,
    onTertiary = Color(0xFF3A2E00),
    tertiaryContainer = Color(0xFFFFDF9C),
    onTertiaryContainer = Color(0xFF251A00),
    background = Color(0xFFFAFDFB),
    onBackground = Color(0xFF191C1B),
    surface = Color(0xFFFAFDFB),
    onSurface = Color(0xFF191C1B),
    surfaceVariant = Color(0xFFDAE5E1),
    onSurfaceVariant = Color(0xFF3F4945),
    outline = Color(0xFF6F7975),
)

/**
 * Uses its own primary rather than BrandTeal; slots not listed keep the darkColorScheme defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF51DBC8),
    onPrimary = Color(0xFF003730),
    primaryContainer = BrandTealDark,
    onPrimaryContainer = Color(0xFF6FF8E4),
    secondary = Color(0xFFB1CCC4),
    onSecondary = Color(0xFF1C352F),
    secondaryContainer = Color(0xFF324B45),
    onSecondaryContainer = Color(0xFFCCE8E0),
    tertiary = BrandAmber,
    onTertiary = Color(0xFF3F2E00),
    tertiaryContainer = Color(0xFF5B4300),
    onTertiaryContainer = Color(0xFFFFDF9C),
    background = Color(0xFF191C1B),
    onBackground = Color(0xFFE1E3E0),
    surface = Color(0xFF191C1B),
    onSurface = Color(0xFFE1E3E0),
    surfaceVariant = Color(0xFF3F4945),
    onSurfaceVariant = Color(0xFFBEC9C4),
    outline = Color(0xFF899390),
)

/**
 * Sets only the weight and size of three styles; every other style and the font family stay at
 * Material 3 defaults.
 */
private val AppTypography = Typography(
    headlineSmall = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp),
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
)

@Composable
fun MetroTheme(content: @Composable () -> Unit) {
    // No dynamic wallpaper color is used, so the brand palette applies on every Android version.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
