/*
 * Attachment states; each is written in JSON as its constant name.
 */
package app.shared.contracts.http

enum class AttachmentStateDto {
    PENDING,
    READY,
    FAILED,
}
