/*
 * A page's index, point size, layout regions and optional image reference.
 */
package app.shared.domain

data class RasterisedPage(
    val pageIndex: Int,
    val widthPoints: Int,
    val heightPoints: Int,
    val regions: List<LayoutRegion>,
    val imageRef: String?,
)
