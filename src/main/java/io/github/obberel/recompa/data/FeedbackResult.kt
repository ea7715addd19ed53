/*
 * Four singleton outcomes, so a `when` over FeedbackResult can be exhaustive without an else
 * branch.
 */
package io.github.obberel.recompa.data

sealed interface FeedbackResult {
    data object Sent : FeedbackResult
    data object Failed : FeedbackResult
    data object TooMany : FeedbackResult
    data object RepoNotFound : FeedbackResult
}
