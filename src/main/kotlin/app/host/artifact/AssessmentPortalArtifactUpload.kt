/*
 * Holds one artifact upload: raw bytes with tenant, idempotency key, optional correlation id, file
 * name, declared type and confidentiality.
 */
package app.host.artifact

data class AssessmentPortalArtifactUpload(
    val tenantId: String,
    val idempotencyKey: String,
    val correlationId: String?,
    val fileName: String,
    val declaredMimeType: String,
    val confidentiality: String,
    val bytes: ByteArray
)
