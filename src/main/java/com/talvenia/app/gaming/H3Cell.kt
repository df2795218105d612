/*
 * Wraps a raw H3 cell index Long in its own inline type.
 */
package com.talvenia.app.gaming

@JvmInline
value class H3Cell(val index: Long)
