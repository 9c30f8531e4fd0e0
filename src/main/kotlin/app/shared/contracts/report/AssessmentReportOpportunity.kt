/*
 * Report opportunity with id and title, plus optional short label, narrative, value, readiness and
 * priority.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportOpportunity(
    val id: String,
    val title: String,
    val shortLabel: String?,
    val narrative: String?,
    val value: Double?,
    val readiness: Double?,
    val priority: AssessmentReportPriority?,
)
