/*
 * Represents the four possible outcomes of storing a generated report artifact; a `when` over this
 * sealed type must handle each case.
 */
package app.host.artifact

sealed interface GeneratedAssessmentReportArtifactResult {
    data class Stored(val artifact: GeneratedAssessmentReportArtifact) : GeneratedAssessmentReportArtifactResult
    data class Conflict(val message: String) : GeneratedAssessmentReportArtifactResult
    data class AuthorityFailure(val message: String) : GeneratedAssessmentReportArtifactResult
    data class StorageFailure(val message: String) : GeneratedAssessmentReportArtifactResult
}
