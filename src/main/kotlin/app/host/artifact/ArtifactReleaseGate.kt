package app.host.artifact

import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReleaseRecord
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ContentDefect
import app.shared.domain.ContentDefectKind
import app.shared.domain.NumericalDefect
import app.shared.domain.ReleaseBlocker
import app.shared.domain.ReleaseDecision
import app.shared.domain.StructuralDefect
import app.shared.domain.StructuralDefectKind
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * ROLE: domain service — decides whether a rendered
 *   artifact is released, and it FAILS CLOSED.
 * NOTES: a document is released only when the quality
 *   policy threshold is met, EVERY zero-tolerance blocker is absent, and the
 *   reviewer is not the creator.
 */
class ArtifactReleaseGate {

    /**
     * Decide release. Any blocker, a sub-threshold score, or an independence
     * violation denies release.
     *
     * @param ctx the request [TenantContext].
     * @param spec the specification (audience → threshold).
     * @param renderedArtifactId the decided artifact.
     * @param policy the quality policy (per-audience threshold).
     * @param score the quality score.
     * @param structuralDefects structural engine output.
     * @param contentDefects content engine output.
     * @param numericalDefects consistency engine output.
     * @param review the independent review.
     * @param decidedBy a non-blank actor id.
     * @param traceId the trace/correlation id.
     * @return the immutable [ArtifactReleaseRecord].
     * @throws IllegalArgumentException if [decidedBy] is blank.
     * @sideeffect none — persistence is the caller's job.
     */
    fun decide(
        ctx: TenantContext,
        spec: ArtifactSpecification,
        renderedArtifactId: String,
        policy: ArtifactQualityPolicy,
        score: ArtifactQualityScore,
        structuralDefects: List<StructuralDefect>,
        contentDefects: List<ContentDefect>,
        numericalDefects: List<NumericalDefect>,
        review: ArtifactReviewReport,
        decidedBy: String,
        traceId: String = UUID.randomUUID().toString(),
    ): ArtifactReleaseRecord {
        require(decidedBy.isNotBlank()) { "release decisions require an identified decider" }
        val blockers = mutableListOf<ReleaseBlocker>()

        // Several kinds share one blocker (TEXT_OVERFLOW and MISSING_FONT both give
        // UNREADABLE_TEXT), so this list can hold duplicates until distinct() is applied below.
        structuralDefects.forEach { d ->
            when (d.kind) {
                StructuralDefectKind.OVERLAP -> blockers += ReleaseBlocker.TEXT_OVERLAP
                StructuralDefectKind.CLIPPING -> blockers += ReleaseBlocker.CONTENT_CLIPPED
                StructuralDefectKind.OUT_OF_BOUNDS -> blockers += ReleaseBlocker.PAGE_OVERFLOW
                StructuralDefectKind.TEXT_OVERFLOW -> blockers += ReleaseBlocker.UNREADABLE_TEXT
                StructuralDefectKind.BROKEN_IMAGE -> blockers += ReleaseBlocker.BROKEN_IMAGE
                StructuralDefectKind.MISSING_FONT -> blockers += ReleaseBlocker.UNREADABLE_TEXT
                StructuralDefectKind.TABLE_OVERFLOW -> blockers += ReleaseBlocker.BROKEN_TABLE
                StructuralDefectKind.INVALID_PAGE_BREAK -> blockers += ReleaseBlocker.PAGE_OVERFLOW
            }
        }
        // CONTRADICTION blocks as FACTUAL_ERROR while STALE_EVIDENCE never blocks. The scorer
        // counts both of them only against EVIDENCE_QUALITY.
        contentDefects.forEach { d ->
            when (d.kind) {
                ContentDefectKind.UNSUPPORTED_MATERIAL_CLAIM ->
                    blockers += ReleaseBlocker.UNSUPPORTED_MATERIAL_CLAIM
                ContentDefectKind.MISSING_REQUIRED_CITATION ->
                    blockers += ReleaseBlocker.MISSING_REQUIRED_CITATION
                ContentDefectKind.MISSING_CONTENT -> blockers += ReleaseBlocker.MISSING_CONTENT
                ContentDefectKind.STALE_EVIDENCE -> Unit // not a blocker
                ContentDefectKind.INCORRECT_FACT -> blockers += ReleaseBlocker.FACTUAL_ERROR
                ContentDefectKind.CONTRADICTION -> blockers += ReleaseBlocker.FACTUAL_ERROR
            }
        }
        // Any numerical defect blocks, whatever their number or content.
        if (numericalDefects.isNotEmpty()) blockers += ReleaseBlocker.INCONSISTENT_NUMBERS

        // Plain, case-sensitive string equality of the two ids.
        val independenceViolation = review.reviewerId == review.creatorId
        val threshold = policy.thresholdFor(spec.audience)
        // Strict comparison, so an aggregate equal to the threshold passes.
        val belowThreshold = score.aggregate < threshold

        // All three checks are evaluated on their own. The reason below reports only the first
        // that applies, in the order independence, blockers, threshold.
        val approved = blockers.isEmpty() && !independenceViolation && !belowThreshold

        val reason = when {
            independenceViolation ->
                "independent review violated: reviewer '${review.reviewerId}' is the creator"
            // distinct() keeps first-seen order, so blockers are listed in the order the defects
            // were supplied, both here and in the record.
            blockers.isNotEmpty() -> "zero-tolerance blockers: ${blockers.distinct()}"
            belowThreshold -> "aggregate ${score.aggregate} below threshold $threshold for ${spec.audience}"
            else -> "released at ${score.aggregate} (threshold $threshold), no blockers, " +
                "independent review by ${review.reviewerId}"
        }
        return ArtifactReleaseRecord(
            releaseId = UUID.randomUUID().toString(),
            renderedArtifactId = renderedArtifactId,
            tenantId = ctx.tenantId,
            decision = if (approved) ReleaseDecision.RELEASED else ReleaseDecision.RELEASE_DENIED,
            aggregateScore = score.aggregate,
            threshold = threshold,
            blockers = blockers.distinct(),
            reason = reason,
            decidedBy = decidedBy,
            decidedAt = Clock.System.now(),
            traceId = traceId,
        )
    }
}
