/*
 * Report risk with severity, narrative, optional integer likelihood and impact, evidence
 * confidence and source finding ids.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportRisk(
    val id: String,
    val title: String,
    val severity: AssessmentReportPriority,
    val narrative: String,
    val likelihood: Int?,
    val impact: Int?,
    val evidenceConfidence: AssessmentReportConfidence,
    val sourceFindingIds: List<String>,
)
