/*
 * Maps each report stage to the artifact kinds for its HTML and PDF outputs, so one stage value
 * selects both kinds.
 */
package app.host.artifact

import app.host.persistence.AssessmentPortalArtifactKind

enum class GeneratedAssessmentReportPackageStage(
  val htmlKind: AssessmentPortalArtifactKind,
  val pdfKind: AssessmentPortalArtifactKind
) {
  PREVIEW(
    htmlKind = AssessmentPortalArtifactKind.GENERATED_REPORT_HTML,
    pdfKind = AssessmentPortalArtifactKind.GENERATED_REPORT_PDF
  ),
  /**
   * FINAL names its own pair of kinds, separate from PREVIEW's.
   */
  FINAL(
    htmlKind = AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_HTML,
    pdfKind = AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_PDF
  )
}
