/*
 * Shared test data for the artifact tests: one tenant context, a database file under a given
 * directory, and builders for a specification, a content model and a review report. The builders'
 * defaults are consistent with each other, so a test overrides only the part it means to break.
 */
package app.host.artifact

import app.host.persistence.Database
import app.shared.domain.ArtifactAudience
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactContentModel.Claim
import app.shared.domain.ArtifactContentModel.Metric
import app.shared.domain.ArtifactContentModel.Section
import app.shared.domain.ArtifactContentModel.Table
import app.shared.domain.ArtifactReviewReport
import app.shared.domain.ArtifactSpecification
import app.shared.domain.ReviewDimension
import app.shared.domain.TenantContext
import java.nio.file.Path
import java.util.UUID
import kotlinx.datetime.Clock

val ctx = TenantContext("tenant-1")

/**
 * The file name is fixed, so repositories built from the same directory within one test see the
 * same data.
 */
fun database(dir: Path) = Database(dir.resolve("host.db").toString())

/**
 * The id is fixed at spec-1, so each specification built here differs only in audience, citations
 * and creation time.
 */
fun spec(audience: ArtifactAudience = ArtifactAudience.EXTERNAL, requiredCitations: List<String> = emptyList()) =
    ArtifactSpecification(
        specificationId = "spec-1",
        tenantId = ctx.tenantId,
        artifactClass = "GS-02",
        audience = audience,
        title = "Cash position Q1",
        purpose = "Quarterly cash review",
        requiredCitations = requiredCitations,
        createdBy = "author-1",
        createdAt = Clock.System.now(),
    )

/**
 * The defaults raise no numerical or content defect: net 120 equals inflows 300 plus outflows
 * -180, every metric is EUR for 2025-Q1, and the only claim is material and cites ev-1.
 */
fun content(
    sections: List<Section> = listOf(
        Section("Summary", "Cash held steady across the quarter."),
        Section("Outlook", "Runway covers the next four quarters at the current burn."),
    ),
    images: List<ArtifactContentModel.Image> = emptyList(),
) = ArtifactContentModel(
    sections = sections,
    tables = listOf(Table(listOf("Period", "Net"), listOf(listOf("2025-Q1", "120"), listOf("2025-Q2", "-40")), "Net movement")),
    images = images,
    metrics = listOf(
        Metric("in", "Inflows", 300.0, "EUR", "EUR", "2025-Q1"),
        Metric("out", "Outflows", -180.0, "EUR", "EUR", "2025-Q1"),
        Metric("net", "Net movement", 120.0, "EUR", "EUR", "2025-Q1", listOf("in", "out")),
    ),
    claims = listOf(Claim("c1", "Cash held steady", material = true, evidenceRefs = listOf("ev-1"))),
)

/**
 * Every review dimension gets the same score. By default the reviewer differs from the creator
 * "author-1", and each call gets a new random review id.
 */
fun review(reviewerId: String = "reviewer-1", score: Int = 95) = ArtifactReviewReport(
    reviewId = UUID.randomUUID().toString(),
    renderedArtifactId = "ra-1",
    tenantId = ctx.tenantId,
    reviewerId = reviewerId,
    creatorId = "author-1",
    dimensionScores = ReviewDimension.entries.map { ArtifactReviewReport.DimensionScore(it, score) },
    reviewedAt = Clock.System.now(),
)
