/*
 * Renders every page of a PDF file to a PNG in the artifact store and pairs each image with text
 * regions built from glyph positions. rasterize loads the document once and, inside that load,
 * handles each page in turn: it renders the page, writes the image, reads the media box size and
 * calls extractTextRegions. That helper runs a one-page text stripper to collect non-blank glyphs,
 * then clusters them into lines. inspect works separately on an already loaded document, reporting
 * unembedded fonts and which pages draw image XObjects.
 */
package app.host.artifact

import app.shared.domain.LayoutRegion
import app.shared.domain.LayoutRegionKind
import app.shared.domain.RasterisedPage
import app.shared.domain.RenderedArtifact
import app.shared.domain.TenantContext

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlin.math.abs

import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/**
 * [ArtifactRasterizer] backed by Apache PDFBox: each page is rendered to a PNG and text runs
 * are extracted with bounding boxes grouped into [LayoutRegion]s.
 */
class PdfBoxRasterizer(private val artifactStoreDir: File) : ArtifactRasterizer {
    val rasterizerId = "pdfbox"
    val rasterizerVersion = "2.0.24"

    override fun rasterize(ctx: TenantContext, rendered: RenderedArtifact, documentRef: String): List<RasterisedPage> {
        val pdf = File(documentRef)
        // Fails with IllegalArgumentException before PDFBox opens anything.
        require(pdf.exists()) { "rendered document missing: $documentRef" }
        return PDDocument.load(pdf).use { doc ->
            val renderer = PDFRenderer(doc)
            (0 until doc.numberOfPages).map { pageIndex ->
                val image: BufferedImage = renderer.renderImageWithDPI(pageIndex, 96F)
                // The file name depends only on the artifact id and zero-based page index, so
                // rasterizing the same artifact again overwrites the earlier PNGs.
                val pngFile = File(artifactStoreDir, "${rendered.renderedArtifactId}-page-$pageIndex.png")
                ImageIO.write(image, "PNG", pngFile)
                val mediaBox = doc.getPage(pageIndex).mediaBox
                RasterisedPage(
                    pageIndex = pageIndex,
                    widthPoints = mediaBox.width.toInt(),
                    heightPoints = mediaBox.height.toInt(),
                    regions = extractTextRegions(doc, pageIndex),
                    imageRef = pngFile.absolutePath,
                )
            }
        }
    }

    /** Font embedding and image usage found in a PDF. */
    data class PdfInspection(
        val pageCount: Int,
        val unembeddedFonts: List<String>,
        val standardUnembeddedFonts: List<String>,
        val pagesWithImages: Set<Int>,
    )

    private fun extractTextRegions(doc: PDDocument, pageIndex: Int): List<LayoutRegion> {
        data class Glyph(val x: Double, val y: Double, val width: Double, val height: Double, val fontSize: Float, val text: String)

        val glyphs = mutableListOf<Glyph>()
        object : PDFTextStripper() {
            init {
                // PDFTextStripper numbers pages from 1, so pageIndex 0 maps to stripper page 1.
                startPage = pageIndex + 1
                endPage = pageIndex + 1
            }

            override fun processTextPosition(text: TextPosition) {
                val ch = text.unicode ?: return
                if (ch.isBlank()) return
                glyphs += Glyph(
                    x = text.x.toDouble(), y = text.y.toDouble() - text.height.toDouble(),
                    width = text.width.toDouble(), height = text.height.toDouble(),
                    fontSize = text.fontSizeInPt, text = ch,
                )
            }
        }.let { stripper -> stripper.getText(doc) }
        // group glyphs into lines (tops within 2pt); each line becomes one region, kind chosen by font size
        val lines = mutableListOf<MutableList<Glyph>>()
        for (g in glyphs.sortedWith(compareBy({ it.y }, { it.x }))) {
            val line = lines.lastOrNull()
            // Each glyph is compared with the line's first glyph, not its last, so drift cannot
            // chain: tops 100, 101.5 and 103 give two lines, because 103 is 3 points from 100.
            if (line != null && abs(line.first().y - g.y) <= 2.0) line += g else lines += mutableListOf(g)
        }
        return lines.mapIndexed { i, line ->
            val minX = line.minOf { it.x }
            val maxX = line.maxOf { it.x + it.width }
            val minY = line.minOf { it.y }
            val maxY = line.maxOf { it.y + it.height }
            // The kind follows the first glyph after sorting by y then x, so 13pt or more gives
            // HEADING and 12.9pt gives BODY_TEXT.
            val firstSize = line.first().fontSize
            LayoutRegion(
                regionId = "p$pageIndex-l$i",
                kind = if (firstSize >= 13f) LayoutRegionKind.HEADING else LayoutRegionKind.BODY_TEXT,
                x = minX, y = minY, width = (maxX - minX).coerceAtLeast(1.0), height = (maxY - minY).coerceAtLeast(1.0),
                text = line.joinToString("") { it.text }.take(120),
            )
        }
    }

    fun inspect(doc: PDDocument): PdfInspection {
        val unembedded = mutableListOf<String>()
        val standardUnembedded = mutableListOf<String>()
        val pagesWithImages = mutableSetOf<Int>()
        doc.pages.forEachIndexed { index, page: PDPage ->
            val res = page.resources ?: return@forEachIndexed
            res.fontNames?.forEach { fontName ->
                val font = res.getFont(fontName) ?: return@forEach
                if (!font.isEmbedded) {
                    // This is a substring test, so "Helvetica-Bold" and "TimesNewRoman" both count
                    // as standard fonts.
                    if (STANDARD_14.any { font.name.contains(it) }) standardUnembedded += font.name
                    else unembedded += font.name
                }
            }
            res.xObjectNames?.forEach { name: COSName ->
                if (res.getXObject(name) is PDImageXObject) pagesWithImages += index
            }
        }
        // distinct drops fonts repeated across pages and keeps the order in which they were first
        // seen.
        return PdfInspection(doc.numberOfPages, unembedded.distinct(), standardUnembedded.distinct(), pagesWithImages)
    }

    companion object {
        private val STANDARD_14 = listOf("Helvetica", "Times", "Courier", "Symbol", "ZapfDingbats")
    }
}
