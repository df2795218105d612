package com.talvenia.app.ui.components

import androidx.annotation.StringRes
import com.talvenia.app.R

/** App tabs with their title string resources. */
enum class CtwTab(@StringRes val titleRes: Int) {
    /**
     * Declaration order sets each tab's ordinal, so reordering entries changes ordinals.
     */
    Dashboard(R.string.tab_dashboard),
    World(R.string.tab_world),
    Crew(R.string.tab_crew),
    Chat(R.string.tab_chat),
    Me(R.string.tab_me),
}
