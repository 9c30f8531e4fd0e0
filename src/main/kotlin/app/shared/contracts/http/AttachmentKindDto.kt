/*
 * Attachment kinds; kotlinx.serialization writes each one as its constant name.
 */
package app.shared.contracts.http

enum class AttachmentKindDto {
    IMAGE,
    DOCUMENT,
}
