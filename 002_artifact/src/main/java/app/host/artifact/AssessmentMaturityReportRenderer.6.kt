package app.host.artifact

import app.shared.contracts.report.AssessmentReportActionHorizon
import app.shared.contracts.report.AssessmentReportAiControlStatus
import app.shared.contracts.report.AssessmentReportControlStatus
import app.shared.contracts.report.AssessmentReportData
import app.shared.contracts.report.AssessmentReportDocumentStatus
import app.shared.contracts.report.AssessmentReportDomainSignal
import app.shared.contracts.report.AssessmentReportHumanReviewStatus
import app.shared.contracts.report.AssessmentReportMaturityDomain
import app.shared.contracts.report.AssessmentReportPriority
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdmodel.PDDocument
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

class AssessmentMaturityReportRenderer {
    private fun StringBuilder.signalCard(
        heading: String,
        domain: AssessmentReportMaturityDomain?,
    ) {
        append("<td><div class=\"card\"><span class=\"status-line ")
            .append(if (domain?.signal == AssessmentReportDomainSignal.STRENGTH) "positive" else "attention")
            .append("\">")
            .append(escape(heading))
            .append("</span><h3>")
            .append(escape(domain?.name ?: "Not recorded"))
            .append("</h3><p class=\"muted\">")
            .append(escape(domain?.summary ?: "No domain summary is recorded."))
            .append("</p></div></td>")
    }

    private fun StringBuilder.confidenceBar(data: AssessmentReportData) {
        val confidence = data.evidenceConfidence
        append("<table class=\"confidence-bar\" aria-label=\"Evidence confidence distribution\"><tr>")
        confidenceSegment("verified", confidence.verified)
        confidenceSegment("supported", confidence.supported)
        confidenceSegment("reported", confidence.selfReported)
        confidenceSegment("unknown", confidence.unknown)
        append("</tr></table><table class=\"confidence-legend\"><tr>")
        confidenceLegend("Verified", confidence.verified)
        confidenceLegend("Supported", confidence.supported)
        confidenceLegend("Self-reported", confidence.selfReported)
        confidenceLegend("Unknown", confidence.unknown)
        append("</tr></table>")
    }

    private fun StringBuilder.confidenceSegment(
        className: String,
        percentage: Double,
    ) {
        append("<td class=\"").append(className).append("\" style=\"width:").append(format(percentage)).append("%\"></td>")
    }

    private fun StringBuilder.confidenceLegend(
        label: String,
        percentage: Double,
    ) {
        append("<td><b>").append(format(percentage)).append("%</b><span>").append(escape(label)).append("</span></td>")
    }

    private fun StringBuilder.scoreBar(score: Double) {
        append("<div class=\"bar\"><span style=\"width:")
            .append(format(score.coerceIn(0.0, 100.0)))
            .append("%\"></span></div>")
    }

    private fun StringBuilder.status(
        value: String,
        className: String,
    ) {
        append("<span class=\"status ").append(className).append("\">").append(escape(label(value))).append("</span>")
    }

