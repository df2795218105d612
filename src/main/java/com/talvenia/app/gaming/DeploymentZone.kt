/*
 * Pairs a deployment zone's H3 cell with its move time in epoch seconds.
 */
package com.talvenia.app.gaming

data class DeploymentZone(
    val cell: H3Cell,
    val movedAtEpochSeconds: Long = 0,
)
