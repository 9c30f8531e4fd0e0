/*
 * Pins the behaviour of the three artifact validators: structural checks over laid-out page
 * regions, numerical checks over metrics, and evidence checks over claims, sections and required
 * citations. The first test confirms that the fixtures' default content, laid out by the
 * deterministic renderer, raises nothing in any of them. The other tests build inputs that trip
 * each rule and compare the exact ordered list of defects, so the order in which a validator
 * reports is part of what is tested.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel.Claim
import app.shared.domain.ArtifactContentModel.Image
import app.shared.domain.ArtifactContentModel.Metric
import app.shared.domain.ArtifactContentModel.Section
import app.shared.domain.ContentDefectKind
import app.shared.domain.LayoutRegion
import app.shared.domain.LayoutRegionKind
import app.shared.domain.NumericalDefectKind
import app.shared.domain.RasterisedPage
import app.shared.domain.StructuralDefectKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ArtifactValidatorsTest {

    @Test
    fun `a laid-out artifact with consistent numbers and cited claims passes all three validators`() {
        val content = content(images = listOf(Image("chart.png", "Net cash movement")))
        val pages = DeterministicLayoutRenderer().render(ctx, spec(), content).pages!!
        assertEquals(emptyList<Any>(), StructuralValidator().validate(pages))
        assertEquals(emptyList<Any>(), NumericalConsistencyValidator().validate(content))
        assertEquals(emptyList<Any>(), ContentEvidenceValidator().validate(spec(requiredCitations = listOf("ev-1")), content))
    }

    @Test
    fun `structural rules find escaped, broken, overflowing, overlapping and oversized regions`() {
        // Every region is 100 points wide and starts at x 56 unless another x is given; only kind,
        // y, height and text vary.
        fun region(id: String, kind: LayoutRegionKind, y: Double, h: Double, text: String?, x: Double = 56.0) =
            LayoutRegion(id, kind, x, y, 100.0, h, text)
        // "out" starts at x 550, so its right edge reaches 650, past the 595-point page width.
        // "img" is an image with blank text, which counts as broken. "body" (200 characters in a
        // 100 by 28 box) and "head" (49 characters at the same height) both overflow. "short" has
        // no entry in the expected list, so it must raise nothing.
        val page = RasterisedPage(
            0, 595, 842,
            listOf(
                region("out", LayoutRegionKind.BODY_TEXT, 10.0, 10.0, "x", x = 550.0),
                region("img", LayoutRegionKind.IMAGE, 30.0, 10.0, " "),
                region("body", LayoutRegionKind.BODY_TEXT, 50.0, 28.0, "a".repeat(200)),
                region("head", LayoutRegionKind.HEADING, 100.0, 28.0, "h".repeat(49)),
                region("short", LayoutRegionKind.BODY_TEXT, 140.0, 14.0, "a".repeat(500)),
            ),
            null,
        )
        // The first table spans y 56 to 796 and the second spans 790 to 795, so the two overlap.
        // The expected list puts the overlap on "table-2" ahead of the overflow on "table".
        val tables = RasterisedPage(
            1, 595, 842,
            listOf(region("table", LayoutRegionKind.TABLE, 56.0, 740.0, "t"), region("table-2", LayoutRegionKind.TABLE, 790.0, 5.0, "t")),
            null,
        )
        val found = StructuralValidator().validate(listOf(page, tables)).map { it.kind to it.regionId }
        assertEquals(
            listOf(
                StructuralDefectKind.OUT_OF_BOUNDS to "out",
                StructuralDefectKind.BROKEN_IMAGE to "img",
                StructuralDefectKind.TEXT_OVERFLOW to "body",
                StructuralDefectKind.TEXT_OVERFLOW to "head",
                StructuralDefectKind.OVERLAP to "table-2",
                StructuralDefectKind.TABLE_OVERFLOW to "table",
            ),
            found,
        )
    }

    @Test
    fun `numerical rules find bad totals, mixed currencies, repeated figures and periods`() {
        val validator = NumericalConsistencyValidator()
        // kinds swaps only the metrics into the fixture content, so the fixture's default sections
        // and claims must add no numerical defect.
        fun kinds(vararg metrics: Metric) =
            validator.validate(content().copy(metrics = metrics.toList())).map { it.kind }
        // Components 1 plus 2 give 3, which misses the stated total of 3.01, and a total that
        // names an absent component is also a mismatch.
        assertEquals(
            listOf(NumericalDefectKind.TOTAL_MISMATCH, NumericalDefectKind.TOTAL_MISMATCH),
            kinds(
                Metric("a", "A", 1.0, "EUR"), Metric("b", "B", 2.0, "EUR"),
                Metric("t", "T", 3.01, "EUR", componentMetricIds = listOf("a", "b")),
                Metric("u", "U", 1.0, "EUR", componentMetricIds = listOf("missing")),
            ),
        )
        // A gap of 0.004 is tolerated, while the 0.01 gap above is not.
        assertEquals(emptyList<Any>(), kinds(Metric("a", "A", 1.0, "EUR"), Metric("t", "T", 1.004, "EUR", componentMetricIds = listOf("a"))))
        // Two metrics in different currencies yield a single defect, not one per metric.
        assertEquals(listOf(NumericalDefectKind.CURRENCY_INCONSISTENCY), kinds(Metric("a", "A", 1.0, "EUR", "EUR"), Metric("b", "B", 1.0, "USD", "USD")))
        // Two metrics sharing label "A" with values 1 and 2 conflict. Two sharing label "C" with
        // the same value 5 are reported as a duplicate instead.
        assertEquals(
            listOf(NumericalDefectKind.INCONSISTENT_REPEATED_NUMBER, NumericalDefectKind.DUPLICATED_METRIC),
            kinds(Metric("a", "A", 1.0, "EUR"), Metric("b", "A", 2.0, "EUR"), Metric("c", "C", 5.0, "EUR"), Metric("d", "C", 5.0, "EUR")),
        )
        // A lone metric with period "Q1 2025" is flagged, while the fixtures' metrics in the
        // "2025-Q1" form raise nothing.
        assertEquals(listOf(NumericalDefectKind.PERIOD_INCONSISTENCY), kinds(Metric("a", "A", 1.0, "EUR", period = "Q1 2025")))
        // Mixing a quarter with a month gives one defect for the pair.
        assertEquals(
            listOf(NumericalDefectKind.PERIOD_INCONSISTENCY),
            kinds(Metric("a", "A", 1.0, "EUR", period = "2025-Q1"), Metric("b", "B", 1.0, "EUR", period = "2025-03")),
        )
    }

    @Test
    fun `content rules find unsupported, stale, contradicted and uncited claims and missing content`() {
        val validator = ContentEvidenceValidator()
        val claims = listOf(
            Claim("bare", "Unsupported", material = true),
            Claim("stale", "Old", material = true, evidenceRefs = listOf("ev-old")),
            Claim("contested", "Disputed", material = true, evidenceRefs = listOf("ev-1")),
            Claim("minor", "Colour", material = false),
        )
        // "bare" is material with no evidence, "stale" cites a ref in the known-stale set,
        // "contested" is in the contradicted set, and "minor" is not material, so it raises
        // nothing. ev-1 is cited but ev-audit is cited by no claim, giving a missing citation with
        // no block ref, and the blank section body gives missing content with no block ref.
        val found = validator.validate(
            spec(requiredCitations = listOf("ev-1", "ev-audit")),
            content(sections = listOf(Section("Empty", " "))).copy(claims = claims),
            knownStaleEvidenceRefs = setOf("ev-old"),
            knownContradictedClaimIds = setOf("contested"),
        ).map { it.kind to it.blockRef }
        assertEquals(
            listOf(
                ContentDefectKind.UNSUPPORTED_MATERIAL_CLAIM to "bare",
                ContentDefectKind.STALE_EVIDENCE to "stale",
                ContentDefectKind.CONTRADICTION to "contested",
                ContentDefectKind.MISSING_REQUIRED_CITATION to null,
                ContentDefectKind.MISSING_CONTENT to null,
            ),
            found,
        )
        // With no sections at all, only missing content is reported: the default spec requires no
        // citations, and the fixture's claim is cited.
        assertEquals(
            listOf(ContentDefectKind.MISSING_CONTENT),
            validator.validate(spec(), content(sections = emptyList())).map { it.kind },
        )
    }
}
