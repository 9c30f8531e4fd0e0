/*
 * Maturity result: integer display score, raw weighted double, level, per-domain breakdown and an
 * optional control ceiling.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportMaturity(
    val displayScore: Int,
    val rawWeightedScore: Double,
    val level: AssessmentReportMaturityLevel,
    val domains: List<AssessmentReportMaturityDomain>,
    val controlCeiling: AssessmentReportControlCeiling?,
)
