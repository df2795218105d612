/*
 * Implements CrewMessagesRepository with fixed results: recent returns an empty list, the
 * inserted-message flow completes at once without emitting, and send returns an Error carrying a
 * demo-mode message.
 */
package com.talvenia.app.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Offline demo stand-in: no messages, and sending always fails. */
object OfflineCrewMessagesRepository : CrewMessagesRepository {
    override suspend fun recent(crewId: String, limit: Int): List<CrewMessage> = emptyList()
    override fun insertedFlow(crewId: String): Flow<CrewMessage> = flowOf()
    override suspend fun send(crewId: String, body: String): CrewMessagesRepository.SendResult =
        CrewMessagesRepository.SendResult.Error("Offline — chat unavailable in demo mode.")
}
