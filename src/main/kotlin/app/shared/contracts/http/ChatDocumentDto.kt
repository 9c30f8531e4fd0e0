/*
 * Serializable chat document with the conversation it came from. Under default Json settings, a
 * null root, revision 1 and a null previous revision are left out on encode and filled in on
 * decode when absent.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ChatDocumentDto(
    val id: String,
    val title: String,
    val format: ChatDocumentFormat,
    val provenance: Provenance,
    val createdAt: Instant,
    val rootDocumentId: String? = null,
    val revisionNumber: Int = 1,
    val previousRevisionId: String? = null,
) {
    @Serializable
    data class Provenance(
        val conversationId: String,
    )
}
