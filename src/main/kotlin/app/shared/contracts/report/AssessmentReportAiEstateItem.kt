/*
 * One AI estate entry with category, control status and evidence confidence, plus optional owner,
 * use case and data classification.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportAiEstateItem(
    val name: String,
    val category: String,
    val controlStatus: AssessmentReportAiControlStatus,
    val owner: String?,
    val useCase: String?,
    val dataClassification: String?,
    val evidenceConfidence: AssessmentReportConfidence,
)
