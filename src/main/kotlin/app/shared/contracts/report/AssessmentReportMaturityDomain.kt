/*
 * One maturity domain with score, weight, weighted contribution, a strength or attention signal,
 * and an optional summary.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportMaturityDomain(
    val name: String,
    val score: Double,
    val weight: Double,
    val weightedContribution: Double,
    val signal: AssessmentReportDomainSignal,
    val summary: String?,
)
