/*
 * Serializable link from a report and attempt to its HTML and PDF artifact ids.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportArtifactResolutionDto(
    val reportId: String,
    val attemptId: String,
    val htmlArtifactId: String,
    val pdfArtifactId: String,
)
