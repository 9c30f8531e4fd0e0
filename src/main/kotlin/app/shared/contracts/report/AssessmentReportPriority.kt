/*
 * Priority grades used for action level, finding priority, opportunity priority and risk severity.
 */
package app.shared.contracts.report

enum class AssessmentReportPriority {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL,
}
