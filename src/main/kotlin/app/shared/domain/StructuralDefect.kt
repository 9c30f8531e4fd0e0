/*
 * A structural defect of some kind at a page index and region id.
 */
package app.shared.domain

data class StructuralDefect(
    val id: String,
    val kind: StructuralDefectKind,
    val pageIndex: Int,
    val regionId: String,
    val description: String,
)
