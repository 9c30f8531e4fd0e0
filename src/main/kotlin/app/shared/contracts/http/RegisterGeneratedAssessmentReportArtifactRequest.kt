/*
 * Serializable registration of a generated report artifact by assessment, report, attempt and
 * artifact ids, with storage reference, digest and kind.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisterGeneratedAssessmentReportArtifactRequest(
    val assessmentId: String,
    val reportId: String,
    val attemptId: String,
    val artifactId: String,
    val storageReference: String,
    val integrityDigest: String,
    val artifactKind: String,
)
