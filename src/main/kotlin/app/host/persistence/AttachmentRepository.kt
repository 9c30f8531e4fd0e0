/*
 * Stores and reads attachment rows in an attachment SQL table through JDBC prepared statements,
 * each call running inside db.withConnection. Insert writes a row with no message and vision
 * status NONE. Later updateState, updateVisionAnalysis and linkToMessage change that row, each
 * returning the affected row count so callers can tell whether the id matched. Reads turn every
 * column back into AttachmentDto through readDto, which restores SQL NULLs to Kotlin nulls and 1/0
 * integers to booleans. Enums are stored by their names and timestamps as Instant text, so reads
 * depend on those exact strings.
 */
package app.host.persistence

import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.AttachmentKindDto
import app.shared.contracts.http.AttachmentStateDto
import app.shared.contracts.http.VisionAnalysisStatus
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.datetime.Instant

/**
 * Persists attachment metadata.
 */
class AttachmentRepository(private val db: Database) {

    // Row as written by the upload flow; its state changes later through
    // [updateState].
    data class StoredAttachment(
        val id: String,
        val conversationId: String,
        val kind: AttachmentKindDto,
        val fileName: String,
        val storedName: String,
        val mimeType: String,
        val sizeBytes: Long,
        val sha256: String,
        val width: Int?,
        val height: Int?,
        val hasThumbnail: Boolean,
        val state: AttachmentStateDto,
        val uploaderId: String,
        val createdAt: Instant,
    )

