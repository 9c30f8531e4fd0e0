/*
 * Cap on the maturity score, with the reason for it.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportControlCeiling(
    val maxScore: Double,
    val reason: String,
)
