/*
 * Builds test report data and the snapshot envelope wrapped around it. reportData returns one
 * fully populated AssessmentReportData. It mixes present and null optional fields, lists of
 * different lengths, all three confidence values and several priorities, so encoders and renderers
 * meet both filled and empty values. snapshotJson encodes that data with two digests computed in a
 * fixed order: first a hash stored inside the data, then a digest over the data including that
 * hash. The sha256 helpers return lowercase hex, which tests compare with the digests recorded for
 * stored bytes. Callers can replace either digest with a value that need not match the content.
 */
package app.host.artifact

import app.shared.contracts.report.AssessmentReportAction
import app.shared.contracts.report.AssessmentReportActionHorizon.NEXT
import app.shared.contracts.report.AssessmentReportActionHorizon.NOW
import app.shared.contracts.report.AssessmentReportAiControlStatus
import app.shared.contracts.report.AssessmentReportAiEstateItem
import app.shared.contracts.report.AssessmentReportAssessment
import app.shared.contracts.report.AssessmentReportBenchmarks
import app.shared.contracts.report.AssessmentReportCompletion
import app.shared.contracts.report.AssessmentReportConfidence.SELF_REPORTED
import app.shared.contracts.report.AssessmentReportConfidence.SUPPORTED
import app.shared.contracts.report.AssessmentReportConfidence.VERIFIED
import app.shared.contracts.report.AssessmentReportControl
import app.shared.contracts.report.AssessmentReportControlCeiling
import app.shared.contracts.report.AssessmentReportControlStatus
import app.shared.contracts.report.AssessmentReportData
import app.shared.contracts.report.AssessmentReportDataContract
import app.shared.contracts.report.AssessmentReportDetailedFinding
import app.shared.contracts.report.AssessmentReportDocument
import app.shared.contracts.report.AssessmentReportDocumentStatus
import app.shared.contracts.report.AssessmentReportDomainSignal
import app.shared.contracts.report.AssessmentReportEvidenceConfidence
import app.shared.contracts.report.AssessmentReportExecutiveSummary
import app.shared.contracts.report.AssessmentReportHumanReviewStatus
import app.shared.contracts.report.AssessmentReportLevel
import app.shared.contracts.report.AssessmentReportMaturity
import app.shared.contracts.report.AssessmentReportMaturityDomain
import app.shared.contracts.report.AssessmentReportMaturityLevel
import app.shared.contracts.report.AssessmentReportOpportunity
import app.shared.contracts.report.AssessmentReportOrganisation
import app.shared.contracts.report.AssessmentReportPriority.CRITICAL
import app.shared.contracts.report.AssessmentReportPriority.HIGH
import app.shared.contracts.report.AssessmentReportPriority.MEDIUM
import app.shared.contracts.report.AssessmentReportProvenance
import app.shared.contracts.report.AssessmentReportQuestionnaireResponse
import app.shared.contracts.report.AssessmentReportRisk
import app.shared.contracts.report.AssessmentReportStandard
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Builds assessment report snapshots (schemaVersion, reportId, reportData, reportDataDigest) as the Control Plane hands them out. */
object ReportSnapshotFixture {
    /**
     * This id is the reportId of the report document and, through snapshotJson, of the envelope.
     * The service test also passes it as the report id when loading artifacts.
     */
    const val REPORT_ID = "report-demo"

