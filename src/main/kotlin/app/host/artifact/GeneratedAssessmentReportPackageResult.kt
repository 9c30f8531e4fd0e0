/*
 * Sealed outcomes of building a report package, so callers can match every case exhaustively.
 */
package app.host.artifact

sealed interface GeneratedAssessmentReportPackageResult {
  data class Ready(
    val value: GeneratedAssessmentReportPackage
  ) : GeneratedAssessmentReportPackageResult

  /**
   * The finished artifact may be null alongside the failure message.
   */
  data class PartialFailure(
    val completedArtifact: GeneratedAssessmentReportArtifact?,
    val message: String
  ) : GeneratedAssessmentReportPackageResult

  data class Conflict(val message: String) : GeneratedAssessmentReportPackageResult
}
