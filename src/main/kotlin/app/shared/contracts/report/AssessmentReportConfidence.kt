/*
 * Evidence confidence grades; each is written in report JSON as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportConfidence {
    VERIFIED,
    SUPPORTED,
    SELF_REPORTED,
    UNKNOWN,
}
