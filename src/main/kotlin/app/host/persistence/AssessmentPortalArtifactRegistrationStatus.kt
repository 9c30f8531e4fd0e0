/*
 * Gives the two registration states an artifact record can hold, PENDING or REGISTERED.
 */
package app.host.persistence

enum class AssessmentPortalArtifactRegistrationStatus {
    PENDING,
    REGISTERED
}
