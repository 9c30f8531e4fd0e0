/*
 * Verified, supported, self-reported and unknown evidence figures as doubles, with an optional
 * interpretation.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportEvidenceConfidence(
    val verified: Double,
    val supported: Double,
    val selfReported: Double,
    val unknown: Double,
    val interpretation: String?,
)
