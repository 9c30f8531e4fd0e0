/*
 * Serializable record of one portal artifact's storage reference, integrity digest,
 * confidentiality, status, content and record versions, creator and creation time.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentPortalArtifactAuthorityDto(
    val artifactId: String,
    val storageReference: String,
    val integrityDigest: String,
    val confidentiality: String,
    val status: String,
    val contentVersion: Long,
    val version: Long,
    val createdBy: String,
    val createdAtMillis: Long,
)
