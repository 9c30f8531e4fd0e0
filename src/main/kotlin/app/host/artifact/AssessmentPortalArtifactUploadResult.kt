/*
 * Models each outcome of an artifact upload as one sealed type, so an exhaustive when must cover
 * registration, coded rejection, conflict, remote failure and storage failure.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactDto

sealed interface AssessmentPortalArtifactUploadResult {
    data class Registered(
        val artifact: AssessmentPortalArtifactDto
    ) : AssessmentPortalArtifactUploadResult

    data class Rejected(
        val code: String,
        val message: String
    ) : AssessmentPortalArtifactUploadResult

    data class Conflict(
        val message: String
    ) : AssessmentPortalArtifactUploadResult

    /**
     * Keeps the remote status and raw body together; contentType may be null.
     */
    data class RemoteFailure(
        val status: Int,
        val body: String,
        val contentType: String?
    ) : AssessmentPortalArtifactUploadResult

    data class StorageFailure(
        val message: String
    ) : AssessmentPortalArtifactUploadResult
}
