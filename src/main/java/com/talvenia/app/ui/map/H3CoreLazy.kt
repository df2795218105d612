/*
 * Holds one shared H3Core, created on first access and used by the hex GeoJSON builders.
 */
package com.talvenia.app.ui.map

import com.uber.h3core.H3Core

internal object H3CoreLazy {
    /**
     * The default lazy mode is synchronized, so concurrent first callers get the same instance.
     */
    val instance: H3Core by lazy { H3Core.newSystemInstance() }
}
