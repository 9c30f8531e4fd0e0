package app.host.artifact

import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactQualityScore
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ContentDefect
import app.shared.domain.ContentDefectKind
import app.shared.domain.NumericalDefect
import app.shared.domain.QualityDimension
import app.shared.domain.ReviewDimension
import app.shared.domain.StructuralDefect
import app.shared.domain.TenantContext

import java.util.UUID

import kotlinx.datetime.Clock

/**
 * ROLE: domain service — aggregation of the sub-engine results
 *   into a per-dimension [ArtifactQualityScore].
 * NOTES: every score records the policy id and version it was computed under.
 */
class ArtifactQualityScorer {

    /**
     * @param ctx the request [TenantContext].
     * @param renderedArtifactId the scored rendered artifact.
     * @param policy the quality policy (provides the policy id and version).
     * @param structuralDefects the structural engine's output.
     * @param contentDefects the content engine's output.
     * @param numericalDefects the consistency engine's output.
     * @param review the independent review, supplying review-driven
     *   dimension scores.
     * @param traceId the trace/correlation id.
     * @return the quality score.
     * @sideeffect none.
     */
    fun score(
        ctx: TenantContext,
        renderedArtifactId: String,
        policy: ArtifactQualityPolicy,
        structuralDefects: List<StructuralDefect>,
        contentDefects: List<ContentDefect>,
        numericalDefects: List<NumericalDefect>,
        review: ArtifactReviewReport,
        traceId: String = UUID.randomUUID().toString(),
    ): ArtifactQualityScore {
        // Every structural defect counts, whatever its kind. The count drives both
        // LAYOUT_INTEGRITY and TECHNICAL_INTEGRITY.
        val structBlocking = structuralDefects.size
        val contentBlocking = contentDefects.count {
            it.kind == ContentDefectKind.UNSUPPORTED_MATERIAL_CLAIM ||
                it.kind == ContentDefectKind.MISSING_REQUIRED_CITATION ||
                it.kind == ContentDefectKind.MISSING_CONTENT ||
                it.kind == ContentDefectKind.INCORRECT_FACT
        }
        // STALE_EVIDENCE and CONTRADICTION lower EVIDENCE_QUALITY only. They are not part of
        // contentBlocking.
        val staleOrContradiction = contentDefects.count {
            it.kind == ContentDefectKind.STALE_EVIDENCE ||
                it.kind == ContentDefectKind.CONTRADICTION
        }
        // Penalty dimensions clamp to 0..100, and review-only dimensions pass the reviewer's
        // average through unclamped. For example, 3 numerical defects give 100 - 90 = 10, and 4
        // give 0, not -20. LAYOUT_INTEGRITY starts from the alignment/page-flow review score
        // instead of 100: a review score of 80 with 2 structural defects gives 40.
        val dimensions = mapOf(
            QualityDimension.CONTENT_CORRECTNESS to penalty(contentBlocking, 25),
            QualityDimension.EVIDENCE_QUALITY to penalty(staleOrContradiction, 15),
            QualityDimension.NUMERICAL_CONSISTENCY to penalty(numericalDefects.size, 30),
            QualityDimension.LAYOUT_INTEGRITY to penalty(
                structBlocking, 20, reviewScore(review, ReviewDimension.ALIGNMENT, ReviewDimension.PAGE_FLOW)),
            QualityDimension.HIERARCHY to reviewScore(review, ReviewDimension.HIERARCHY),
            QualityDimension.TYPOGRAPHY to reviewScore(review, ReviewDimension.TYPOGRAPHY),
            QualityDimension.SPACING_ALIGNMENT to reviewScore(
                review, ReviewDimension.SPACING, ReviewDimension.PADDING,
                ReviewDimension.ALIGNMENT, ReviewDimension.WHITESPACE),
            QualityDimension.READABILITY to reviewScore(
                review, ReviewDimension.READABILITY, ReviewDimension.DENSITY,
                ReviewDimension.WRAPPING),
            QualityDimension.BRAND_CONSISTENCY to reviewScore(review, ReviewDimension.BRAND_CONSISTENCY),
            QualityDimension.ACCESSIBILITY to reviewScore(review, ReviewDimension.ACCESSIBILITY),
            QualityDimension.TECHNICAL_INTEGRITY to penalty(structBlocking, 15),
        )
        // Plain unweighted mean of the eleven dimensions, truncated toward zero. An average of
        // 87.9 gives 87.
        val aggregate = dimensions.values.average().toInt().coerceIn(0, 100)
        return ArtifactQualityScore(
            scoreId = UUID.randomUUID().toString(),
            renderedArtifactId = renderedArtifactId,
            tenantId = ctx.tenantId,
            policyId = policy.policyId,
            policyVersion = policy.version,
            dimensions = dimensions,
            aggregate = aggregate,
            scoredAt = Clock.System.now(),
            traceId = traceId,
        )
    }

    // Averages the reviewer's scores for the given dimensions; 90 when none were scored.
    private fun reviewScore(review: ArtifactReviewReport, vararg dims: ReviewDimension): Int {
        val scores = review.dimensionScores.filter { it.dimension in dims }.map { it.score }
        // toInt truncates, so reviewer scores of 90 and 85 average to 87.
        return if (scores.isEmpty()) 90 else scores.average().toInt()
    }

    private fun penalty(defectCount: Int, perDefect: Int, base: Int = 100): Int =
        (base - defectCount * perDefect).coerceIn(0, 100)
}
