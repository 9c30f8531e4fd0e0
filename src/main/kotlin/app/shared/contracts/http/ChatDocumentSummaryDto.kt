/*
 * Serializable chat document summary; unlike ChatDocumentDto, rootDocumentId and revisionNumber
 * have no defaults, and conversationId may be null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ChatDocumentSummaryDto(
    val id: String,
    val title: String,
    val format: ChatDocumentFormat,
    val conversationId: String?,
    val createdAt: Instant,
    val rootDocumentId: String,
    val revisionNumber: Int,
    val previousRevisionId: String?,
)
