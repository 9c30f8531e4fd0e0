/*
 * One questionnaire answer in report data. answer can be any JSON value, and
 * AssessmentReportDataContract canonicalises it too, sorting the keys of nested objects. It also
 * carries optional display text, comment and respondent details, a classification, score impact,
 * confidence and evidence ids.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AssessmentReportQuestionnaireResponse(
    val questionId: String,
    val section: String,
    val question: String,
    val answer: JsonElement,
    val answerDisplay: String?,
    val comment: String?,
    val respondentDisplayName: String?,
    val respondentRole: String?,
    val classification: String,
    val scoreImpact: Double,
    val confidence: AssessmentReportConfidence,
    val evidenceIds: List<String>,
)
