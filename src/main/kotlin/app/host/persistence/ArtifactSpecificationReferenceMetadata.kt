/*
 * Records an artifact specification's tenant, class, audience, creator and creation time.
 */
package app.host.persistence

import kotlinx.datetime.Instant

data class ArtifactSpecificationReferenceMetadata(
    val specificationId: String,
    val tenantId: String,
    val artifactClass: String,
    val audience: String,
    val createdBy: String,
    val createdAt: Instant,
)
