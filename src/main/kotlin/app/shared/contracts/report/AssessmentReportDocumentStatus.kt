/*
 * Report document states; each is written in report JSON as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportDocumentStatus {
    DRAFT,
    AUTO_GENERATED,
    HUMAN_REVIEWED,
    FINAL,
}
