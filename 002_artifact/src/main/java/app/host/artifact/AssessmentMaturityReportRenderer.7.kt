package app.host.artifact

import app.shared.contracts.report.AssessmentReportAiControlStatus
import app.shared.contracts.report.AssessmentReportControlStatus
import app.shared.contracts.report.AssessmentReportData
import java.util.Locale

class AssessmentMaturityReportRenderer {

    private fun label(value: String): String =
        value.lowercase(Locale.ROOT).split('_').joinToString(" ") { token -> token.replaceFirstChar { it.uppercase(Locale.ROOT) } }

    private fun partLabel(label: String, index: Int): String = if (index == 0) label else "$label · continued ${index + 1}"

    private fun format(value: Double): String = if (value == value.toInt().toDouble()) value.toInt().toString() else "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')

    private fun noun(count: Int, singular: String): String = if (count == 1) singular else "${singular}s"

    private fun escapeId(value: String): String = value.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_-]+"), "-").trim('-').ifBlank { "finding" }

    private fun escape(value: String): String = buildString {
        for (character in value) append(
            when (character) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                '"' -> "&quot;"
                '\'' -> "&#39;"
                else -> character
            },
        )
    }

    private fun sha256(bytes: ByteArray): String = digest(bytes)

    private fun hexToBytes(value: String): ByteArray = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // An empty list still yields a single, empty chunk.
    private fun <T> List<T>.chunkedOrEmpty(size: Int): List<List<T>> = if (isEmpty()) listOf(emptyList()) else chunked(size)

    private fun StringBuilder.summaryPage(data: AssessmentReportData) {
        append("<table class=\"score-layout\"><tr><td class=\"score-big\"><b>")
        append(data.maturity.displayScore)
        append("</b><span>Weighted maturity score / 100</span></td><td class=\"score-class\">")
        append("<span>Maturity level ").append(data.maturity.level.number).append("</span><h3>")
        append(escape(data.maturity.level.name)).append("</h3><p>")
        append(escape(data.maturity.level.description)).append("</p></td></tr></table>")
        append("<table class=\"metric-grid\"><tr>")
        metric("Overall maturity", "${data.maturity.displayScore}")
        metric("Priority actions", "${data.executiveSummary.priorityActionCount}")
        metric("Material control gaps", "${data.executiveSummary.materialControlGapCount}")
        metric("Evidence supported", "${format(data.evidenceConfidence.verified + data.evidenceConfidence.supported)}%")
        append("</tr></table>")
        append("<table class=\"two-col\"><tr><td><div class=\"callout\"><span class=\"eyebrow\">Assessment</span><p>")
        append(escape(data.executiveSummary.assessmentNarrative))
        append("</p></div></td><td><div class=\"card\"><span class=\"status-line attention\">Decision signal</span><h3>")
        append(escape(data.executiveSummary.decisionSignal))
        append("</h3><p class=\"muted\">")
        append(escape(data.executiveSummary.decisionSignalNarrative ?: "No decision narrative is recorded."))
        append("</p></div></td></tr></table>")
    }

    private fun StringBuilder.maturityPage(data: AssessmentReportData) {
        append("<table class=\"bar-table\"><tbody>")
        data.maturity.domains.forEach { domain ->
            append("<tr><th>").append(escape(domain.name)).append("</th><td>")
            scoreBar(domain.score)
            append("</td><td>").append(format(domain.weight * 100)).append("%</td><td>")
            append(format(domain.score)).append("</td></tr>")
        }
        append("</tbody></table>")
        val strongest = data.maturity.domains.maxByOrNull { it.score }
        val attention = data.maturity.domains.minByOrNull { it.score }
        append("<table class=\"three-col\"><tr>")
        signalCard("Strongest signal", strongest)
        signalCard("Needs attention", attention)
        append("<td><div class=\"card\"><span class=\"status-line neutral\">Control ceiling</span>")
        data.maturity.controlCeiling?.let { ceiling -> append("<h3>").append(format(ceiling.maxScore)).append(" / 100</h3><p class=\"muted\">"); append(escape(ceiling.reason)).append("</p>") }
            ?: append("<h3>Not recorded</h3><p class=\"muted\">No governed control ceiling is bound to this report.</p>")
        append("</div></td></tr></table>")
    }

    private fun StringBuilder.scoringPage(data: AssessmentReportData) {
        append("<table class=\"weight-table\"><thead><tr><th>Domain</th><th>Score</th><th>Weight</th>")
        append("<th>Contribution</th></tr></thead><tbody>")
        data.maturity.domains.forEach { domain ->
            append("<tr><td>").append(escape(domain.name)).append("</td><td>")
            append(format(domain.score)).append("</td><td>")
            append(format(domain.weight * 100)).append("%</td><td>")
            append(format(domain.weightedContribution)).append("</td></tr>")
        }
        append("<tr class=\"total\"><td>Weighted result</td><td></td><td>100%</td><td>")
        append(format(data.maturity.rawWeightedScore)).append("</td></tr></tbody></table>")
        append("<div class=\"confidence\"><span class=\"eyebrow\">Evidence confidence distribution</span>")
        confidenceBar(data)
        append("<p class=\"micro muted\">")
        append(escape(data.evidenceConfidence.interpretation ?: "No evidence-confidence interpretation is recorded."))
        append("</p></div>")
    }

    private fun StringBuilder.signalsPage(data: AssessmentReportData) {
        val strongest = data.maturity.domains.maxByOrNull { it.score }
        val weakest = data.maturity.domains.minByOrNull { it.score }
        val unmanagedEstate = data.aiEstate.count { it.controlStatus in setOf(AssessmentReportAiControlStatus.UNMANAGED, AssessmentReportAiControlStatus.UNKNOWN, AssessmentReportAiControlStatus.RESTRICTED) }
        val missingControls = (data.governanceControls + data.technologyControls).count { it.status == AssessmentReportControlStatus.MISSING }
        listOf(
            "Maturity" to if (strongest != null) "${strongest.name} is the strongest recorded domain at ${format(strongest.score)}/100." else "No maturity domain is recorded.",
            "Attention" to if (weakest != null) "${weakest.name} is the lowest recorded domain at ${format(weakest.score)}/100." else "No maturity domain is recorded.",
            "AI estate" to "${data.aiEstate.size} active AI estate ${noun(data.aiEstate.size, "item")} are recorded; $unmanagedEstate require validation, restriction or control follow-up.",
            "Controls" to "$missingControls missing governance or technology ${noun(missingControls, "control")} are recorded.",
            "Benchmark" to if (data.benchmarks?.available == true) "A governed benchmark comparison is available." else "No governed benchmark comparison is available; no peer value is inferred.",
        ).forEachIndexed { index, (type, narrative) ->
            append("<div class=\"signal\"><span>${"%02d".format(index + 1)}</span><b>")
            append(escape(type)).append("</b><p>").append(escape(narrative)).append("</p></div>")
        }
    }
}
