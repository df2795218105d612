/*
 * Builds the app's colour theme from the raw values in Tokens and provides it to composable
 * content. TalveNiaTheme picks the dark or light builder, which fills a CtwColors palette from
 * Tokens and the caller's accent. That palette is then turned into a Material colour scheme, so
 * both views share one source. Content reads the palette through LocalCtwColors and Material
 * components read the scheme, and both are installed together in a single call.
 */
package com.talvenia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Reading this outside TalveNiaTheme throws at composition instead of using a fallback
 * palette, so previews and tests must wrap content in the theme.
 */
val LocalCtwColors = compositionLocalOf<CtwColors> {
    error("CtwColors not provided — wrap content in TalveNiaTheme.")
}

/**
 * Both accent variants come from the one accent argument, so changing the accent also changes the
 * soft and glow tones. With the default mint, accentSoft is mint at alpha 0.20 and accentGlow is
 * mint at 0.40. The parchment and status slots use the same tokens as the light builder.
 */
private fun darkCtwColors(accent: Color) = CtwColors(
    bg = Tokens.DarkBg, bgDeep = Tokens.DarkBgDeep,
    surface = Tokens.DarkSurface, surface2 = Tokens.DarkSurface2,
    surface3 = Tokens.DarkSurface3, surface4 = Tokens.DarkSurface4,
    border = Tokens.DarkBorder, borderStrong = Tokens.DarkBorderStrong,
    ink = Tokens.DarkInk, ink2 = Tokens.DarkInk2,
    ink3 = Tokens.DarkInk3, ink4 = Tokens.DarkInk4,
    ink5 = Tokens.DarkInk5, accent = accent,
    accentSoft = accent.copy(alpha = 0.20f),
    accentGlow = accent.copy(alpha = 0.40f),
    accentInk = Tokens.AccentInkDark,
    mapBase = Tokens.MapBaseDark, mapBlock = Tokens.MapBlockDark,
    mapRoad = Tokens.MapRoadDark, mapRoadBright = Tokens.MapRoadBrightDark,
    mapPark = Tokens.MapParkDark, mapWater = Tokens.MapWaterDark,
    parchBase = Tokens.ParchBase, parchMid = Tokens.ParchMid, parchDeep = Tokens.ParchDeep,
    parchInk = Tokens.ParchInk, parchLine = Tokens.ParchLine,
    positive = Tokens.Positive, warn = Tokens.Warn, negative = Tokens.Negative, xp = Tokens.Xp,
)

/**
 * Tokens has no fourth light surface and no fifth light ink, so surface4 repeats LightSurface3 and
 * ink5 repeats LightInk4. Code that uses those slots to set levels apart will see no difference in
 * light mode. Text on the accent is plain white here instead of the dark accent ink.
 */
private fun lightCtwColors(accent: Color) = CtwColors(
    bg = Tokens.LightBg, bgDeep = Tokens.LightBgDeep,
    surface = Tokens.LightSurface, surface2 = Tokens.LightSurface2,
    surface3 = Tokens.LightSurface3, surface4 = Tokens.LightSurface3,
    border = Tokens.LightBorder, borderStrong = Tokens.LightBorderStrong,
    ink = Tokens.LightInk, ink2 = Tokens.LightInk2,
    ink3 = Tokens.LightInk3, ink4 = Tokens.LightInk4,
    ink5 = Tokens.LightInk4, accent = accent,
    accentSoft = accent.copy(alpha = 0.20f),
    accentGlow = accent.copy(alpha = 0.40f),
    accentInk = Color.White,
    mapBase = Tokens.MapBaseLight, mapBlock = Tokens.MapBlockLight,
    mapRoad = Tokens.MapRoadLight, mapRoadBright = Tokens.MapRoadBrightLight,
    mapPark = Tokens.MapParkLight, mapWater = Tokens.MapWaterLight,
    parchBase = Tokens.ParchBase, parchMid = Tokens.ParchMid, parchDeep = Tokens.ParchDeep,
    parchInk = Tokens.ParchInk, parchLine = Tokens.ParchLine,
    positive = Tokens.Positive, warn = Tokens.Warn, negative = Tokens.Negative, xp = Tokens.Xp,
)

/**
 * The secondary colour is fixed to CibinWolves whatever accent is passed, and Material slots not
 * named here keep Material's dark defaults.
 */
private fun materialDark(ctw: CtwColors) = darkColorScheme(
    primary = ctw.accent,
    onPrimary = ctw.accentInk,
    secondary = Tokens.CibinWolves,
    background = ctw.bg,
    onBackground = ctw.ink,
    surface = ctw.surface,
    onSurface = ctw.ink,
    surfaceVariant = ctw.surface2,
    onSurfaceVariant = ctw.ink2,
    outline = ctw.borderStrong,
)

/**
 * This uses the same slot mapping as materialDark, so a change to one should be copied to the
 * other to keep the two modes alike.
 */
private fun materialLight(ctw: CtwColors) = lightColorScheme(
    primary = ctw.accent,
    onPrimary = ctw.accentInk,
    secondary = Tokens.CibinWolves,
    background = ctw.bg,
    onBackground = ctw.ink,
    surface = ctw.surface,
    onSurface = ctw.ink,
    surfaceVariant = ctw.surface2,
    onSurfaceVariant = ctw.ink2,
    outline = ctw.borderStrong,
)

@Composable
fun TalveNiaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    accent: Color = Tokens.AccentMint,
    content: @Composable () -> Unit,
) {
    // The palette is built first because the Material scheme is made from it, which keeps the two
    // in step for the same accent and mode.
    val ctw = if (darkTheme) darkCtwColors(accent) else lightCtwColors(accent)
    val scheme = if (darkTheme) materialDark(ctw) else materialLight(ctw)
    // The provider wraps MaterialTheme, so all content, including Material components, can read
    // LocalCtwColors without the error in its default factory.
    CompositionLocalProvider(LocalCtwColors provides ctw) {
        MaterialTheme(colorScheme = scheme, typography = ctwTypography, content = content)
    }
}