    /**
     * Only termsUrl can vary; each call builds new objects with the same values. The data is
     * internally consistent. Each domain's third number is its score times its weight (72.0 × 0.4
     * = 28.8, 41.5 × 0.35 = 14.525, 48.7 × 0.25 = 12.175). The weights sum to 1.0 and the three
     * products sum to 55.5, the maturity's second value. The four evidence-confidence shares add
     * up to 100.0. The finding ids that risks cite, and the question ids that findings cite, all
     * appear in the lists below. Question answers cover a JSON string, a JSON array and JsonNull.
     */
    fun reportData(termsUrl: String = "https://vantley.example/terms"): AssessmentReportData = AssessmentReportData(
        report = AssessmentReportDocument(
            REPORT_ID, "AI Maturity & Governance Assessment", AssessmentReportDocumentStatus.AUTO_GENERATED, "2026-10-01T09:00:00Z",
            "1 October 2026", null, "https://vantley.example", termsUrl, "https://vantley.example/privacy",
        ),
        organisation = AssessmentReportOrganisation("Northwind Freight Ltd"),
        executiveSummary = AssessmentReportExecutiveSummary(
            "Adoption is ahead of the controls that govern it.", "AI use is broad and mostly sanctioned; ownership and evidence lag.",
            "Fund control work before scale", null, 3, 2,
        ),
        maturity = AssessmentReportMaturity(
            56, 55.5, AssessmentReportMaturityLevel(3, "Defined", "Practices are documented but unevenly applied."),
            listOf(
                AssessmentReportMaturityDomain("Strategy", 72.0, 0.4, 28.8, AssessmentReportDomainSignal.STRENGTH, "Board-backed AI strategy."),
                AssessmentReportMaturityDomain("Governance", 41.5, 0.35, 14.525, AssessmentReportDomainSignal.ATTENTION, null),
                AssessmentReportMaturityDomain("Technology", 48.7, 0.25, 12.175, AssessmentReportDomainSignal.ATTENTION, "Platforms are patchy."),
            ),
            AssessmentReportControlCeiling(60.0, "No AI incident process is operating."),
        ),
        evidenceConfidence = AssessmentReportEvidenceConfidence(25.0, 35.5, 30.0, 9.5, "Most answers rest on documents seen."),
        aiEstate = listOf(
            AssessmentReportAiEstateItem("Copilot for Office", "Licensed product", AssessmentReportAiControlStatus.APPROVED, "IT", "Drafting", "Internal", VERIFIED),
            AssessmentReportAiEstateItem("Route optimiser", "In-house model", AssessmentReportAiControlStatus.PARTIAL, "Operations", null, null, SUPPORTED),
            AssessmentReportAiEstateItem("Public chatbots", "Shadow use", AssessmentReportAiControlStatus.UNMANAGED, null, null, null, SELF_REPORTED),
        ),
        governanceControls = listOf(
            AssessmentReportControl("AI policy", AssessmentReportControlStatus.ESTABLISHED, false, "Policy v2 approved.", "Sets acceptable use", VERIFIED),
            AssessmentReportControl("AI incident response", AssessmentReportControlStatus.MISSING, true, null, null, SELF_REPORTED),
        ),
        technologyControls = listOf(
            AssessmentReportControl("Data loss prevention", AssessmentReportControlStatus.PARTIAL, false, "DLP on email only.", null, SUPPORTED),
            AssessmentReportControl("Model inventory", AssessmentReportControlStatus.UNKNOWN, false, null, "Unknown exposure", SELF_REPORTED),
        ),
        risks = listOf(
            AssessmentReportRisk("R-01", "Customer data in public chatbots", CRITICAL, "Staff paste shipment data into tools.", 4, 5, SUPPORTED, listOf("F-01")),
            AssessmentReportRisk("R-02", "Unowned model drift", MEDIUM, "No one watches the optimiser.", null, null, SELF_REPORTED, emptyList()),
        ),
        opportunities = listOf(
            AssessmentReportOpportunity("O-01", "Automated customs filing", "Customs", "Cuts filing time.", 80.0, 55.0, null),
            AssessmentReportOpportunity("O-02", "Claims triage", null, null, null, null, HIGH),
        ),
        actions = listOf(
            AssessmentReportAction(1, "Block public chatbots for customer data", "Stops the most likely leak.", "Gateway in place.", CRITICAL, NOW, "Security", "In progress", AssessmentReportLevel.HIGH, AssessmentReportLevel.LOW, 30),
            AssessmentReportAction(2, "Name an owner for each model", "Drift goes unseen.", null, HIGH, NEXT, "Operations", null, null, null, null),
            AssessmentReportAction(3, "Stand up AI incident response", "No process exists.", null, null, null, "Risk", null, null, AssessmentReportLevel.MEDIUM, null),
        ),
        standards = listOf(
            AssessmentReportStandard("ISO/IEC 42001", "2023", "Management-system themes.", 48.0),
            AssessmentReportStandard("NIST AI RMF", "1.0", null, null),
        ),
        benchmarks = AssessmentReportBenchmarks(false, null),
        detailedFindings = listOf(
            AssessmentReportDetailedFinding(
                "F-01", "Shadow AI handles customer data", CRITICAL, SUPPORTED, "Customer data reaches public tools.", "Breach and contract exposure.",
                "No technical block.", "Approved tools only.", "Deploy an AI gateway.", "Security", listOf("Q-07", "Q-12"), listOf("E-3"),
            ),
            AssessmentReportDetailedFinding(
                "F-02", "Optimiser has no owner", MEDIUM, SELF_REPORTED, "No owner is named.", "Drift goes unnoticed.",
                "Vendor maintains it.", "Named owner reviews quarterly.", null, null, listOf("Q-21"), emptyList(),
            ),
        ),
        questionnaireResponses = listOf(
            AssessmentReportQuestionnaireResponse("Q-07", "Governance", "Is there an AI policy?", JsonPrimitive("Yes"), null, "Approved in May.", "Dana Reyes", "CISO", "Established", 4.0, VERIFIED, listOf("E-1")),
            AssessmentReportQuestionnaireResponse("Q-12", "Technology", "Which AI tools are used?", buildJsonArray { add(JsonPrimitive("Copilot")); add(JsonPrimitive("ChatGPT")) }, null, null, "Sam Okafor", null, "Partial", 2.5, SUPPORTED, emptyList()),
            AssessmentReportQuestionnaireResponse("Q-21", "Operations", "Who owns the optimiser?", JsonNull, null, null, null, null, "Missing", 0.0, SELF_REPORTED, emptyList()),
        ),
        assessment = AssessmentReportAssessment(AssessmentReportCompletion(42, 45), 12, 5),
        provenance = AssessmentReportProvenance("questionnaire-v5", null, "template-v8", AssessmentReportHumanReviewStatus.NOT_REVIEWED, "ab12cd34", null),
    )

