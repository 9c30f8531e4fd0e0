/*
 * Checks the gold-standard registry's lifecycle over an artifact repository. initialise seeds a
 * single draft, GS-02 version 1, and a repeat call returns the same list. approve records the
 * approver and makes that version current. supersede with a higher version makes the new version
 * current and marks the old one SUPERSEDED, pointing at "GS-02@2". The second test checks which
 * approvals and supersessions are refused, and that a refused call leaves the approved version
 * current.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.shared.domain.GoldStandardStatus
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoldStandardRegistryTest {

    @TempDir
    lateinit var dir: Path

    @Test
    fun `gold standards are seeded once, approved, superseded, and the current one answered`() {
        val repo = ArtifactRepository(database(dir))
        val registry = GoldStandardRegistry(repo)
        val seeded = registry.initialise()
        // A second initialise must return an equal list, so seeding does not add another draft.
        assertEquals(seeded, registry.initialise())
        val draft = seeded.single()
        assertEquals("GS-02" to GoldStandardStatus.DRAFT, draft.artifactClass to draft.status)

        val approved = registry.approve("GS-02", 1, "approver-1")
        assertEquals(approved, registry.current("GS-02"))
        assertEquals("approver-1", repo.loadGoldStandard("GS-02", 1)?.approvedBy)

        val next = draft.copy(version = 2, traceId = "t-2")
        registry.supersede("GS-02", next)
        assertEquals(next, registry.current("GS-02"))
        val old = repo.loadGoldStandard("GS-02", 1)!!
        // The old version's supersededBy takes the form id@version of its successor.
        assertEquals(GoldStandardStatus.SUPERSEDED to "GS-02@2", old.status to old.supersededBy)
    }

    @Test
    fun `approval needs a named approver and a draft, and a supersession a higher version of a known standard`() {
        val registry = GoldStandardRegistry(ArtifactRepository(database(dir)))
        val draft = registry.initialise().single()
        // An approver name of only whitespace is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { registry.approve("GS-02", 1, " ") }
        assertThrows(UnknownGoldStandard::class.java) { registry.approve("GS-99", 1, "approver-1") }
        registry.approve("GS-02", 1, "approver-1")
        // Version 1 is already approved, so approving it again is refused: approval needs a draft.
        assertThrows(IllegalArgumentException::class.java) { registry.approve("GS-02", 1, "approver-2") }
        // Superseding with the same version number (1) is refused; a supersession needs a higher
        // version.
        assertThrows(IllegalArgumentException::class.java) { registry.supersede("GS-02", draft) }
        assertThrows(UnknownGoldStandard::class.java) { registry.supersede("GS-99", draft.copy(goldStandardId = "GS-99")) }
        // None of the refused calls above changed which version is current.
        assertEquals(GoldStandardStatus.APPROVED, registry.current("GS-02")?.status)
    }
}
