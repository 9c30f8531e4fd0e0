/*
 * Serializable wrapper that holds the list of artifact authorities in its artifacts field.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentPortalArtifactAuthoritiesResponseDto(
    val artifacts: List<AssessmentPortalArtifactAuthorityDto>,
)
