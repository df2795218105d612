/*
 * Names the two games, CS2 and DOTA2, as enum constants.
 */
package com.talvenia.app.gaming

enum class Game { CS2, DOTA2 }
