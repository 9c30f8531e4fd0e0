/*
 * Exercises the artifact rendering path against a temporary directory. In the first test a
 * specification is stored and read back per tenant, laid out by the deterministic renderer into
 * pages that are checked for order, hash stability and page bounds, and the result is recorded as
 * a rendered artifact. In the second test a chart PNG is embedded by the HTML-to-PDF renderer, and
 * the PDF is recorded, rasterised back to PNG pages with extracted regions, structurally validated
 * and inspected for fonts and images.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.shared.domain.ArtifactContentModel
import app.shared.domain.LayoutRegionKind
import app.shared.domain.RenderedArtifact
import java.io.File
import java.nio.file.Path
import kotlinx.datetime.Clock
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ArtifactRenderTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `a specification is stored and its content laid out deterministically and recorded`() {
        val repo = ArtifactRepository(database(dir))
        val spec = spec()
        repo.insertSpecification(spec)
        assertEquals(spec, repo.loadSpecification(ctx.tenantId, spec.specificationId))
        assertEquals("EXTERNAL", repo.specificationReferenceMetadata(ctx.tenantId, spec.specificationId)?.audience)
        // Loading under another tenant id yields null, so the repository scopes lookups by tenant
        // as well as by id.
        assertNull(repo.loadSpecification("other-tenant", spec.specificationId))

        val renderer = DeterministicLayoutRenderer()
        // Thirty sections of 200 characters each ("Body text " is ten characters, repeated twenty
        // times) are enough to force more than one page.
        val long = content(sections = (1..30).map { ArtifactContentModel.Section("Section $it", "Body text ".repeat(20)) })
        val out = renderer.render(ctx, spec, long)
        val pages = out.pages!!
        assertTrue(out.pageCount > 1)
        assertEquals(out.pageCount, pages.size)
        // The same input must give the same hash, and a different content model a different one,
        // which is what lets the hash identify a layout.
        assertEquals(out.contentHash, renderer.render(ctx, spec, long).contentHash)
        assertNotEquals(out.contentHash, renderer.render(ctx, spec, content()).contentHash)
        // Sections are laid out first and tables last: the first region on page one is the first
        // section's heading, and the last region on the last page is the table.
        assertEquals("Section 1", pages[0].regions[0].text)
        assertEquals(LayoutRegionKind.TABLE, pages.last().regions.last().kind)
        // No region's bottom edge may pass the page height minus the margin.
        pages.flatMap { it.regions }.forEach {
            assertTrue(it.y + it.height <= DeterministicLayoutRenderer.PAGE_HEIGHT - DeterministicLayoutRenderer.MARGIN)
        }

        // The record takes the renderer's id and the layout's hash, and the round trip and
        // metadata check confirm that the hash survives storage.
        val rendered = RenderedArtifact("ra-1", spec.specificationId, ctx.tenantId, renderer.rendererId, out.contentHash, Clock.System.now())
        repo.insertRenderedArtifact(rendered)
        assertEquals(rendered, repo.loadRenderedArtifact(ctx.tenantId, "ra-1"))
        assertEquals(out.contentHash, repo.renderedArtifactReferenceMetadata(ctx.tenantId, "ra-1")?.contentHash)
    }

    @Test
    fun `a PDF with a chart image is rendered, recorded, rasterised to PNG pages and inspected`() {
        val store = dir.resolve("store").toFile().apply { mkdirs() }
        val chart = File(store, "chart.png")
        ChartRenderer().renderCashRunwayChart(listOf("Q1", "Q2"), listOf(120.0, -40.0), "EUR", chart)
        val spec = spec()
        val out = OpenHtmlToPdfRenderer(store)
            .render(ctx, spec, content(images = listOf(ArtifactContentModel.Image(chart.absolutePath, "Net cash movement"))))
        val pdf = File(out.documentRef!!)
        // The first five bytes of a PDF file are its "%PDF-" header.
        assertTrue(pdf.readBytes().copyOf(5).decodeToString() == "%PDF-")

        val repo = ArtifactRepository(database(dir))
        val rendered = RenderedArtifact("ra-pdf", spec.specificationId, ctx.tenantId, "openhtmltopdf", out.contentHash, Clock.System.now())
        repo.insertRenderedArtifact(rendered)

        val rasterizer = PdfBoxRasterizer(store)
        val pages = rasterizer.rasterize(ctx, repo.loadRenderedArtifact(ctx.tenantId, "ra-pdf")!!, pdf.absolutePath)
        assertEquals(out.pageCount, pages.size)
        assertEquals(595, pages[0].widthPoints)
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertTrue(File(pages[0].imageRef!!).readBytes().copyOfRange(1, 4).decodeToString() == "PNG")
        // "CashpositionQ1" is the spec title "Cash position Q1" as extracted without its spaces,
        // and it must be found as a heading.
        assertTrue(pages[0].regions.any { it.text == "CashpositionQ1" && it.kind == LayoutRegionKind.HEADING })
        assertEquals(emptyList<Any>(), StructuralValidator().validate(pages))

        val inspection = PDDocument.load(pdf).use { rasterizer.inspect(it) }
        assertEquals(out.pageCount, inspection.pageCount)
        assertEquals(emptyList<String>(), inspection.unembeddedFonts)
        // Standard fonts may be left unembedded, but no other font may be, and only page index 0,
        // which holds the chart, carries an image.
        assertTrue(inspection.standardUnembeddedFonts.isNotEmpty())
        assertEquals(setOf(0), inspection.pagesWithImages)
    }
}
