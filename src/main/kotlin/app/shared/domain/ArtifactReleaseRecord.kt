package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Serializable release decision for a rendered artifact that keeps the aggregate score, the
 * threshold it was judged against, blockers, reason, decider, time and trace id.
 */
@Serializable
data class ArtifactReleaseRecord(
    val releaseId: String,
    val renderedArtifactId: String,
    val tenantId: String,
    val decision: ReleaseDecision,
    val aggregateScore: Int,
    val threshold: Int,
    val blockers: List<ReleaseBlocker>,
    val reason: String,
    val decidedBy: String,
    val decidedAt: Instant,
    val traceId: String,
)
