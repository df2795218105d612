package com.talvenia.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily

/** Monospace family for labels, numbers and tags. */
val monoFamily: FontFamily = FontFamily.Monospace

/** The app's type scale: Material 3's defaults. */
val ctwTypography = Typography()
