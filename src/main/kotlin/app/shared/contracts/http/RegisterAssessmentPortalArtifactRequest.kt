/*
 * Serializable artifact registration against a reservation, with storage reference, integrity
 * digest, confidentiality and content version.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisterAssessmentPortalArtifactRequest(
    val reservationId: String,
    val storageReference: String,
    val integrityDigest: String,
    val confidentiality: String,
    val contentVersion: Long,
)
