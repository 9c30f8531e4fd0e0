/*
 * Lays out sections, then tables, then images as a single top-to-bottom flow of regions on
 * fixed-size pages. Region sizes are estimated from character and row counts rather than measured
 * text. Every region goes through one local placer, which moves a shared vertical cursor down and
 * opens a new page when a region would cross the bottom margin.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.LayoutRegion
import app.shared.domain.LayoutRegionKind
import app.shared.domain.RasterisedPage
import app.shared.domain.TenantContext
import java.security.MessageDigest
import java.util.UUID

class DeterministicLayoutRenderer : ArtifactRenderer {

    override val rendererId: String = "deterministic-layout"
    override val rendererVersion: String = "1"

    override fun render(
        ctx: TenantContext,
        spec: ArtifactSpecification,
        content: ArtifactContentModel,
    ): RenderOutput {
        val pages = layout(content)
        // The hash is taken over content.toString() rather than the layout, so it changes only
        // when that string changes.
        return RenderOutput(
            pageCount = pages.size,
            contentHash = sha256(content.toString()),
            pages = pages,
        )
    }

    /** Lay out [content] onto one or more 595×842 pt pages. Pure and deterministic. */
    fun layout(content: ArtifactContentModel): List<RasterisedPage> {
        val pages = mutableListOf<MutableList<LayoutRegion>>()
        var cursorY = MARGIN

        fun newPage() {
            pages.add(mutableListOf())
            cursorY = MARGIN
        }

        fun place(kind: LayoutRegionKind, height: Double, text: String? = null, id: String): LayoutRegion {
            // The limit is 842 − 56 = 786. A 42 pt region at cursor 760 would end at 802, so it
            // moves to a new page at y 56. The trailing gap is not counted.
            if (cursorY + height > PAGE_HEIGHT - MARGIN) newPage()
            val region = LayoutRegion(
                regionId = id,
                kind = kind,
                x = MARGIN,
                y = cursorY,
                width = PAGE_WIDTH - 2 * MARGIN,
                height = height,
                text = text,
            )
            // Safe because layout opens the first page before any call to place.
            pages.last().add(region)
            cursorY += height + LINE_GAP
            return region
        }

        // Start the first page.
        newPage()

        content.sections.forEachIndexed { i, section ->
            // Headings longer than one line get a double-height region.
            val headingHeight = if (section.heading.length > HEADING_CHARS_PER_LINE) HEADING_HEIGHT * 2 else HEADING_HEIGHT
            place(LayoutRegionKind.HEADING, headingHeight, section.heading, "h-$i")
            // This is ceiling division. A 200-character body takes (200 + 89) / 90 = 3 lines, or
            // 42 pt, and an empty body still gets one line.
            val bodyLines = ((section.body.length + BODY_CHARS_PER_LINE - 1) / BODY_CHARS_PER_LINE).coerceAtLeast(1)
            place(LayoutRegionKind.BODY_TEXT, bodyLines * LINE_HEIGHT, section.body, "b-$i")
        }

        // A table takes one row more than its row count, so 4 rows need 5 × 18 = 90 pt. Ids
        // restart at 0 for each kind, as in h-0, b-0, t-0.
        content.tables.forEachIndexed { i, table ->
            val height = (table.rows.size + 1) * ROW_HEIGHT
            place(LayoutRegionKind.TABLE, height, table.caption, "t-$i")
        }

        content.images.forEachIndexed { i, image ->
            place(LayoutRegionKind.IMAGE, IMAGE_HEIGHT, image.altText, "i-$i")
        }

        // Page indexes start at zero, and empty content still yields one page with no regions.
        return pages.mapIndexed { index, regions ->
            RasterisedPage(
                pageIndex = index,
                widthPoints = PAGE_WIDTH.toInt(),
                heightPoints = PAGE_HEIGHT.toInt(),
                regions = regions,
                imageRef = null,
            )
        }
    }

    companion object {
        const val PAGE_WIDTH = 595.0
        const val PAGE_HEIGHT = 842.0
        const val MARGIN = 56.0
        const val HEADING_HEIGHT = 28.0
        const val LINE_HEIGHT = 14.0
        const val LINE_GAP = 6.0
        const val ROW_HEIGHT = 18.0
        const val IMAGE_HEIGHT = 180.0

        /** Approximate characters per rendered line at the body/heading point size. */
        const val BODY_CHARS_PER_LINE = 90
        const val HEADING_CHARS_PER_LINE = 48

        fun sha256(input: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, so the digest is 64 characters long.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        fun newId(): String = UUID.randomUUID().toString()
    }
}
