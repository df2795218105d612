package com.talvenia.app.data

import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * Reads the 6-hour step boost window from `fitness_credit_log`. The daily-step credit row
 * records `steps_total`, so the current boost state is derived from the latest such row
 * without writing anything to the database.
 */
class BoostRepository {

    companion object {
        /** Steps in the most recent daily credit must reach this to unlock. */
        const val STEP_THRESHOLD = 3_000
        /** How long the unlocked boost stays active once the window opens (6 hours). */
        const val BOOST_WINDOW_SECONDS = 6L * 60L * 60L
    }

    /** Shape of what we read back out of `fitness_credit_log`. */
    @Serializable
    private data class CreditRow(
        @SerialName("steps_total") val stepsTotal: Int,
        @SerialName("awarded_at") val awardedAt: String,
    )

    sealed interface State {
        /** Window is open and currently active, counting down. */
        data class Active(val stepsToday: Int, val expiresAt: Instant) : State
        /** No active window: not enough steps, the window expired, or the log is empty. */
        data class Off(val stepsToday: Int, val threshold: Int = STEP_THRESHOLD) : State
    }

    /**
     * Returns the current boost state for the signed-in user, or null when there is no
     * Supabase client or nobody is signed in.
     */
    suspend fun load(): State? {
        val client = SupabaseRoot.client ?: return null
        val userId = client.auth.currentSessionOrNull()?.user?.id ?: return null

        // Most recent step credit for this user; `steps_total` is that credit's step count.
        val latest = runCatching {
            client.postgrest["fitness_credit_log"]
                .select(Columns.list("steps_total", "awarded_at")) {
                    filter {
                        eq("user_id", userId)
                        eq("source", "steps")
                    }
                    // Only the newest row counts, so an older credit with more steps never reopens
                    // the boost.
                    order("awarded_at", Order.DESCENDING)
                    limit(1)
                }
                .decodeList<CreditRow>()
                .firstOrNull()
        }.getOrNull()

        // A failed query and an empty log both land here, so callers see Off with zero steps
        // either way.
        if (latest == null) return State.Off(stepsToday = 0)

        val stepsToday = latest.stepsTotal
        // The window opens at the moment step credit is awarded, and runs for 6 hours.
        val openedAt = Instant.parse(latest.awardedAt)
        val expiresAt = openedAt.plusSeconds(BOOST_WINDOW_SECONDS)
        // The threshold is inclusive: 3,000 steps awarded at 09:00Z stay Active until just before
        // 15:00Z, while 2,999 steps give Off even inside the window.
        val active = stepsToday >= STEP_THRESHOLD && Instant.now().isBefore(expiresAt)

        return if (active) {
            State.Active(stepsToday = stepsToday, expiresAt = expiresAt)
        } else {
            State.Off(stepsToday = stepsToday)
        }
    }
}
