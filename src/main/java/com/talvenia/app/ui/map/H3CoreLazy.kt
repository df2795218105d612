package com.talvenia.app.ui.map

internal object H3CoreLazy {
    /**
     * Built on first access; lazy's default mode serializes concurrent first calls.
     */
    val instance: com.uber.h3core.H3Core by lazy { com.uber.h3core.H3Core.newSystemInstance() }
}
