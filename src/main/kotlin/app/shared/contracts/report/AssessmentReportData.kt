/*
 * Root of the report data, decoded and canonically encoded by AssessmentReportDataContract; the
 * other report types here are all reached from it. Lists keep their given order while object keys
 * are sorted, so equal data always encodes to identical text. benchmarks is the only nullable
 * top-level section and is left out when null.
 */
package app.shared.contracts.report

import kotlinx.serialization.Serializable

@Serializable
data class AssessmentReportData(
    val report: AssessmentReportDocument,
    val organisation: AssessmentReportOrganisation,
    val executiveSummary: AssessmentReportExecutiveSummary,
    val maturity: AssessmentReportMaturity,
    val evidenceConfidence: AssessmentReportEvidenceConfidence,
    val aiEstate: List<AssessmentReportAiEstateItem>,
    val governanceControls: List<AssessmentReportControl>,
    val technologyControls: List<AssessmentReportControl>,
    val risks: List<AssessmentReportRisk>,
    val opportunities: List<AssessmentReportOpportunity>,
    val actions: List<AssessmentReportAction>,
    val standards: List<AssessmentReportStandard>,
    val benchmarks: AssessmentReportBenchmarks?,
    val detailedFindings: List<AssessmentReportDetailedFinding>,
    val questionnaireResponses: List<AssessmentReportQuestionnaireResponse>,
    val assessment: AssessmentReportAssessment,
    val provenance: AssessmentReportProvenance,
)
