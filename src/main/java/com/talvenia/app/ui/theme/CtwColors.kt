package com.talvenia.app.ui.theme

import androidx.compose.ui.graphics.Color

// Colour tokens used across the app theme.
data class CtwColors(
    val bg: Color,
    val bgDeep: Color,
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val surface4: Color,
    val border: Color,
    val borderStrong: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val ink4: Color,
    val ink5: Color,
    val accent: Color,
    val accentSoft: Color,
    val accentGlow: Color,
    val accentInk: Color,
    val mapBase: Color,
    val mapBlock: Color,
    val mapRoad: Color,
    val mapRoadBright: Color,
    val mapPark: Color,
    val mapWater: Color,
    val parchBase: Color,
    val parchMid: Color,
    val parchDeep: Color,
    val parchInk: Color,
    val parchLine: Color,
    val positive: Color,
    val warn: Color,
    val negative: Color,
    val xp: Color,
)
