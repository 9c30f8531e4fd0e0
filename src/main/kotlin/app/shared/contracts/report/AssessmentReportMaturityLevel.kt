/*
 * Numbered, named maturity level with its description.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportMaturityLevel(
    val number: Int,
    val name: String,
    val description: String,
)
