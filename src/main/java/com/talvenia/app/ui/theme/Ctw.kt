package com.talvenia.app.ui.theme

import androidx.compose.runtime.Composable

/** Convenience access from any @Composable: `Ctw.colors`. */
object Ctw {
    val colors: CtwColors
        /**
         * Read on each access, so it reflects the nearest provided CtwColors.
         */
        @Composable get() = LocalCtwColors.current
}
