/*
 * Organisation block that holds only the display name.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportOrganisation(
    val displayName: String,
)
