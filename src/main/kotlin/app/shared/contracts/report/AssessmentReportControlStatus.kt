/*
 * Control states; each is written in report JSON as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportControlStatus {
    ESTABLISHED,
    PARTIAL,
    MISSING,
    UNKNOWN,
    NOT_APPLICABLE,
}
