/*
 * Holds the raw ARGB colour values for every palette slot, kept internal so screens read them
 * through the CtwColors palette in Theme.kt. Several names share one value, such as DarkBg,
 * DarkBgDeep and MapBaseDark, so editing one constant does not change the others.
 */
package com.talvenia.app.ui.theme

import androidx.compose.ui.graphics.Color

internal object Tokens {
    // Accents
    val AccentMint = Color(0xFF7DFCA0)   // default accent
    val AccentInkDark = Color(0xFF07090D)

    // Faction accent identities
    val CibinWolves = Color(0xFFB08CFF)

    val AstraFoxes = Color(0xFFFFC34D)
    val StrandSailors = Color(0xFF5DD8FF)
    val LowerLarks = Color(0xFF7DFCA0)
    val TowerMagpies = Color(0xFFFF7DD1)

    val V3CrewCoral = Color(0xFFFF8A5D)

    // Dark palette
    val DarkBg = Color(0xFF07090D)
    /**
     * This is the same value as DarkBg, so in dark mode bg and bgDeep look the same.
     */
    val DarkBgDeep = Color(0xFF07090D)
    val DarkSurface = Color(0xFF0C0F15)
    val DarkSurface2 = Color(0xFF11151D)
    val DarkSurface3 = Color(0xFF161B25)
    val DarkSurface4 = Color(0xFF1D2330)
    val DarkBorder = Color(0xFF1B2230)
    val DarkBorderStrong = Color(0xFF2D3548)
    val DarkInk = Color(0xFFF1F4FA)
    val DarkInk2 = Color(0xFFC8CFDD)
    val DarkInk3 = Color(0xFF8B94A8)
    val DarkInk4 = Color(0xFF5B6478)
    val DarkInk5 = Color(0xFF3A4254)

    // Light theme
    val LightBg = Color(0xFFF6F1E8)
    val LightBgDeep = Color(0xFFEFE7D8)
    val LightSurface = Color(0xFFFFFFFF)
    val LightSurface2 = Color(0xFFF6F1E8)     // matches the page bg
    val LightSurface3 = Color(0xFFEDE5D3)
    /**
     * The alpha bytes 0x1A and 0x2E make both light borders translucent, so they blend with the
     * surface beneath instead of drawing a fixed solid colour.
     */
    val LightBorder = Color(0x1A281C12)
    val LightBorderStrong = Color(0x2E281C12)
    val LightInk = Color(0xFF1B1612)
    val LightInk2 = Color(0xFF443A30)
    val LightInk3 = Color(0xFF7A6F63)
    val LightInk4 = Color(0xFFA89D8F)

    // Map palette (dark)
    val MapBaseDark = Color(0xFF07090D)
    val MapBlockDark = Color(0xFF0C0F15)
    val MapRoadDark = Color(0xFF161B25)
    val MapRoadBrightDark = Color(0xFF1D2330)
    val MapParkDark = Color(0xFF112116)
    val MapWaterDark = Color(0xFF0F1F2E)

    // Map palette (light)
    val MapBaseLight = Color(0xFFE8DFCB)
    val MapBlockLight = Color(0xFFD8CDB6)
    val MapRoadLight = Color(0xFFF7F0E0)
    val MapRoadBrightLight = Color(0xFFFFFFFF)
    val MapParkLight = Color(0xFFCFD9B8)
    val MapWaterLight = Color(0xFFB8D0E0)

    // Parchment palette (same in light and dark)
    val ParchBase = Color(0xFFE8D9B0)
    val ParchMid = Color(0xFFD8C595)
    val ParchDeep = Color(0xFFB8A06A)
    val ParchInk = Color(0xFF2A2418)
    val ParchLine = Color(0xFF6E5A35)

    // Status/semantic
    val Positive = Color(0xFF7DFCA0)
    val Warn = Color(0xFFFFC34D)
    val Negative = Color(0xFFFF8A5D)
    val Xp = Color(0xFFFFC34D)
}
