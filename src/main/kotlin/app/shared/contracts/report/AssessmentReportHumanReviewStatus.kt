/*
 * Human review states used in report provenance; each is written as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportHumanReviewStatus {
    NOT_REVIEWED,
    IN_REVIEW,
    REVIEWED,
    APPROVED,
}
