/*
 * Checks an artifact's content model against its specification and returns a list of defects
 * instead of throwing. Claims are checked first, then required citations, then sections, so
 * defects come out in that order. The stale-evidence and contradicted-claim sets come from the
 * caller; they default to empty, which turns those two checks off.
 */
package app.host.artifact

import app.shared.domain.ArtifactSpecification
import app.shared.domain.ArtifactContentModel
import app.shared.domain.ContentDefect
import app.shared.domain.ContentDefectKind
import java.util.UUID

class ContentEvidenceValidator {

    fun validate(
        spec: ArtifactSpecification,
        content: ArtifactContentModel,
        /** Evidence ids known to be stale at validation time. */
        knownStaleEvidenceRefs: Set<String> = emptySet(),
        /** Claim ids already under contradiction. */
        knownContradictedClaimIds: Set<String> = emptySet(),
    ): List<ContentDefect> {
        val defects = mutableListOf<ContentDefect>()
        val claims = content.claims

        // Every material claim must have at least one evidence reference.
        claims.filter { it.material }.forEach { claim ->
            if (claim.evidenceRefs.isEmpty()) {
                // A claim with no references gets only this defect, because the stale-evidence
                // check is in the else branch.
                defects += ContentDefect(
                    id = newId(),
                    kind = ContentDefectKind.UNSUPPORTED_MATERIAL_CLAIM,
                    blockRef = claim.claimId,
                    message = "material claim has no evidence reference",
                )
            } else if (claim.evidenceRefs.any { it in knownStaleEvidenceRefs }) {
                defects += ContentDefect(
                    id = newId(),
                    kind = ContentDefectKind.STALE_EVIDENCE,
                    blockRef = claim.claimId,
                    message = "claim cites stale evidence",
                )
            }
            // This check runs only for material claims and is independent of the evidence checks,
            // so one claim can carry both a stale-evidence and a contradiction defect.
            if (claim.claimId in knownContradictedClaimIds) {
                defects += ContentDefect(
                    id = newId(),
                    kind = ContentDefectKind.CONTRADICTION,
                    blockRef = claim.claimId,
                    message = "claim is under known contradiction",
                )
            }
        }

        // Rule: required citations must be present on some claim.
        spec.requiredCitations.forEach { required ->
            val present = claims.any { required in it.evidenceRefs }
            // A claim of any kind counts here, material or not. Each required id that no claim
            // cites yields its own defect, with no block reference.
            if (!present) {
                defects += ContentDefect(
                    id = newId(),
                    kind = ContentDefectKind.MISSING_REQUIRED_CITATION,
                    blockRef = null,
                    message = "required citation $required is absent",
                )
            }
        }

        // Missing content: no sections, or an empty body section.
        if (content.sections.isEmpty()) {
            // When there are no sections, this is the only content defect, since the blank-body
            // scan below has nothing to go through.
            defects += ContentDefect(
                id = newId(),
                kind = ContentDefectKind.MISSING_CONTENT,
                blockRef = null,
                message = "artifact has no sections",
            )
        }
        content.sections.filter { it.body.isBlank() }.forEach { empty ->
            defects += ContentDefect(
                id = newId(),
                kind = ContentDefectKind.MISSING_CONTENT,
                blockRef = null,
                message = "section '${empty.heading}' has an empty body",
            )
        }

        return defects
    }

    /**
     * Ids are random, so two runs over the same input give defects with different ids.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
