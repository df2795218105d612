/*
 * Closed set of crew-loading states, so a when over it needs no else branch; only Success carries
 * crew data and the live flag.
 */
package com.talvenia.app.data

sealed interface CrewsUiState {
    data object Loading : CrewsUiState
    data class Error(val message: String) : CrewsUiState
    data class Success(
        val crews: List<CrewRecord>,
        val live: Boolean,
    ) : CrewsUiState
}
