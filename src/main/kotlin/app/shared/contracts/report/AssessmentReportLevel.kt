/*
 * Low, medium or high levels, used for action impact and effort.
 */
package app.shared.contracts.report

enum class AssessmentReportLevel {
    LOW,
    MEDIUM,
    HIGH,
}
