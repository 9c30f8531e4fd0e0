/*
 * A rectangle of some region kind on a page, with optional text.
 */
package app.shared.domain

data class LayoutRegion(
    val regionId: String,
    val kind: LayoutRegionKind,
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val text: String?,
)
