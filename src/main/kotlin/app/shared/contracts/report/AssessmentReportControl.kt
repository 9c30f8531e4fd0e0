/*
 * One control, used for both the governance and the technology lists, with status, a critical
 * flag, evidence confidence and optional summary and impact.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportControl(
    val name: String,
    val status: AssessmentReportControlStatus,
    val critical: Boolean,
    val evidenceSummary: String?,
    val impact: String?,
    val evidenceConfidence: AssessmentReportConfidence,
)
