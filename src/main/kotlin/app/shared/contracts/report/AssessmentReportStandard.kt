/*
 * Standard name and version, with optional notes and coverage percentage.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportStandard(
    val standard: String,
    val version: String,
    val notes: String?,
    val coveragePercent: Double?,
)
