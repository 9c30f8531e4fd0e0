/*
 * Domain signal values; each is written in report JSON as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportDomainSignal {
    STRENGTH,
    ATTENTION,
}
