package com.talvenia.app.data

/**
 * Minimal crew info: id, display name and color.
 */
data class CrewTint(val crewId: String, val name: String, val colorHex: String)
