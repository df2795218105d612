/*
 * Declares access to crew chat: a one-time fetch of recent messages, a stream of newly inserted
 * ones, and sending.
 */
package com.talvenia.app.data

import kotlinx.coroutines.flow.Flow

interface CrewMessagesRepository {
    /**
     * Callers that pass no limit ask for up to 50 messages.
     */
    suspend fun recent(crewId: String, limit: Int = 50): List<CrewMessage>
    fun insertedFlow(crewId: String): Flow<CrewMessage>
    suspend fun send(crewId: String, body: String): SendResult

    /**
     * Sending reports its outcome as a value: Ok, or Error with a message.
     */
    sealed interface SendResult {
        data object Ok : SendResult
        data class Error(val message: String) : SendResult
    }
}
