/*
 * Serializable portal artifact: tenant, file name, MIME type, size, sha256 text, confidentiality,
 * status, creator, creation millis and version.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentPortalArtifactDto(
    val artifactId: String,
    val tenantId: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val confidentiality: String,
    val status: String,
    val createdBy: String,
    val createdAtMillis: Long,
    val version: Long,
)
