/*
 * Assessment totals: completion counts, evidence item count and respondent count.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportAssessment(
    val completion: AssessmentReportCompletion,
    val evidenceItemCount: Int,
    val respondentCount: Int,
)