    private fun StringBuilder.matrix(
        ariaLabel: String,
        points: List<MatrixPoint>,
    ) {
        append("<svg class=\"matrix-svg\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 310 330\" role=\"img\" aria-label=\"")
            .append(escape(ariaLabel))
            .append("\">")
        append("<rect x=\"38\" y=\"20\" width=\"250\" height=\"250\" fill=\"none\" stroke=\"#aaa79f\"/>")
        for (index in 1..4) {
            val offset = 38 + index * 50
            append("<line x1=\"").append(offset).append("\" y1=\"20\" x2=\"").append(offset).append("\" y2=\"270\" stroke=\"#d6d3cc\"/>")
            val y = 20 + index * 50
            append("<line x1=\"38\" y1=\"").append(y).append("\" x2=\"288\" y2=\"").append(y).append("\" stroke=\"#d6d3cc\"/>")
        }
        for (coordinate in 1..5) {
            val x = matrixX(coordinate)
            val y = matrixY(coordinate)
            append("<text x=\"").append(x).append("\" y=\"290\" text-anchor=\"middle\" font-size=\"8\">").append(coordinate).append("</text>")
            append("<text x=\"22\" y=\"").append(y + 3).append("\" text-anchor=\"middle\" font-size=\"8\">").append(coordinate).append("</text>")
        }
        points.forEach { point ->
            val x = matrixX(point.x)
            val y = matrixY(point.y)
            append("<g data-point=\"").append(escape(point.label)).append("\" data-x=\"").append(point.x)
                .append("\" data-y=\"").append(point.y).append("\">")
            append("<rect x=\"").append(x - 12).append("\" y=\"").append(y - 12)
                .append("\" width=\"24\" height=\"24\" fill=\"#111\"/>")
            append("<text x=\"").append(x).append("\" y=\"").append(y + 3)
                .append("\" fill=\"#fff\" text-anchor=\"middle\" font-size=\"7\" font-weight=\"bold\">")
                .append(escape(point.label.take(8))).append("</text></g>")
        }
        append("<text x=\"163\" y=\"316\" text-anchor=\"middle\" font-size=\"8\">HORIZONTAL SCALE</text>")
        append("<text x=\"9\" y=\"150\" transform=\"rotate(-90 9 150)\" text-anchor=\"middle\" font-size=\"8\">VERTICAL SCALE</text>")
        append("</svg>")
        append("<table class=\"matrix matrix-fallback\" aria-label=\"").append(escape(ariaLabel)).append("\"><tbody>")
        for (y in 5 downTo 1) {
            append("<tr><th>").append(y).append("</th>")
            for (x in 1..5) {
                append("<td>")
                points.filter { it.x == x && it.y == y }.forEach { point ->
                    append("<span>").append(escape(point.label)).append("</span>")
                }
                append("</td>")
            }
            append("</tr>")
        }
        append("<tr><th></th>")
        for (column in 1..5) append("<th>").append(column).append("</th>")
        append("</tr></tbody></table>")
    }

    private fun matrixX(value: Int): Int = 38 + ((value.coerceIn(1, 5) * 2) - 1) * 25

    private fun matrixY(value: Int): Int = 270 - ((value.coerceIn(1, 5) * 2) - 1) * 25

    private fun StringBuilder.unavailable(
        heading: String,
        narrative: String,
    ) {
        append("<div class=\"unavailable\"><span class=\"eyebrow\">Unavailable in canonical source</span><h3>")
            .append(escape(heading)).append("</h3><p>").append(escape(narrative)).append("</p></div>")
    }

    private fun StringBuilder.findingBlock(
        title: String,
        value: String,
    ) {
        append("<div class=\"finding-block\"><span class=\"eyebrow\">").append(escape(title))
            .append("</span><p>").append(escape(value)).append("</p></div>")
    }

    private fun StringBuilder.method(
        title: String,
        value: String,
    ) {
        append("<div class=\"method\"><b>").append(escape(title)).append("</b><p>")
            .append(escape(value)).append("</p></div>")
    }

    private fun StringBuilder.provenance(
        label: String,
        value: String,
    ) {
        append("<td><span>").append(escape(label)).append("</span><b>")
            .append(escape(value)).append("</b></td>")
    }

    private fun StringBuilder.termsBlock(
        title: String,
        value: String,
    ) {
        append("<div class=\"terms-block\"><h3>").append(escape(title)).append("</h3><p>")
            .append(escape(value)).append("</p></div>")
    }

