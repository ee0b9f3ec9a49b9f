/*
 * Assembles the app's Material 3 theme from three parts: a typography set and a shape set built
 * once at file level from design tokens, and a color scheme read from color resources inside
 * ToriTheme each time it composes. ToriTheme hands all three to MaterialTheme. Only content
 * composed inside it sees these values through MaterialTheme, and anything outside falls back to
 * the Material defaults.
 */
package kr.velvevia.mobileagent

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every text role shares sans-serif, zero letter spacing, no font padding and a centred line
 * height trimmed above the first line and below the last. Roles therefore differ only in size,
 * line height and weight, which is Normal unless given.
 */
private fun type(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
): TextStyle = TextStyle(
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    fontFamily = FontFamily.SansSerif,
    letterSpacing = 0.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)

/**
 * Several roles share tokens. headlineMedium and titleLarge are identical, as are labelMedium and
 * labelSmall, and labelLarge pairs the small body size with the label line height. Roles not
 * passed here keep the Typography defaults.
 */
private val ToriTypography =
    Typography(
        headlineLarge = type(DesignTokens.TYPE_HERO, DesignTokens.LINE_HERO, FontWeight.Medium),
        headlineMedium = type(DesignTokens.TYPE_HEADING, DesignTokens.LINE_HEADING, FontWeight.Medium),
        titleLarge = type(DesignTokens.TYPE_HEADING, DesignTokens.LINE_HEADING, FontWeight.Medium),
        titleMedium = type(DesignTokens.TYPE_TITLE, DesignTokens.LINE_TITLE, FontWeight.Medium),
        titleSmall = type(DesignTokens.TYPE_BODY, DesignTokens.LINE_BODY, FontWeight.Medium),
        bodyLarge = type(DesignTokens.TYPE_BODY, DesignTokens.LINE_BODY),
        bodyMedium = type(DesignTokens.TYPE_BODY_SMALL, DesignTokens.LINE_BODY_SMALL),
        bodySmall = type(DesignTokens.TYPE_CAPTION, DesignTokens.LINE_CAPTION),
        labelLarge = type(DesignTokens.TYPE_BODY_SMALL, DesignTokens.LINE_LABEL, FontWeight.Medium),
        labelMedium = type(DesignTokens.TYPE_CAPTION, DesignTokens.LINE_CAPTION, FontWeight.Medium),
        labelSmall = type(DesignTokens.TYPE_CAPTION, DesignTokens.LINE_CAPTION, FontWeight.Medium),
    )

/**
 * extraSmall follows the ToriSpace.sm spacing token, so changing that token also changes this
 * radius. The other corners take the radius tokens.
 */
private val ToriShapes =
    Shapes(
        extraSmall = RoundedCornerShape(ToriSpace.sm),
        small = RoundedCornerShape(DesignTokens.RADIUS_SMALL.dp),
        medium = RoundedCornerShape(DesignTokens.RADIUS_MEDIUM.dp),
        large = RoundedCornerShape(DesignTokens.RADIUS_CARD.dp),
        extraLarge = RoundedCornerShape(DesignTokens.RADIUS_SHEET.dp),
    )

@Composable
fun ToriTheme(content: @Composable () -> Unit) {
    // colorResource reads through the current context's resources, so any configuration-qualified
    // variants of these colors apply here.
    val text = colorResource(R.color.tori_text)
    val surface = colorResource(R.color.tori_surface)
    val background = colorResource(R.color.tori_background)
    val container = colorResource(R.color.tori_primary_container)
    val primary = colorResource(R.color.tori_primary)
    val onPrimary = colorResource(R.color.tori_on_primary)
    val secondary = colorResource(R.color.tori_secondary)
    val secondaryContainer = colorResource(R.color.tori_secondary_container)
    val tertiary = colorResource(R.color.tori_tertiary)
    val tertiaryContainer = colorResource(R.color.tori_tertiary_container)
    val textMuted = colorResource(R.color.tori_text_muted)
    // Reads the same resource as primary, so the surface tint always matches the primary color.
    val surfaceTint = colorResource(R.color.tori_primary)
    val outline = colorResource(R.color.tori_outline)
    val outlineVariant = colorResource(R.color.tori_outline_variant)
    val error = colorResource(R.color.tori_error)
    val errorContainer = colorResource(R.color.tori_error_container)
    val onErrorContainer = colorResource(R.color.tori_on_error_container)

    // A few resources cover many roles. text is the content color on every container, on
    // background and on surface. surface is the content color on secondary, tertiary and error.
    // container fills primaryContainer, inversePrimary, surfaceVariant and the three upper
    // surfaceContainer levels, so those levels show no tonal step. inverseSurface discards any
    // alpha in its resource by forcing it to 1.
    val colors = lightColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = container,
        onPrimaryContainer = text,
        inversePrimary = container,
        secondary = secondary,
        onSecondary = surface,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = text,
        tertiary = tertiary,
        onTertiary = surface,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = text,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = container,
        onSurfaceVariant = textMuted,
        surfaceTint = surfaceTint,
        inverseSurface = colorResource(R.color.tori_overlay_background).copy(alpha = 1f),
        inverseOnSurface = colorResource(R.color.tori_overlay_text),
        error = error,
        onError = surface,
        errorContainer = errorContainer,
        onErrorContainer = onErrorContainer,
        outline = outline,
        outlineVariant = outlineVariant,
        scrim = Color.Black,
        surfaceBright = surface,
        surfaceDim = background,
        surfaceContainer = container,
        surfaceContainerHigh = container,
        surfaceContainerHighest = container,
        surfaceContainerLow = background,
        surfaceContainerLowest = surface,
    )

    // Colors are rebuilt on each composition, while shapes and typography are the shared
    // file-level instances.
    MaterialTheme(
        colorScheme = colors,
        shapes = ToriShapes,
        typography = ToriTypography,
        content = content,
    )
}
