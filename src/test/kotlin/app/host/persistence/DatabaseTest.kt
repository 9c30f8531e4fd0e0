/*
 * Checks that a pending portal artifact's idempotency key is unique within a tenant. A second row
 * with the same tenant and key throws SQLException, even with another artifact id. The same key
 * under another tenant is accepted. The first row reads back unchanged through a repository over a
 * newly opened database on the same file.
 */
package app.host.persistence

import app.host.artifact.database
import java.nio.file.Path
import java.sql.SQLException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DatabaseTest {

    @Test
    fun `a portal artifact idempotency key is unique per tenant and survives reopening the file`(@TempDir dir: Path) {
        val repo = ArtifactRepository(database(dir))
        val pending = AssessmentPortalArtifact(
            artifactId = "art-1", tenantId = "tenant-1", idempotencyKey = "key-1", requestFingerprint = "fp",
            fileName = "po.pdf", mimeType = "application/pdf", sizeBytes = 10, sha256 = "ab".repeat(32),
            confidentiality = "CONFIDENTIAL", storageReference = "ref", registrationStatus = AssessmentPortalArtifactRegistrationStatus.PENDING,
            authorityVersion = null, createdAtMillis = 1, registeredAtMillis = null,
        )
        repo.insertAssessmentPortalArtifactPending(pending)
        // Only the artifact id differs from the first row, so the refusal comes from the
        // tenant-and-key uniqueness, not from the artifact id.
        assertThrows(SQLException::class.java) { repo.insertAssessmentPortalArtifactPending(pending.copy(artifactId = "art-2")) }
        // Another tenant may use the same key.
        repo.insertAssessmentPortalArtifactPending(pending.copy(artifactId = "art-3", tenantId = "tenant-2"))
        // The row found by tenant and key must equal the inserted value field for field, including
        // the null authority version and registration time.
        assertEquals(pending, ArtifactRepository(database(dir)).artifactByIdempotency("tenant-1", "key-1"))
    }
}