    /** The canonical snapshot JSON; reportDataHash or reportDataDigest, when given, replace the computed ones. */
    fun snapshotJson(
        data: AssessmentReportData = reportData(),
        schemaVersion: Int = 6,
        reportDataHash: String? = null,
        reportDataDigest: String? = null,
    ): String {
        // The hash is taken over the data with provenance.reportDataHash cleared, so the hash
        // never covers itself. Any hash the input data already carries is ignored.
        val unhashed = data.copy(provenance = data.provenance.copy(reportDataHash = null))
        // An explicit reportDataHash wins. Otherwise the hash is the SHA-256 of the contract's
        // encoding of the cleared data.
        val hash = reportDataHash ?: sha256(AssessmentReportDataContract.encode(unhashed))
        // The data is encoded again with the hash in place, then parsed back into a JsonElement,
        // so that reportData is embedded as a nested object rather than as a quoted string.
        val element = Json.parseToJsonElement(AssessmentReportDataContract.encode(data.copy(provenance = data.provenance.copy(reportDataHash = hash))))
        // The envelope is written with the same contract encoder used for the digest, so a reader
        // can re-encode the reportData element and compare digests.
        return AssessmentReportDataContract.encodeElement(
            buildJsonObject {
                // The schema version defaults to 6 unless a caller passes another.
                put("schemaVersion", schemaVersion)
                put("reportId", data.report.reportId)
                put("reportData", element)
                // The digest covers the reportData element after the hash was placed in it, so it
                // must be computed after the hash. An explicit reportDataDigest replaces it
                // without any check.
                put("reportDataDigest", reportDataDigest ?: sha256(AssessmentReportDataContract.encodeElement(element)))
            },
        )
    }

    /**
     * The text is hashed as UTF-8 bytes, so the result does not depend on the platform's default
     * charset.
     */
    fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))

    /**
     * A new MessageDigest is taken for each call. For a negative byte, "%02x" still prints two hex
     * digits, because the formatter adds 256, so -1 becomes "ff". The result is always 64
     * lowercase characters.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
