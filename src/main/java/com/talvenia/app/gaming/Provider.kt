/*
 * Names the two session sources a provider value can take: STEAM, FACEIT.
 */
package com.talvenia.app.gaming

enum class Provider { STEAM, FACEIT }
