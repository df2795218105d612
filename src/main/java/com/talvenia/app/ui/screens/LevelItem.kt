package com.talvenia.app.ui.screens

/**
 * Each tint field is nullable, so either may be missing on its own.
 */
private data class LevelItem(
    val id: Int,
    val label: String,
    val tintHex: String?,
    val tintName: String?,
    val biomeRegionId: Int,
)
