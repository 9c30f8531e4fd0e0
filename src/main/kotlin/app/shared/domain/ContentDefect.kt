/*
 * A content defect of some kind, with an optional block reference and a message.
 */
package app.shared.domain

data class ContentDefect(
    val id: String,
    val kind: ContentDefectKind,
    val blockRef: String?,
    val message: String,
)
