/*
 * Benchmark availability flag, with an optional methodology text.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportBenchmarks(
    val available: Boolean,
    val methodology: String?,
)
