/*
 * Serializable pairing of a finalization id with its canonical input JSON, carried as text.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportFinalizationPreparationDto(
    val finalizationId: String,
    val canonicalInputJson: String,
)
