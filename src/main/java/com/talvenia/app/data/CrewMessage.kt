package com.talvenia.app.data

/** A single message in a crew's chat. */
data class CrewMessage(
    val id: String,
    val crewId: String,
    val userId: String,
    val body: String,
    val createdAt: String,
    val displayName: String?,
    val avatarUrl: String?,
)
