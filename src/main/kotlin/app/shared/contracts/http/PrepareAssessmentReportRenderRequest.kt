/*
 * Serializable request to prepare a report render for one review id.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class PrepareAssessmentReportRenderRequest(
    val reviewId: String,
)
