/*
 * Builds the app's Material 3 theme from two stored settings: a theme mode that picks light, dark
 * or system, and an accent index into Accents. SstsTheme clamps the index and resolves the mode
 * through isDarkTheme. It then feeds the accent into lightScheme or darkScheme, which derive all
 * primary, secondary and tertiary roles from that one color while surfaces, outlines and errors
 * use fixed neutrals. It also sets one rounded-corner scale for every shape size.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.Settings

/** 预设的点缀色：中文名 + 色值（[Settings.accent] 存下标）。 */
val Accents: List<Pair<String, Color>> = listOf(
    "珊瑚橙" to Color(0xFFFF6B4A),
    "天空蓝" to Color(0xFF3B82F6),
    "薄荷绿" to Color(0xFF10B981),
    "葡萄紫" to Color(0xFF8B5CF6),
    "樱花粉" to Color(0xFFEC4899),
    "琥珀黄" to Color(0xFFF59E0B),
    "湖水青" to Color(0xFF14B8A6),
)

/**
 * The three accent roles are identical. Each container is the accent at 14% alpha composited over
 * white, so blue 0xFF3B82F6 gives roughly RGB (228, 238, 254). The text on a container is the
 * accent moved 35% of the way toward black.
 */
private fun lightScheme(accent: Color) = lightColorScheme(
    // 主色用点缀色；容器是点缀色在白底上的浅色着色，容器上的文字压暗
    primary = accent, onPrimary = Color.White,
    primaryContainer = accent.copy(alpha = 0.14f).compositeOver(Color.White),
    onPrimaryContainer = lerp(accent, Color.Black, 0.35f),
    secondary = accent, onSecondary = Color.White,
    secondaryContainer = accent.copy(alpha = 0.14f).compositeOver(Color.White),
    onSecondaryContainer = lerp(accent, Color.Black, 0.35f),
    tertiary = accent, onTertiary = Color.White,
    tertiaryContainer = accent.copy(alpha = 0.14f).compositeOver(Color.White),
    onTertiaryContainer = lerp(accent, Color.Black, 0.35f),
    background = Color(0xFFF6F6F8), onBackground = Color(0xFF1B1C1F),
    surface = Color(0xFFF6F6F8), onSurface = Color(0xFF1B1C1F),
    surfaceVariant = Color(0xFFECEDF0), onSurfaceVariant = Color(0xFF6A6E77),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F1F3),
    surfaceContainerHighest = Color(0xFFECEDF0),
    surfaceBright = Color.White,
    surfaceDim = Color(0xFFE9EAED),
    outline = Color(0xFFC9CBD1), outlineVariant = Color(0xFFE4E5E9),
    error = Color(0xFFD9352B), onError = Color.White,
    errorContainer = Color(0xFFFDE8E6), onErrorContainer = Color(0xFF8C1D16),
    inverseSurface = Color(0xFF2B2D31), inverseOnSurface = Color(0xFFF1F1F3),
    inversePrimary = accent,
    surfaceTint = accent,
)

/**
 * Primary roles move the accent 8% toward white. Containers put the accent at 22% alpha over
 * 0xFF17181C, the same color as surfaceContainer, so they read as tinted cards. Their text moves
 * the accent 45% toward white.
 */
private fun darkScheme(accent: Color) = darkColorScheme(
    // 暗色上：点缀色提亮一档当主色，容器压暗当着色块
    primary = lerp(accent, Color.White, 0.08f), onPrimary = Color.White,
    primaryContainer = accent.copy(alpha = 0.22f).compositeOver(Color(0xFF17181C)),
    onPrimaryContainer = lerp(accent, Color.White, 0.45f),
    secondary = lerp(accent, Color.White, 0.08f), onSecondary = Color.White,
    secondaryContainer = accent.copy(alpha = 0.22f).compositeOver(Color(0xFF17181C)),
    onSecondaryContainer = lerp(accent, Color.White, 0.45f),
    tertiary = lerp(accent, Color.White, 0.08f), onTertiary = Color.White,
    tertiaryContainer = accent.copy(alpha = 0.22f).compositeOver(Color(0xFF17181C)),
    onTertiaryContainer = lerp(accent, Color.White, 0.45f),
    background = Color(0xFF101114), onBackground = Color(0xFFE7E8EB),
    surface = Color(0xFF101114), onSurface = Color(0xFFE7E8EB),
    surfaceVariant = Color(0xFF25272C), onSurfaceVariant = Color(0xFF9DA1AB),
    // 最低档比背景还深
    surfaceContainerLowest = Color(0xFF0C0D0F),
    surfaceContainerLow = Color(0xFF17181C),
    surfaceContainer = Color(0xFF17181C),
    surfaceContainerHigh = Color(0xFF1F2025),
    surfaceContainerHighest = Color(0xFF25272C),
    surfaceBright = Color(0xFF2A2C32),
    surfaceDim = Color(0xFF0C0D0F),
    outline = Color(0xFF43464E), outlineVariant = Color(0xFF2A2C32),
    error = Color(0xFFFF6B5E), onError = Color.White,
    errorContainer = Color(0xFF4A1C18), onErrorContainer = Color(0xFFFFB4AB),
    inverseSurface = Color(0xFFE7E8EB), inverseOnSurface = Color(0xFF1B1C1F),
    inversePrimary = accent,
    surfaceTint = lerp(accent, Color.White, 0.08f),
)

/**
 * Must be called from composition, since the fallback isSystemInDarkTheme is itself a composable.
 */
@Composable
fun isDarkTheme(): Boolean = when (Settings.theme) {
    // THEME_LIGHT forces light and THEME_DARK forces dark; any other value follows the system setting.
    Settings.THEME_LIGHT -> false
    Settings.THEME_DARK -> true
    else -> isSystemInDarkTheme()
}

@Composable
fun SstsTheme(content: @Composable () -> Unit) {
    // Settings.accent is an index into Accents, and coerceIn clamps a stored value that is out of
    // range, so 9 picks the last entry and -1 picks the first.
    val accent = Accents[Settings.accent.coerceIn(0, Accents.size - 1)].second
    // The accent and the light or dark scheme are worked out again each time this composes.
    MaterialTheme(
        colorScheme = if (isDarkTheme()) darkScheme(accent) else lightScheme(accent),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(6.dp),
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(18.dp),
            extraLarge = RoundedCornerShape(26.dp),
        ),
        content = content,
    )
}
