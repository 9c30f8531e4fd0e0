/*
 * Stores chat documents as JSON payloads in a chat_document table, keyed by owner, id and
 * idempotency key, and reads them back as full documents or as summaries. Writes go through
 * insertSnapshot: a first save has no predecessor, while a revision insert is guarded so that only
 * one child can attach to a given previous revision. Reads take the root, revision number and
 * predecessor out of the payload with json_extract, defaulting the root to the row's own id and
 * the revision number to 1. byKey returns the stored fingerprint next to the document so a caller
 * can compare it against a repeated request.
 */
package app.host.persistence

import app.shared.contracts.http.ChatDocumentDto
import app.shared.contracts.http.ChatDocumentFormat
import app.shared.contracts.http.ChatDocumentSummaryDto
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class ChatDocumentRepository(private val database: Database) {
    /**
     * Properties that still hold their default values are written into the payload too, so the
     * json_extract lookups below find those keys in the stored JSON.
     */
    private val json = Json { encodeDefaults = true }

    /**
     * Pairs a stored document with the fingerprint recorded for the request that created it.
     */
    data class Saved(val document: ChatDocumentDto, val fingerprint: String)

    fun <T> transaction(block: () -> T): T = database.transaction { block() }

    fun byKey(ownerId: String, key: String): Saved? = database.withConnection { c ->
        c.prepareStatement("SELECT payload, request_fingerprint FROM chat_document " +
            "WHERE owner_id = ? AND idempotency_key = ?").use {
            it.setString(1, ownerId); it.setString(2, key)
            // Only the first matching row is decoded; null means no row exists for this owner and
            // key.
            it.executeQuery().use { r -> if (r.next()) Saved(json.decodeFromString(ChatDocumentDto.serializer(), r.getString(1)), r.getString(2)) else null }
        }
    }

    fun insert(ownerId: String, key: String, fingerprint: String, document: ChatDocumentDto) =
        insertSnapshot(ownerId, key, fingerprint, document, previousRevisionId = null)

    /**
     * checkNotNull throws IllegalStateException when the document has no previousRevisionId, so a
     * revision can never take the unguarded insert path.
     */
    fun insertRevision(ownerId: String, key: String, fingerprint: String, document: ChatDocumentDto) =
        insertSnapshot(ownerId, key, fingerprint, document, checkNotNull(document.previousRevisionId))

    private fun insertSnapshot(
        ownerId: String,
        key: String,
        fingerprint: String,
        document: ChatDocumentDto,
        previousRevisionId: String?
    ) = database.withConnection { c ->
        // A revision is only inserted when no other revision already builds on
        // the same previous revision, so two concurrent saves from one expected
        // head cannot both commit.
        val linearized = previousRevisionId?.let {
            " WHERE NOT EXISTS (SELECT 1 FROM chat_document WHERE owner_id = ? " +
                "AND json_extract(payload,'$.previousRevisionId') = ?)"
        }.orEmpty()
        // INSERT ... SELECT of bound values: without the guard the SELECT always yields one row,
        // and with it yields none once a sibling exists. For example, if two saves both name r1 as
        // predecessor, the first inserts one row and the second finds that row and inserts zero,
        // so executeUpdate reports 0 rows rather than raising an error.
        c.prepareStatement(
            "INSERT INTO chat_document(id,owner_id,idempotency_key,request_fingerprint,payload,created_at) " +
                "SELECT ?,?,?,?,?,?" + linearized
        ).use {
            it.setString(1, document.id); it.setString(2, ownerId); it.setString(3, key); it.setString(4, fingerprint)
            it.setString(5, json.encodeToString(ChatDocumentDto.serializer(), document))
            // Stored as the Instant's string form; summaries parse it back with Instant.parse and
            // sort on it as text.
            it.setString(6, document.createdAt.toString())
            // Parameters 7 and 8 exist only when the NOT EXISTS clause was appended, so they are
            // bound only in that case.
            if (previousRevisionId != null) {
                it.setString(7, ownerId); it.setString(8, previousRevisionId)
            }
            it.executeUpdate()
        }
    }

    fun get(ownerId: String, id: String): ChatDocumentDto? = database.withConnection { c ->
        c.prepareStatement("SELECT payload FROM chat_document WHERE owner_id = ? AND id = ?").use {
            it.setString(1, ownerId); it.setString(2, id)
            it.executeQuery().use { r ->
                if (r.next()) json.decodeFromString(ChatDocumentDto.serializer().nullable, r.getString(1)) else null
            }
        }
    }

    /**
     * Returns the id of the newest revision of the document rooted at
     * [rootDocumentId], ordered by revision number with id as the
     * deterministic tiebreak.
     */
    fun latestRevisionId(ownerId: String, rootDocumentId: String): String? = database.withConnection { c ->
        c.prepareStatement(
            "SELECT id FROM chat_document\n                 " +
                "WHERE owner_id = ? AND COALESCE(json_extract(payload,'\$.rootDocumentId'),id) = ?\n                 " +
                "ORDER BY COALESCE(json_extract(payload,'\$.revisionNumber'),1) DESC, id LIMIT 1"
        ).use {
            // Through the COALESCE, a row without rootDocumentId counts as its own root, so the
            // first document matches its own id.
            it.setString(1, ownerId); it.setString(2, rootDocumentId)
            it.executeQuery().use { r -> if (r.next()) r.getString(1) else null }
        }
    }

    fun list(ownerId: String): List<ChatDocumentSummaryDto> = summaries(ownerId, rootDocumentId = null)

    fun revisions(ownerId: String, rootDocumentId: String): List<ChatDocumentSummaryDto> =
        summaries(ownerId, rootDocumentId)

    /**
     * With no root given, selects heads, meaning rows that no row of the same owner names as
     * previousRevisionId, newest first; with a root, selects every row of that chain, highest
     * revision first. For the chain A(1) ← B(2) ← C(3), list returns only C, and revisions for A
     * returns C, B, A.
     */
    private fun summaries(ownerId: String, rootDocumentId: String?): List<ChatDocumentSummaryDto> =
        database.withConnection { c ->
            val predicate = if (rootDocumentId == null)
                "NOT EXISTS (SELECT 1 FROM chat_document child\n" +
                    "                 WHERE child.owner_id = saved.owner_id AND json_extract(child.payload,'\$.previousRevisionId') = saved.id)"
            else "COALESCE(json_extract(saved.payload,'\$.rootDocumentId'),saved.id) = ?"
            val order = if (rootDocumentId == null) "saved.created_at DESC, saved.id"
            else "COALESCE(json_extract(saved.payload,'\$.revisionNumber'),1) DESC, saved.id"
            c.prepareStatement(
                """
                SELECT saved.id, json_extract(saved.payload,'${'$'}.title'), json_extract(saved.payload,'${'$'}.format'),
                      json_extract(saved.payload,'${'$'}.provenance.conversationId'), saved.created_at,
                      COALESCE(json_extract(saved.payload,'${'$'}.rootDocumentId'),saved.id),
                      COALESCE(json_extract(saved.payload,'${'$'}.revisionNumber'),1),
                      json_extract(saved.payload,'${'$'}.previousRevisionId')
                 FROM chat_document saved WHERE saved.owner_id = ? AND $predicate ORDER BY $order
                """.trimIndent()
            ).use {
                it.setString(1, ownerId)
                // Only the per-root predicate has a second placeholder.
                if (rootDocumentId != null) it.setString(2, rootDocumentId)
                it.executeQuery().use { r ->
                    buildList {
                        // ChatDocumentFormat.valueOf throws IllegalArgumentException if the stored
                        // format is not an exact constant name.
                        while (r.next()) add(ChatDocumentSummaryDto(
                            r.getString(1), r.getString(2), ChatDocumentFormat.valueOf(r.getString(3)),
                            r.getString(4), Instant.parse(r.getString(5)), r.getString(6), r.getInt(7), r.getString(8)
                        ))
                    }
                }
            }
        }
}