    // Fixed dates and a document ID derived from the HTML digest keep the PDF output reproducible.
    private fun normalizePdfMetadata(
        pdf: ByteArray,
        htmlDigest: String,
    ): ByteArray =
        PDDocument.load(pdf).use { document ->
            val fixed = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = 0L }
            document.documentInformation.apply {
                title = "AI Maturity & Governance Assessment"
                author = "Kestrelmark"
                subject = "Assessment report"
                keywords = "AI maturity, governance"
                creator = "Kestrelmark Assessment Report Renderer"
                producer = "OpenHTMLToPDF 1.0.10 / PDFBox 2.0.24"
                creationDate = fixed
                modificationDate = fixed
            }
            document.documentCatalog.metadata = null
            val deterministicId = hexToBytes(htmlDigest)
            document.document.trailer.setItem(
                COSName.ID,
                COSArray().apply {
                    add(COSString(deterministicId))
                    add(COSString(deterministicId))
                },
            )
            ByteArrayOutputStream().use { output ->
                document.save(output)
                output.toByteArray()
            }
        }

    private fun validateLinks(html: String) {
        HREF.findAll(html).forEach { match ->
            val target = match.groupValues[1]
            require(target in APPROVED_LINKS || target.startsWith("#")) {
                "canonical report HTML contains an unapproved link target"
            }
        }
    }

    internal fun canonicalJson(element: JsonElement): String =
        when (element) {
            is JsonObject ->
                element.entries
                    .sortedBy { it.key }
                    .joinToString(prefix = "{", postfix = "}", separator = ",") { entry ->
                        "${JsonPrimitive(entry.key)}:${canonicalJson(entry.value)}"
                    }
            is JsonArray ->
                element.joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(it) }
            else -> element.toString()
        }

    private fun reviewLabel(data: AssessmentReportData): String =
        when (data.provenance.humanReviewStatus) {
            AssessmentReportHumanReviewStatus.NOT_REVIEWED -> "NOT HUMAN REVIEWED"
            AssessmentReportHumanReviewStatus.IN_REVIEW -> "IN HUMAN REVIEW"
            AssessmentReportHumanReviewStatus.REVIEWED -> "HUMAN REVIEWED"
            AssessmentReportHumanReviewStatus.APPROVED -> "APPROVED"
        }

    private fun documentStatus(status: AssessmentReportDocumentStatus): String =
        when (status) {
            AssessmentReportDocumentStatus.DRAFT -> "Draft"
            AssessmentReportDocumentStatus.AUTO_GENERATED -> "Auto-generated · not human reviewed"
            AssessmentReportDocumentStatus.HUMAN_REVIEWED -> "Human reviewed"
            AssessmentReportDocumentStatus.FINAL -> "Final · approved"
        }

    private fun roadmapHeading(horizon: AssessmentReportActionHorizon): String =
        when (horizon) {
            AssessmentReportActionHorizon.NOW -> "Establish visibility"
            AssessmentReportActionHorizon.NEXT -> "Standardise controls"
            AssessmentReportActionHorizon.THEN -> "Prove the operating model"
        }

    private fun AssessmentReportAiControlStatus.cssStatus(): String =
        when (this) {
            AssessmentReportAiControlStatus.APPROVED -> "positive"
            AssessmentReportAiControlStatus.PARTIAL -> "attention"
            AssessmentReportAiControlStatus.UNMANAGED,
            AssessmentReportAiControlStatus.RESTRICTED,
            -> "critical"
            AssessmentReportAiControlStatus.UNKNOWN -> "neutral"
        }

    private fun AssessmentReportControlStatus.cssStatus(): String =
        when (this) {
            AssessmentReportControlStatus.ESTABLISHED -> "positive"
            AssessmentReportControlStatus.PARTIAL -> "attention"
            AssessmentReportControlStatus.MISSING -> "critical"
            AssessmentReportControlStatus.UNKNOWN, AssessmentReportControlStatus.NOT_APPLICABLE -> "neutral"
        }

    private fun AssessmentReportPriority.cssPriority(): String =
        when (this) {
            AssessmentReportPriority.LOW -> "positive"
            AssessmentReportPriority.MEDIUM -> "attention"
            AssessmentReportPriority.HIGH, AssessmentReportPriority.CRITICAL -> "critical"
        }

    // Maps a 0..100 score onto one of five matrix cells.
    private fun coordinate(value: Double): Int = (((value.coerceIn(0.0, 100.0) - 0.000001) / 20.0).toInt() + 1).coerceIn(1, 5)

    private fun answerDisplay(answer: JsonElement): String =
        when (answer) {
            JsonNull -> "Not recorded"
            is JsonPrimitive -> answer.content
            is JsonArray -> answer.joinToString(", ") { item ->
                if (item is JsonPrimitive) item.content else canonicalJson(item)
            }
            is JsonObject -> canonicalJson(answer)
        }

    private fun link(
        url: String?,
        label: String,
    ): String {
        require(url in APPROVED_LINKS) { "assessment report link is not approved" }
        return "<a href=\"${escape(url ?: "")}\">${escape(label)}</a>"
    }

    companion object {
        private val APPROVED_LINKS =
            setOf(
                "index.html",
                "assessments/current/index.html",
                "assessments/current/assessment-report.html",
                "assessments/current/assessment-report.pdf",
                "assessments/current/report-data.json",
                "assessments/current/canonical-answers.json",
            )

        private val HREF = Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
    }
}
