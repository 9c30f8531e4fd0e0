/*
 * Sorts artifacts into source files, deliverables, and generated report or final report output in
 * HTML or PDF.
 */
package app.host.persistence

enum class AssessmentPortalArtifactKind {
    SOURCE,
    SOREN_SERVICE_DELIVERABLE,
    GENERATED_REPORT_HTML,
    GENERATED_REPORT_PDF,
    GENERATED_FINAL_REPORT_HTML,
    GENERATED_FINAL_REPORT_PDF
}
