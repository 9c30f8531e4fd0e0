/*
 * Holds a render result whose pages arrive either by document reference or inline, never both.
 */
package app.host.artifact

import app.shared.domain.RasterisedPage

data class RenderOutput(
    val pageCount: Int,
    val contentHash: String,
    val documentRef: String? = null,
    /** Inline rasterised pages when not addressed by [documentRef]. */
    val pages: List<RasterisedPage>? = null,
) {
    init {
        // Both null or both set throws IllegalArgumentException at construction.
        require((documentRef == null) != (pages == null)) {
            "render output carries exactly one of documentRef or inline pages"
        }
        require(pageCount >= 1) { "a rendered artifact has at least one page" }
    }
}
