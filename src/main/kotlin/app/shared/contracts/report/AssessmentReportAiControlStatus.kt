/*
 * Control states for an AI estate item; each is written as its constant name.
 */
package app.shared.contracts.report

enum class AssessmentReportAiControlStatus {
    APPROVED,
    PARTIAL,
    UNMANAGED,
    RESTRICTED,
    UNKNOWN,
}
