package app.host.persistence

import kotlinx.datetime.Instant

/** Reference metadata for a rendered artifact. */
data class RenderedArtifactReferenceMetadata(
    val renderedArtifactId: String,
    val specificationId: String,
    val tenantId: String,
    val rendererId: String,
    val contentHash: String,
    val renderedAt: Instant,
)
