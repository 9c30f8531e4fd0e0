/*
 * Action horizons; each is written in report JSON as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportActionHorizon {
    NOW,
    NEXT,
    THEN,
}
