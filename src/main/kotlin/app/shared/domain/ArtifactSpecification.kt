/*
 * Serializable artifact specification: tenant, class, audience, title, purpose, required citations
 * (empty by default), author and creation time.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ArtifactSpecification(
    val specificationId: String,
    val tenantId: String,
    val artifactClass: String,
    val audience: ArtifactAudience,
    val title: String,
    val purpose: String,
    val requiredCitations: List<String> = emptyList(),
    val createdBy: String,
    val createdAt: Instant,
)