    /**
     * Binds all twenty placeholders in column order and returns executeUpdate's count, which is 1
     * when the row is written.
     */
    fun insert(a: StoredAttachment): Int = db.withConnection { c ->
        c.prepareStatement(
            """INSERT INTO attachment(id, conversation_id, message_id, kind, file_name, stored_name, mime_type,
    size_bytes, sha256, width, height, has_thumbnail, state, vision_analysis_status,
    vision_model_id, vision_model_name, vision_is_local, failure_reason, uploader_id, created_at)
VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, a.id)
            ps.setString(2, a.conversationId)
            // message_id starts as NULL, which is what lets the IS NULL condition in linkToMessage
            // match later.
            ps.setNull(3, java.sql.Types.VARCHAR)
            ps.setString(4, a.kind.name)
            ps.setString(5, a.fileName)
            ps.setString(6, a.storedName)
            ps.setString(7, a.mimeType)
            ps.setLong(8, a.sizeBytes)
            ps.setString(9, a.sha256)
            ps.setNullableInt(10, a.width)
            ps.setNullableInt(11, a.height)
            // Booleans are stored as 1 or 0, and readDto treats only 1 as true.
            ps.setInt(12, if (a.hasThumbnail) 1 else 0)
            ps.setString(13, a.state.name)
            // Every new row starts with vision status NONE and NULL model and failure fields,
            // whatever state is passed in.
            ps.setString(14, VisionAnalysisStatus.NONE.name)
            ps.setNull(15, java.sql.Types.VARCHAR)        // visionModelId
            ps.setNull(16, java.sql.Types.VARCHAR)        // visionModelName
            ps.setNull(17, java.sql.Types.INTEGER)       // visionIsLocal
            ps.setNull(18, java.sql.Types.VARCHAR)        // failureReason
            ps.setString(19, a.uploaderId)
            // Instant.toString gives ISO-8601 text, which readDto parses back with Instant.parse,
            // and forConversation and listAll sort by this text column.
            ps.setString(20, a.createdAt.toString())
            ps.executeUpdate()
        }
    }

    /**
     * Writes failure_reason on every call, so moving to a new state without a reason sets any
     * earlier reason to NULL. Returns 0 when no row has the id.
     */
    fun updateState(attachmentId: String, state: AttachmentStateDto, failureReason: String? = null): Int =
        db.withConnection { c ->
            c.prepareStatement("UPDATE attachment SET state = ?, failure_reason = ? WHERE id = ?").use { ps ->
                ps.setString(1, state.name)
                ps.setNullableString(2, failureReason)
                ps.setString(3, attachmentId)
                ps.executeUpdate()
            }
        }

    // Attach to the message only if the row is READY and unowned (or
    // already owned by this message).
    fun linkToMessage(attachmentId: String, messageId: String): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE attachment SET message_id = ? WHERE id = ? AND state = 'READY' AND (message_id IS NULL OR message_id = ?)",
        ).use { ps ->
            ps.setString(1, messageId)
            ps.setString(2, attachmentId)
            // The same messageId is bound a second time so that linking again to the same message
            // still matches and returns 1. A row owned by another message, or not in READY,
            // returns 0 and stays as it was.
            ps.setString(3, messageId)
            ps.executeUpdate()
        }
    }

    /**
     * All four vision columns are written together, so passing null for a model field or isLocal
     * stores NULL instead of keeping the old value.
     */
    fun updateVisionAnalysis(
        attachmentId: String,
        status: VisionAnalysisStatus,
        modelId: String?,
        modelName: String?,
        isLocal: Boolean?,
    ): Int = db.withConnection { c ->
        c.prepareStatement(
            "UPDATE attachment SET vision_analysis_status = ?, vision_model_id = ?, " +
                "vision_model_name = ?, vision_is_local = ? WHERE id = ?",
        ).use { ps ->
            ps.setString(1, status.name)
            ps.setNullableString(2, modelId)
            ps.setNullableString(3, modelName)
            // Three-way mapping: null becomes SQL NULL, true becomes 1 and false becomes 0, which
            // readDto reverses.
            if (isLocal == null) ps.setNull(4, java.sql.Types.INTEGER) else ps.setInt(4, if (isLocal) 1 else 0)
            ps.setString(5, attachmentId)
            ps.executeUpdate()
        }
    }

    /**
     * Needed because setInt takes a primitive int and cannot carry null.
     */
    private fun PreparedStatement.setNullableInt(index: Int, value: Int?) {
        if (value == null) setNull(index, java.sql.Types.INTEGER) else setInt(index, value)
    }

    private fun PreparedStatement.setNullableString(index: Int, value: String?) {
        if (value == null) setNull(index, java.sql.Types.VARCHAR) else setString(index, value)
    }

    // Reads return rows in any state; no visibility filter is applied here.
    fun byId(attachmentId: String): AttachmentDto? = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM attachment WHERE id = ?").use { ps ->
            ps.setString(1, attachmentId)
            // Only the first matching row is kept, and an unknown id gives null.
            ps.executeQuery().use { rs ->
                readDto(rs).firstOrNull()
            }
        }
    }

    // The key is matched against the attachment id.
    fun byIdempotencyKey(key: String): AttachmentDto? = byId(key)

    fun forConversation(conversationId: String): List<AttachmentDto> = db.withConnection { c ->
        c.prepareStatement("SELECT * FROM attachment WHERE conversation_id = ? ORDER BY created_at").use { ps ->
            ps.setString(1, conversationId)
            // Returns an empty list when the conversation has no rows.
            ps.executeQuery().use { rs -> readDto(rs) }
        }
    }

    fun listAll(): List<AttachmentDto> = db.withConnection { c ->
        c.createStatement().executeQuery("SELECT * FROM attachment ORDER BY created_at").use { rs -> readDto(rs) }
    }

    fun delete(attachmentId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("DELETE FROM attachment WHERE id = ?").use { ps ->
            ps.setString(1, attachmentId)
            // Returns true only when at least one row was removed, and false for an unknown id.
            ps.executeUpdate() > 0
        }
    }

    /**
     * Reads the result set from its current position to the end. An unknown name in kind, state or
     * vision_analysis_status makes valueOf throw, and a malformed created_at makes Instant.parse
     * throw, so one bad row fails the whole read.
     */
    private fun readDto(rs: ResultSet): List<AttachmentDto> {
        val out = mutableListOf<AttachmentDto>()
        while (rs.next()) {
            // getInt returns 0 for SQL NULL, so each nullable int is checked with wasNull right
            // after it is read. For example, a NULL width becomes null rather than 0.
            // vision_is_local becomes null when NULL, true for 1 and false for any other number.
            out.add(
                AttachmentDto(
                    id = rs.getString("id"),
                    conversationId = rs.getString("conversation_id"),
                    messageId = rs.getString("message_id"),
                    kind = AttachmentKindDto.valueOf(rs.getString("kind")),
                    fileName = rs.getString("file_name"),
                    mimeType = rs.getString("mime_type"),
                    sizeBytes = rs.getLong("size_bytes"),
                    sha256 = rs.getString("sha256"),
                    width = rs.getInt("width").takeUnless { rs.wasNull() },
                    height = rs.getInt("height").takeUnless { rs.wasNull() },
                    hasThumbnail = rs.getInt("has_thumbnail") == 1,
                    state = AttachmentStateDto.valueOf(rs.getString("state")),
                    visionAnalysisStatus = VisionAnalysisStatus.valueOf(rs.getString("vision_analysis_status")),
                    visionModelId = rs.getString("vision_model_id"),
                    visionModelName = rs.getString("vision_model_name"),
                    visionIsLocal = rs.getInt("vision_is_local").takeUnless { rs.wasNull() }?.let { it == 1 },
                    failureReason = rs.getString("failure_reason"),
                    uploaderId = rs.getString("uploader_id"),
                    createdAt = Instant.parse(rs.getString("created_at")),
                ),
            )
        }
        return out
    }
}
