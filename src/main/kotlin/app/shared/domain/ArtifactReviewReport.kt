/*
 * Serializable review of a rendered artifact. It records both the reviewer and the creator ids,
 * plus one integer score per review dimension (none by default).
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ArtifactReviewReport(
    val reviewId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val reviewerId: String,
    val creatorId: String,
    val dimensionScores: List<DimensionScore> = emptyList(),
    val reviewedAt: Instant,
) {
    @Serializable
    data class DimensionScore(
        val dimension: ReviewDimension,
        val score: Int,
    )
}
