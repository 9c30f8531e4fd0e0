/*
 * Answered and applicable counts that make up assessment completion.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportCompletion(
    val answered: Int,
    val applicable: Int,
)
