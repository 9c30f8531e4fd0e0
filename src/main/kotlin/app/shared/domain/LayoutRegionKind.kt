/*
 * The kinds a layout region can have.
 */
package app.shared.domain

enum class LayoutRegionKind {
    HEADING,
    BODY_TEXT,
    TABLE,
    IMAGE,
}
