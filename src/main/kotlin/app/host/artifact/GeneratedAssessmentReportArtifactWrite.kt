/*
 * Carries the bytes of one artifact, with its tenant, assessment, report, attempt and idempotency
 * identifiers, as a single store request.
 */
package app.host.artifact

import app.host.persistence.AssessmentPortalArtifactKind

data class GeneratedAssessmentReportArtifactWrite(
    val tenantId: String,
    val assessmentId: String,
    val reportId: String,
    val attemptId: String,
    val idempotencyKey: String,
    val kind: AssessmentPortalArtifactKind,
    val bytes: ByteArray
)
