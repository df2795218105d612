/*
 * Enumerates the four possible results of a session, INVALID among them.
 */
package com.talvenia.app.gaming

enum class Outcome { WIN, LOSS, DRAW, INVALID }
