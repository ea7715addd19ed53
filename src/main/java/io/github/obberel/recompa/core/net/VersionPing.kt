package io.github.obberel.recompa.core.net

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

/**
 * Decides when Recompa may send its version check, and runs the send.
 *
 * - **Frequency:** at most one attempt a day, and after a success the next
 *   check only comes after *MIN_DAYS* days.
 *
 * - **Random start.** When the last success is exactly MIN_DAYS ago, a random
 *   roll admits the check only half the time. Once MIN_DAYS is exceeded the
 *   ping always passes.
 *
 * Pure + injectable; the caller supplies today, the day stamps, a random draw,
 * and the actual transmit.
 */
object VersionPing {
    /** Pings are at least this many days apart. */
    const val MIN_DAYS: Long = 3

    /**
     * Whether to ping given the day of the last success, the day of the last
     * attempt, [today], and a random [roll] in [0.0, 1.0).
     *  - already attempted today ⇒ never;
     *  - otherwise, never succeeded ⇒ true; within [MIN_DAYS] ⇒ false; past it ⇒
     *    true; exactly [MIN_DAYS] ago ⇒ true only while `roll < 0.5`.
     */
    fun due(lastSuccess: LocalDate?, lastAttempt: LocalDate?, today: LocalDate, roll: Double): Boolean {
        if (lastAttempt == today) return false
        if (lastSuccess == null) return true
        val days = ChronoUnit.DAYS.between(lastSuccess, today)
        return when {
            days > MIN_DAYS -> true
            days == MIN_DAYS -> roll < 0.5
            else -> false
        }
    }

    /**
     * Run [send] silently: true on success, false on any failure. Cancellation
     * is rethrown.
     */
    suspend fun silently(send: suspend () -> Unit): Boolean =
        try {
            send()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
}
