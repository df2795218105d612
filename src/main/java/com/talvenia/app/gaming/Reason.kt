package com.talvenia.app.gaming

/**
 * The wire-format value is the [tag] property string (snake_case); Kotlin-side
 * we keep the variant name PascalCase.
 */
enum class Reason(val tag: String) {
    /**
     * Renaming an entry keeps its wire value; changing a tag string changes it.
     */
    Pending("pending"),
    Win("win"),
    Loss("loss"),
    Mvp("mvp"),
    Afk("afk"),
    CoQueueBonus("co_queue_bonus"),
    DailyCap("daily_cap"),
    MatchTooShort("match_too_short"),
    SmurfSuspected("smurf_suspected"),
    UnderReview("under_review"),
    MatchInvalid("match_invalid"),
}
