/*
 * Checks the attachment metadata repository. It inserts rows, reads them by id and by idempotency
 * key, and updates state and vision analysis, each update returning the number of rows changed. It
 * lists rows per conversation, deletes them, and links an attachment to a message only once and
 * only when READY. Each test opens its own database in a temporary directory.
 */
package app.host.persistence

import app.host.artifact.database
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import java.nio.file.Path
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AttachmentRepositoryTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Builds a PENDING PNG image with width 640, no height and a thumbnail. Only the id, the
     * conversation and the creation time vary, and the default time is later than the one given to
     * a2 below.
     */
    private fun stored(id: String, conversationId: String = "conv-1", at: String = "2026-01-01T10:00:00Z") =
        AttachmentRepository.StoredAttachment(
            id, conversationId, AttachmentKindDto.IMAGE, "$id.png", "stored-$id", "image/png", 2048, "ab".repeat(32),
            640, null, true, AttachmentStateDto.PENDING, "user-1", Instant.parse(at),
        )

    @Test
    fun `attachment metadata is inserted, updated, read and deleted`() {
        val repo = AttachmentRepository(database(dir))
        repo.insert(stored("a1"))
        repo.insert(stored("a2", at = "2026-01-01T09:00:00Z"))
        repo.insert(stored("a3", conversationId = "conv-2"))

        val fresh = repo.byId("a1")!!
        // The stored attachment sets no vision fields, yet a fresh row must read back with status
        // NONE, and visionIsLocal stays null until an analysis records it.
        assertEquals(AttachmentStateDto.PENDING to VisionAnalysisStatus.NONE, fresh.state to fresh.visionAnalysisStatus)
        assertEquals(Triple(640, null, true), Triple(fresh.width, fresh.height, fresh.hasThumbnail))
        assertNull(fresh.visionIsLocal)

        // Each update on an existing id must report exactly one row changed.
        assertEquals(1, repo.updateVisionAnalysis("a1", VisionAnalysisStatus.COMPLETED, "m-1", "Vision", true))
        assertEquals(1, repo.updateState("a2", AttachmentStateDto.FAILED, "decode error"))
        // A lookup by the key "a1" must return the row inserted with id a1, now carrying the
        // analysis fields written above.
        val analysed = repo.byIdempotencyKey("a1")!!
        assertEquals(listOf<Any?>(VisionAnalysisStatus.COMPLETED, "m-1", "Vision", true),
            listOf(analysed.visionAnalysisStatus, analysed.visionModelId, analysed.visionModelName, analysed.visionIsLocal))
        assertEquals("decode error", repo.byId("a2")?.failureReason)

        // a2 (09:00) comes before a1 (10:00), so rows come back in creation order. a3 is excluded
        // because it belongs to conv-2.
        assertEquals(listOf("a2", "a1"), repo.forConversation("conv-1").map { it.id })
        assertEquals(3, repo.listAll().size)
        // Delete reports true when a row went away and false when there was nothing left to
        // delete.
        assertTrue(repo.delete("a3"))
        assertFalse(repo.delete("a3"))
        assertNull(repo.byId("a3"))
    }

    @Test
    fun `an attachment links to a message only once READY and only to one message`() {
        val repo = AttachmentRepository(database(dir))
        repo.insert(stored("a1"))
        // Linking a PENDING attachment changes nothing and returns 0.
        assertEquals(0, repo.linkToMessage("a1", "msg-1"))
        repo.updateState("a1", AttachmentStateDto.READY)
        assertEquals(1, repo.linkToMessage("a1", "msg-1"))
        // Linking again to the same message still reports one row, but linking to a different
        // message reports 0 and leaves msg-1 in place.
        assertEquals(1, repo.linkToMessage("a1", "msg-1"))
        assertEquals(0, repo.linkToMessage("a1", "msg-2"))
        assertEquals("msg-1", repo.byId("a1")?.messageId)
    }
}
