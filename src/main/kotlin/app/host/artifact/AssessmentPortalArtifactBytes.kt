/*
 * Pairs an artifact's metadata DTO with its raw content bytes.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactDto

data class AssessmentPortalArtifactBytes(
    val artifact: AssessmentPortalArtifactDto,
    val bytes: ByteArray,
)
