/*
 * Sealed result of a gateway call: a value, an absence, or a rejection.
 */
package app.host.artifact

sealed interface AssessmentPortalArtifactGatewayResult<out T> {
    data class Success<T>(val value: T) : AssessmentPortalArtifactGatewayResult<T>

    data object NotFound : AssessmentPortalArtifactGatewayResult<Nothing>

    /**
     * Keeps the remote status and body, and a content type that may be null.
     */
    data class Rejected(
        val status: Int,
        val body: String,
        val contentType: String?
    ) : AssessmentPortalArtifactGatewayResult<Nothing>
}
