/*
 * Serializable record of one rendering of a specification, with renderer id, content hash and
 * time.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RenderedArtifact(
    val renderedArtifactId: String,
    val specificationId: String,
    val tenantId: String,
    val rendererId: String,
    val contentHash: String,
    val renderedAt: Instant,
)
