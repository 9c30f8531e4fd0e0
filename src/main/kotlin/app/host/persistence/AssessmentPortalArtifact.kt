/*
 * Holds one tenant's stored portal file as an immutable record, with optional links to an
 * assessment, service order, report and report attempt, plus file metadata, a SHA-256 digest and a
 * storage reference.
 */
package app.host.persistence

/**
 * The kind defaults to SOURCE, the authority version and registration time may be null, and
 * equality compares every field.
 */
data class AssessmentPortalArtifact(
    val artifactId: String,
    val tenantId: String,
    val assessmentId: String? = null,
    val serviceOrderId: String? = null,
    val reportId: String? = null,
    val reportAttemptId: String? = null,
    val idempotencyKey: String,
    val requestFingerprint: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val confidentiality: String,
    val storageReference: String,
    val artifactKind: AssessmentPortalArtifactKind = AssessmentPortalArtifactKind.SOURCE,
    val registrationStatus: AssessmentPortalArtifactRegistrationStatus,
    val authorityVersion: Long?,
    val createdAtMillis: Long,
    val registeredAtMillis: Long?
)
