/*
 * Serializable render-failure request that carries only a failure code.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class FailAssessmentReportRenderRequest(
    val failureCode: String,
)
