/*
 * Serializable render attempt and report ids, with the canonical input JSON carried as text.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportRenderPreparationDto(
    val attemptId: String,
    val reportId: String,
    val canonicalInputJson: String,
)
