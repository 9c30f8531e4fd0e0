/*
 * Serializable feedback on a rendered artifact from a reviewer or client, with tenant and creation
 * time.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ArtifactFeedback(
    val feedbackId: String,
    val tenantId: String,
    val renderedArtifactId: String,
    val source: ArtifactFeedbackSource,
    val createdAt: Instant,
)
