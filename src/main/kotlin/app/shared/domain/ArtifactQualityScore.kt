package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Serializable quality score of a rendered artifact under a policy id and version: an integer per
 * dimension, an aggregate, scoring time and trace id.
 */
@Serializable
data class ArtifactQualityScore(
    val scoreId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val policyId: String,
    val policyVersion: Int,
    val dimensions: Map<QualityDimension, Int>,
    val aggregate: Int,
    val scoredAt: Instant,
    val traceId: String,
)
