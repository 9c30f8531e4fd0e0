/*
 * Report provenance: questionnaire, scoring model and template versions, human review status, and
 * optional source snapshot and report data hashes.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportProvenance(
    val questionnaireVersion: String,
    val scoringModelVersion: String?,
    val templateVersion: String,
    val humanReviewStatus: AssessmentReportHumanReviewStatus,
    val sourceSnapshotHash: String?,
    val reportDataHash: String?,
)
