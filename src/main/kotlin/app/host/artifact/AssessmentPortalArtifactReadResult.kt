/*
 * Sealed outcome of reading an artifact, with remote failures kept apart from storage failures.
 */
package app.host.artifact

sealed interface AssessmentPortalArtifactReadResult<out T> {
    data class Found<T>(val value: T) : AssessmentPortalArtifactReadResult<T>

    data object NotFound : AssessmentPortalArtifactReadResult<Nothing>

    data class RemoteFailure(
        val status: Int,
        val body: String,
        val contentType: String?
    ) : AssessmentPortalArtifactReadResult<Nothing>

    /**
     * Carries only a message, with no status, body or content type.
     */
    data class StorageFailure(val message: String) : AssessmentPortalArtifactReadResult<Nothing>
}
