/*
 * Executive summary texts with a decision signal, plus counts of priority actions and material
 * control gaps.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportExecutiveSummary(
    val headline: String,
    val assessmentNarrative: String,
    val decisionSignal: String,
    val decisionSignalNarrative: String?,
    val priorityActionCount: Int,
    val materialControlGapCount: Int,
)
