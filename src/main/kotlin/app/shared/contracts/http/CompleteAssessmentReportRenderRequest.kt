/*
 * Serializable render-completion request: package id plus HTML and PDF artifact ids.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CompleteAssessmentReportRenderRequest(
    val packageId: String,
    val htmlArtifactId: String,
    val pdfArtifactId: String,
)
