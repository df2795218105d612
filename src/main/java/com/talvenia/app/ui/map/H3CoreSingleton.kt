package com.talvenia.app.ui.map

import com.uber.h3core.H3Core

// Lazily created, shared H3Core instance.
internal object H3CoreSingleton {
    /**
     * Built once on first access; lazy synchronizes concurrent first calls.
     */
    val instance: H3Core by lazy { H3Core.newSystemInstance() }
}
