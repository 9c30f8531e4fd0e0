/*
 * Serializable attachment record within a conversation. messageId, width, height, the vision model
 * fields and failureReason may be null. createdAt is an Instant, which kotlinx.serialization
 * writes as ISO-8601 text.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class AttachmentDto(
    val id: String,
    val conversationId: String,
    val messageId: String?,
    val kind: AttachmentKindDto,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val width: Int?,
    val height: Int?,
    val hasThumbnail: Boolean,
    val state: AttachmentStateDto,
    val visionAnalysisStatus: VisionAnalysisStatus,
    val visionModelId: String?,
    val visionModelName: String?,
    val visionIsLocal: Boolean?,
    val failureReason: String?,
    val uploaderId: String,
    val createdAt: Instant,
)
