package com.talvenia.app.ui.components

import com.talvenia.app.data.ConquerRepository

/** Conquer sheet state machine. */
sealed interface ConquerSheetState {
    data object Loading : ConquerSheetState
    data object NoSession : ConquerSheetState
    data object NoCrew : ConquerSheetState
    /**
     * Carries only a message and no preview, unlike Rejected.
     */
    data class Error(val message: String) : ConquerSheetState
    data class Ready(val preview: ConquerRepository.Preview) : ConquerSheetState
    /**
     * Keeps the preview held by Ready, so moving from Ready to Submitting does not lose it.
     */
    data class Submitting(val preview: ConquerRepository.Preview) : ConquerSheetState

    /**
     * Rejected conquer attempt. [preview] may be null, as may
     * [currentCost] and [currentAvailable].
     */
    data class Rejected(
        val preview: ConquerRepository.Preview?,
        val message: String,
        val currentCost: Int?,
        val currentAvailable: Long?,
    ) : ConquerSheetState
}
