/*
 * A detailed finding with priority, confidence, narrative texts, optional action and owner, and
 * the question and evidence ids behind it; AssessmentReportRisk refers to ids like these through
 * sourceFindingIds.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportDetailedFinding(
    val id: String,
    val title: String,
    val priority: AssessmentReportPriority,
    val confidence: AssessmentReportConfidence,
    val finding: String,
    val whyItMatters: String,
    val currentPosition: String,
    val recommendedPosition: String,
    val recommendedAction: String?,
    val ownerFunction: String?,
    val sourceQuestionIds: List<String>,
    val evidenceIds: List<String>,
)
