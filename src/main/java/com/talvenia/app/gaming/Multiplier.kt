/*
 * Pairs a Reason tag with the factor it scaled the credit by.
 */
package com.talvenia.app.gaming

data class Multiplier(val tag: Reason, val factor: Double)
