/*
 * Report header: id, title, status, generation time as text, optional date and confidentiality
 * labels, and public site, terms and privacy URLs.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportDocument(
    val reportId: String,
    val title: String,
    val status: AssessmentReportDocumentStatus,
    val generatedAt: String,
    val assessmentDateLabel: String?,
    val confidentialityLabel: String?,
    val publicSiteUrl: String,
    val termsUrl: String,
    val privacyUrl: String,
)
