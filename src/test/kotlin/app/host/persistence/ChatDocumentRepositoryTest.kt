/*
 * Checks the chat document repository. Documents are inserted under an owner with an idempotency
 * key and a fingerprint, and revisions are chained onto a head document. Documents can be found by
 * key or by id, and the latest revision and the revision history of a chain can be read. Listing
 * shows each chain once, through its latest revision. The second test shows that only one revision
 * can be added on the same head, and that a transaction which throws leaves no row behind.
 */
package app.host.persistence

import app.host.artifact.database
import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.ChatDocumentFormat
import java.nio.file.Path
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ChatDocumentRepositoryTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Builds the next link of a revision chain. A first document has no root and revision number
     * 1. A revision takes its predecessor's root, or the predecessor's own id when that has none,
     * and the predecessor's number plus one. For example, d2 from d1 gets root d1, revision 2 and
     * previous revision d1.
     */
    private fun doc(id: String, at: String, previous: ChatDocumentDto? = null) = ChatDocumentDto(
        id = id,
        title = "Plan $id",
        format = ChatDocumentFormat.MARKDOWN,
        provenance = ChatDocumentDto.Provenance("conv-1"),
        createdAt = Instant.parse(at),
        rootDocumentId = previous?.let { it.rootDocumentId ?: it.id },
        revisionNumber = (previous?.revisionNumber ?: 0) + 1,
        previousRevisionId = previous?.id,
    )

    @Test
    fun `documents and their revisions are saved, found by key and listed`() {
        val repo = ChatDocumentRepository(database(dir))
        val first = doc("d1", "2026-01-01T10:00:00Z")
        val other = doc("e1", "2026-01-01T11:00:00Z")
        repo.insert("owner-1", "k1", "fp-1", first)
        repo.insert("owner-1", "k2", "fp-2", other)
        val second = doc("d2", "2026-01-02T10:00:00Z", previous = first)
        // A revision inserted onto the current head reports one row.
        assertEquals(1, repo.insertRevision("owner-1", "k3", "fp-3", second))

        assertEquals(ChatDocumentRepository.Saved(first, "fp-1"), repo.byKey("owner-1", "k1"))
        // Keys are scoped to their owner, so another owner using the same key finds nothing.
        assertNull(repo.byKey("owner-2", "k1"))
        assertEquals(second, repo.get("owner-1", "d2"))
        // Asking with the root id d1 gives the newest revision, d2.
        assertEquals("d2", repo.latestRevisionId("owner-1", "d1"))
        // d1 is not listed because d2 has replaced it; each chain shows up once, through its
        // latest revision.
        assertEquals(listOf("d2", "e1"), repo.list("owner-1").map { it.id })
        val revisions = repo.revisions("owner-1", "d1")
        // The history runs newest first. The first document, stored with a null root, reads back
        // with root d1 like its revision.
        assertEquals(listOf("d2" to 2, "d1" to 1), revisions.map { it.id to it.revisionNumber })
        assertEquals(listOf("d1", "d1"), revisions.map { it.rootDocumentId })
        // conversationId comes from the document's provenance.
        assertEquals("conv-1" to "d1", revisions[0].conversationId to revisions[0].previousRevisionId)
    }

    @Test
    fun `a second revision from the same head is not inserted, and a failed transaction leaves nothing`() {
        val database = database(dir)
        val repo = ChatDocumentRepository(database)
        val first = doc("d1", "2026-01-01T10:00:00Z")
        repo.insert("owner-1", "k1", "fp-1", first)
        assertEquals(1, repo.insertRevision("owner-1", "k2", "fp-2", doc("d2", "2026-01-02T10:00:00Z", first)))
        // d1 is no longer the head once d2 exists, so a second revision built on d1 is refused (0
        // rows) and d3 is never stored.
        assertEquals(0, repo.insertRevision("owner-1", "k3", "fp-3", doc("d3", "2026-01-02T11:00:00Z", first)))
        assertNull(repo.get("owner-1", "d3"))

        // error() throws IllegalStateException, which leaves the transaction block. Inside the
        // block, the insert is already visible to byKey, as the check shows.
        assertThrows(IllegalStateException::class.java) {
            repo.transaction {
                repo.insert("owner-1", "k4", "fp-4", doc("d4", "2026-01-03T10:00:00Z"))
                check(repo.byKey("owner-1", "k4") != null)
                error("abort")
            }
        }
        // The rollback removed d4 even though it had been visible inside the transaction.
        assertNull(repo.get("owner-1", "d4"))
        // Key k4 can be used again because the failed transaction left nothing behind.
        repo.transaction { repo.insert("owner-1", "k4", "fp-4", doc("d4", "2026-01-03T10:00:00Z")) }
        assertEquals("d4", repo.latestRevisionId("owner-1", "d4"))
        // A repository over a newly opened database on the same directory lists d2's chain and d4,
        // so both commits reached the file.
        assertEquals(2, ChatDocumentRepository(database(dir)).list("owner-1").size)
    }
}
