/*
 * Keeps versioned gold-standard records in the repository, one row per (goldStandardId, version).
 * initialise seeds a version-1 DRAFT for each known class, approve turns a DRAFT into APPROVED,
 * and supersede adds a higher version and marks the previous highest row SUPERSEDED. current
 * returns the highest version that is still DRAFT or APPROVED. All four read and write through the
 * same repository, so rows written by initialise or supersede are the ones approve and current
 * later find.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.shared.domain.ArtifactQualityPolicy
import app.shared.domain.GoldStandardClasses
import app.shared.domain.GoldStandardEntry
import app.shared.domain.GoldStandardStatus
import kotlinx.datetime.Clock
import java.util.UUID

/**
 * Versioned registry of gold standards. Supersede by inserting a new
 * (goldStandardId, version) row and marking the old one SUPERSEDED.
 */
class GoldStandardRegistry(private val repo: ArtifactRepository) {

    /**
     * Only its policyId is used here, stamped on each seeded entry.
     */
    val defaultPolicy = ArtifactQualityPolicy(
        policyId = "colter-artifact-quality",
        version = 1,
    )

    /** Seed (idempotently) draft gold standards for every known class. */
    fun initialise(traceId: String = UUID.randomUUID().toString()): List<GoldStandardEntry> {
        // One timestamp is shared by every entry seeded in this call.
        val now = Clock.System.now()
        val seeded = mutableListOf<GoldStandardEntry>()
        GoldStandardClasses.NAMES.forEach { (id, name) ->
            if (repo.loadGoldStandard(id, 1) == null) {
                repo.insertGoldStandard(
                    GoldStandardEntry(
                        artifactClass = id,
                        goldStandardId = id,
                        displayName = name,
                        version = 1,
                        status = GoldStandardStatus.DRAFT,
                        policyId = defaultPolicy.policyId,
                        createdAt = now,
                        traceId = traceId,
                    )
                )
            }
            repo.loadGoldStandard(id, 1)?.let { seeded.add(it) }
        }
        return seeded
    }

    /** Approve a draft. Named approver required. */
    fun approve(goldStandardId: String, version: Int, approvedBy: String): GoldStandardEntry {
        require(approvedBy.isNotBlank()) { "gold standard approval requires an approver" }
        val current = repo.loadGoldStandard(goldStandardId, version)
            ?: throw UnknownGoldStandard(goldStandardId, version)
        // An APPROVED or SUPERSEDED row fails here with IllegalArgumentException and is not
        // re-approved.
        require(current.status == GoldStandardStatus.DRAFT) {
            "only DRAFT gold standards can be approved (is ${current.status})"
        }
        val approved = current.copy(
            status = GoldStandardStatus.APPROVED,
            approvedBy = approvedBy,
            approvedAt = Clock.System.now(),
        )
        repo.updateGoldStandard(approved)
        return approved
    }

    /** Supersede: insert the new version, mark the latest old row SUPERSEDED. */
    fun supersede(
        goldStandardId: String,
        newVersion: GoldStandardEntry,
    ): GoldStandardEntry {
        val versions = repo.loadGoldStandardVersions(goldStandardId)
        val latest = versions.maxByOrNull { it.version }
            ?: throw UnknownGoldStandard(goldStandardId, -1)
        // Equal or lower versions are refused: with latest 2, a new version 2 fails and 3 passes.
        require(newVersion.version > latest.version) {
            "new version ${newVersion.version} must exceed ${latest.version}"
        }
        repo.insertGoldStandard(newVersion)
        // The old row keeps its data but gains a pointer such as "gs@3", built from the id and the
        // new version.
        repo.updateGoldStandard(
            latest.copy(
                status = GoldStandardStatus.SUPERSEDED,
                supersededBy = "$goldStandardId@${newVersion.version}",
            )
        )
        return newVersion
    }

    fun current(goldStandardId: String): GoldStandardEntry? =
        repo.loadGoldStandardVersions(goldStandardId)
            .filter { it.status == GoldStandardStatus.APPROVED || it.status == GoldStandardStatus.DRAFT }
            .maxByOrNull { it.version }
}
