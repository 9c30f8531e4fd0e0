/*
 * Tests artifact scoring and the release gate end to end. The first test runs render, validation,
 * scoring and decision, then stores and reloads the review, score, release and feedback per
 * tenant. The others check that every zero-tolerance defect blocks release while stale evidence
 * does not, and cover the audience threshold, self-review and a blank decider.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.shared.domain.ArtifactAudience
import app.shared.domain.ArtifactFeedback
import app.shared.domain.ArtifactFeedbackSource
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ContentDefect
import app.shared.domain.ContentDefectKind
import app.shared.domain.NumericalDefect
import app.shared.domain.NumericalDefectKind
import app.shared.domain.QualityDimension
import app.shared.domain.ReleaseBlocker
import app.shared.domain.ReleaseDecision
import app.shared.domain.StructuralDefect
import app.shared.domain.StructuralDefectKind
import java.nio.file.Path
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ArtifactReleaseTest {

    /**
     * thresholdFor reads only the audience, so the id and version given here change no threshold.
     */
    private val policy = ArtifactQualityPolicy("colter-artifact-quality", 1)
    private val scorer = ArtifactQualityScorer()
    private val gate = ArtifactReleaseGate()

    /**
     * Scores with no defects but passes the given defects to the gate, so any denial caused by a
     * defect list comes from the gate itself, not from a lowered score.
     */
    private fun decide(
        spec: ArtifactSpecification = spec(),
        review: ArtifactReviewReport = review(),
        structural: List<StructuralDefect> = emptyList(),
        content: List<ContentDefect> = emptyList(),
        numerical: List<NumericalDefect> = emptyList(),
    ) = gate.decide(
        ctx, spec, "ra-1", policy, scorer.score(ctx, "ra-1", policy, emptyList(), emptyList(), emptyList(), review),
        structural, content, numerical, review, decidedBy = "release-bot",
    )

    @Test
    fun `a validated artifact is scored, released, and its review, score, release and feedback kept`(@TempDir dir: Path) {
        val repo = ArtifactRepository(database(dir))
        val content = content()
        // The !! fails the test with a NullPointerException if the renderer returns no pages.
        val pages = DeterministicLayoutRenderer().render(ctx, spec(), content).pages!!
        val structural = StructuralValidator().validate(pages)
        val numerical = NumericalConsistencyValidator().validate(content)
        val contentDefects = ContentEvidenceValidator().validate(spec(), content)
        val review = review()
        val score = scorer.score(ctx, "ra-1", policy, structural, contentDefects, numerical, review)
        // Pins the aggregate that the whole pipeline yields for the sample content; any change to
        // scoring or the validators moves it.
        assertEquals(96, score.aggregate)
        val release = gate.decide(ctx, spec(), "ra-1", policy, score, structural, contentDefects, numerical, review, "release-bot")
        assertEquals(ReleaseDecision.RELEASED, release.decision)
        // 90 is thresholdFor(EXTERNAL), so spec() with no argument targets the external audience.
        assertEquals(90, release.threshold)

        repo.insertReview(review)
        repo.insertQualityScore(score)
        repo.insertRelease(release)
        val feedback = ArtifactFeedback("fb-1", ctx.tenantId, "ra-1", ArtifactFeedbackSource.CLIENT, Clock.System.now())
        repo.insertFeedback(feedback)
        assertEquals(listOf(review), repo.loadReviews(ctx.tenantId, "ra-1"))
        assertEquals(score, repo.loadLatestQualityScore(ctx.tenantId, "ra-1"))
        assertEquals(listOf(release), repo.loadReleases(ctx.tenantId, "ra-1"))
        assertEquals(listOf(feedback), repo.loadFeedback(ctx.tenantId, "ra-1"))
        // Records are read per tenant, so the same artifact id under another tenant returns
        // nothing.
        assertEquals(emptyList<Any>(), repo.loadReleases("other-tenant", "ra-1"))
    }

    @Test
    fun `every zero-tolerance defect blocks release and stale evidence does not`() {
        // Builds one defect of every structural and every content kind, including STALE_EVIDENCE,
        // so the blockers can be checked against all ReleaseBlocker entries.
        val structural = StructuralDefectKind.entries.map { StructuralDefect("s", it, 0, "r", "d") }
        val content = ContentDefectKind.entries.map { ContentDefect("c", it, null, "m") }
        val numerical = listOf(NumericalDefect("n", NumericalDefectKind.TOTAL_MISMATCH, "net", "d"))
        val denied = decide(structural = structural, content = content, numerical = numerical)
        assertEquals(ReleaseDecision.RELEASE_DENIED, denied.decision)
        assertEquals(ReleaseBlocker.entries.toSet(), denied.blockers.toSet())
        // Many defects share a blocker, yet each blocker must be listed only once.
        assertEquals(denied.blockers.distinct(), denied.blockers)

        // A lone stale-evidence defect with block reference c1 must not block release.
        val staleEvidence = listOf(ContentDefect("c", ContentDefectKind.STALE_EVIDENCE, "c1", "m"))
        val stale = decide(content = staleEvidence)
        assertEquals(ReleaseDecision.RELEASED, stale.decision)
        // Expects 85 for evidence quality with one stale-evidence defect, even when the review
        // scores 0.
        val evidence = scorer.score(ctx, "ra-1", policy, emptyList(), staleEvidence, emptyList(), review(score = 0))
        assertEquals(85, evidence.dimensions[QualityDimension.EVIDENCE_QUALITY])
        val scored = scorer.score(ctx, "ra-1", policy, structural, content, numerical, review())
        // One total mismatch gives 70 for numerical consistency; every content defect kind
        // together gives 0 for content correctness.
        assertEquals(70, scored.dimensions[QualityDimension.NUMERICAL_CONSISTENCY])
        assertEquals(0, scored.dimensions[QualityDimension.CONTENT_CORRECTNESS])
    }

    @Test
    fun `the audience threshold and an independent named decider decide release`() {
        // A review of 84 across the board scores 89: under the external 90, over the internal 80.
        assertEquals(ReleaseDecision.RELEASE_DENIED, decide(review = review(score = 84)).decision)
        assertEquals(
            ReleaseDecision.RELEASED,
            decide(spec = spec(ArtifactAudience.INTERNAL), review = review(score = 84)).decision,
        )
        // The test treats this review as a self-review: the gate must deny it, with a reason that
        // starts with the checked prefix.
        val selfReviewed = decide(review = review(reviewerId = "author-1"))
        assertEquals(ReleaseDecision.RELEASE_DENIED, selfReviewed.decision)
        assertTrue(selfReviewed.reason.startsWith("independent review violated"))
        // A decidedBy of a single space is blank, and the gate must throw IllegalArgumentException
        // rather than return a record.
        assertThrows(IllegalArgumentException::class.java) {
            val score = scorer.score(ctx, "ra-1", policy, emptyList(), emptyList(), emptyList(), review())
            gate.decide(ctx, spec(), "ra-1", policy, score, emptyList(), emptyList(), emptyList(), review(), " ")
        }
    }
}
