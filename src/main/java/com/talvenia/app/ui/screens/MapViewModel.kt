/*
 * Loads crew listings and hex claims into two read-only state flows that callers observe, first
 * when the model is created and again on each refresh. Each load runs in its own coroutine, so the
 * two flows update independently and in no fixed order.
 */
package com.talvenia.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talvenia.app.data.CrewsUiState
import com.talvenia.app.data.HexClaim
import com.talvenia.app.data.SupabaseRoot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MapViewModel : ViewModel() {
    private val _crews = MutableStateFlow<CrewsUiState>(CrewsUiState.Loading)
    val crews: StateFlow<CrewsUiState> = _crews.asStateFlow()

    private val _claims = MutableStateFlow<List<HexClaim>>(emptyList())
    val claims: StateFlow<List<HexClaim>> = _claims.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _crews.value = CrewsUiState.Loading
            _crews.value = try {
                val list = SupabaseRoot.crewRepository.loadGeoCrews()
                CrewsUiState.Success(list, live = SupabaseRoot.isLive())
            } catch (t: Throwable) {
                // Uses the exception's class name when it has no message.
                CrewsUiState.Error(t.message ?: t::class.java.simpleName)
            }
        }
        refreshClaims()
    }

    fun refreshClaims() {
        viewModelScope.launch {
            _claims.value = try {
                SupabaseRoot.hexClaimsRepository.load()
            } catch (t: Throwable) {
                // A failed load empties the claims list; no error is exposed.
                emptyList()
            }
        }
    }
}
