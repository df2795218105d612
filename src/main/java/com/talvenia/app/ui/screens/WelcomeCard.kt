package com.talvenia.app.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Data class, so cards with equal fields compare equal and hash alike.
 */
private data class WelcomeCard(
    val tag: String,
    val title: String,
    val body: String,
    val emoji: String,
    val accent: Color,
)
