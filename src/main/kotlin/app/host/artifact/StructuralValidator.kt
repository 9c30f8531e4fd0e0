/*
 * Checks rasterised pages for layout defects and returns every finding as one flat list in page
 * order. For each page it first checks each region for bounds, missing image content and text
 * overflow, then every pair of regions for overlap, then table height. The class keeps no state
 * between calls.
 */
package app.host.artifact

import app.shared.domain.LayoutRegion
import app.shared.domain.LayoutRegionKind
import app.shared.domain.RasterisedPage
import app.shared.domain.StructuralDefect
import app.shared.domain.StructuralDefectKind
import java.util.UUID

/**
 * Detects layout defects by inspecting rasterised regions against declared capacities.
 * Heading and body capacities are tracked separately.
 */
class StructuralValidator {

    fun validate(pages: List<RasterisedPage>): List<StructuralDefect> = buildList {
        for (page in pages) {
            for (region in page.regions) {
                when {
                    // Bounds are in page points; a region ending exactly on the right or bottom
                    // edge passes because the comparisons are strict.
                    region.x < 0 || region.y < 0 ||
                        region.x + region.width > page.widthPoints ||
                        region.y + region.height > page.heightPoints ->
                        add(defect(StructuralDefectKind.OUT_OF_BOUNDS, page.pageIndex, region.regionId,
                            "region ${region.regionId} escapes page bounds"))
                }
                // The region's text serves as the image content reference here, so null, empty or
                // whitespace text counts as broken.
                if (region.kind == LayoutRegionKind.IMAGE && region.text.isNullOrBlank()) {
                    add(defect(StructuralDefectKind.BROKEN_IMAGE, page.pageIndex, region.regionId,
                        "image region has no content reference"))
                }
                if (region.kind == LayoutRegionKind.BODY_TEXT || region.kind == LayoutRegionKind.HEADING) {
                    val value = region.text ?: continue
                    // Regions no taller than about one and a half body lines are not measured.
                    val singleMeasuredLine = region.height <= LINE_HEIGHT * 1.6
                    if (singleMeasuredLine) continue
                    val charsPerLine = if (region.kind == LayoutRegionKind.HEADING) {
                        HEADING_CHARS_PER_LINE
                    } else {
                        BODY_CHARS_PER_LINE
                    }
                    val lineHeight =
                        if (region.kind == LayoutRegionKind.HEADING) HEADING_HEIGHT else LINE_HEIGHT
                    // Ceiling division, e.g. 200 body chars: (200 + 89) / 90 = 3 lines, 42pt; 60
                    // heading chars: (60 + 47) / 48 = 2 lines, 56pt.
                    val neededLines = (value.length + charsPerLine - 1) / charsPerLine
                    val neededHeight = neededLines * lineHeight
                    // The 0.01pt tolerance keeps text that fits exactly from being flagged by
                    // floating point error.
                    if (neededHeight > region.height + 0.01) {
                        add(defect(StructuralDefectKind.TEXT_OVERFLOW, page.pageIndex, region.regionId,
                            "text needs ${neededHeight}pt, region has ${region.height}pt"))
                    }
                }
            }
            val regions = page.regions
            // Each unordered pair is compared once, so an overlap is reported once, against the
            // later region; three mutually overlapping regions give three defects.
            for (i in regions.indices) {
                for (j in i + 1 until regions.size) {
                    if (intersect(regions[i], regions[j])) {
                        add(defect(StructuralDefectKind.OVERLAP, page.pageIndex, regions[j].regionId,
                            "regions ${regions[i].regionId} and ${regions[j].regionId} overlap"))
                    }
                }
            }
            for (table in regions.filter { it.kind == LayoutRegionKind.TABLE }) {
                // Usable height is page height minus a margin at top and bottom; the table's
                // position is not considered.
                if (table.height > page.heightPoints - DeterministicLayoutRenderer.MARGIN * 2) {
                    add(defect(StructuralDefectKind.TABLE_OVERFLOW, page.pageIndex, table.regionId,
                        "table exceeds usable page height"))
                }
            }
        }
    }

    /**
     * Regions that share only an edge do not count as overlapping.
     */
    private fun intersect(a: LayoutRegion, b: LayoutRegion): Boolean =
        a.x < b.x + b.width && b.x < a.x + a.width &&
            a.y < b.y + b.height && b.y < a.y + a.height

    companion object {
        /** Declared body capacity: characters per line and line height for the body font. */
        const val BODY_CHARS_PER_LINE = 90
        const val LINE_HEIGHT = 14.0
        /** Declared heading capacity: fewer characters per line, taller lines. */
        const val HEADING_CHARS_PER_LINE = 48
        const val HEADING_HEIGHT = 28.0
    }

    /**
     * Every defect gets a new random id, so ids differ when the same pages are validated again.
     */
    private fun defect(
        kind: StructuralDefectKind,
        page: Int,
        regionId: String,
        description: String,
    ) = StructuralDefect(
        UUID.randomUUID().toString(),
        kind,
        page,
        regionId,
        description,
    )
}
