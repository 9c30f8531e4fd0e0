/*
 * Structural defect kinds; the release test builds one defect per kind.
 */
package app.shared.domain

enum class StructuralDefectKind {
    OVERLAP,
    CLIPPING,
    OUT_OF_BOUNDS,
    TEXT_OVERFLOW,
    BROKEN_IMAGE,
    MISSING_FONT,
    TABLE_OVERFLOW,
    INVALID_PAGE_BREAK,
}
