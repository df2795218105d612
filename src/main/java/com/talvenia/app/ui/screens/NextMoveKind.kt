/*
 * Names the kinds of next move, each with a short label.
 */
package com.talvenia.app.ui.screens

private enum class NextMoveKind(val label: String) {
    Claim("claim a hex"),
    Walk("earn a boost"),
    JoinCrew("pick a crew"),
    Play("play a match"),
}
