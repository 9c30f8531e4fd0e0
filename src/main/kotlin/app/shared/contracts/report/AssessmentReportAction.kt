/*
 * One report action with an integer priority and an owner function, plus optional level, horizon,
 * status, impact, effort and target days. Under AssessmentReportDataContract, null fields are left
 * out on encode and read as null when absent.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportAction(
    val priority: Int,
    val title: String,
    val why: String,
    val whatGoodLooksLike: String?,
    val priorityLevel: AssessmentReportPriority?,
    val horizon: AssessmentReportActionHorizon?,
    val ownerFunction: String,
    val status: String?,
    val impact: AssessmentReportLevel?,
    val effort: AssessmentReportLevel?,
    val targetDays: Int?,
)
