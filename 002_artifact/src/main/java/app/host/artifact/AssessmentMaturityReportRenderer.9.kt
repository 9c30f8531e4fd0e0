package app.host.artifact

import app.shared.contracts.report.AssessmentReportAction
import app.shared.contracts.report.AssessmentReportActionHorizon
import app.shared.contracts.report.AssessmentReportData
import app.shared.contracts.report.AssessmentReportDetailedFinding
import app.shared.contracts.report.AssessmentReportQuestionnaireResponse
import app.shared.contracts.report.AssessmentReportStandard
import java.util.Locale

// This file is part of AssessmentMaturityReportRenderer. It holds the page builders for the roadmap,
// standards, detailed findings, questionnaire appendix, methodology and terms sections.
// Members used here but declared in other parts of the class:
//   private fun StringBuilder.scoreBar(score: Double)
//   private fun StringBuilder.unavailable(heading: String, narrative: String)
//   private fun StringBuilder.findingBlock(title: String, value: String)
//   private fun StringBuilder.method(title: String, value: String)
//   private fun StringBuilder.provenance(label: String, value: String)
//   private fun StringBuilder.termsBlock(title: String, value: String)
//   private fun roadmapHeading(horizon: AssessmentReportActionHorizon): String
//   private fun answerDisplay(answer: JsonElement): String
//   private fun link(url: String, label: String): String
//   private fun label(value: String): String
//   private fun format(value: Double): String
//   private fun escape(value: String): String
class AssessmentMaturityReportRenderer {
  private fun StringBuilder.renderRoadmapPage(actions: List<AssessmentReportAction>) {
    if (actions.isEmpty()) {
      unavailable(
        "Roadmap unavailable",
        "No structured action records with owner and horizon are bound to this report.",
      )
      return
    }
    append("<table class=\"roadmap\"><tr>")
    listOf(
      AssessmentReportActionHorizon.NOW to "Now",
      AssessmentReportActionHorizon.NEXT to "Next",
      AssessmentReportActionHorizon.THEN to "Then",
    ).forEach { (horizon, heading) ->
      append("<td><span class=\"eyebrow\">").append(escape(heading)).append("</span><h3>")
        .append(escape(roadmapHeading(horizon))).append("</h3>")
      actions.filter { it.horizon == horizon }.forEach { action ->
        append("<div class=\"road-item\"><b>").append(escape(action.title)).append("</b><br/>")
          .append(escape(action.ownerFunction)).append("</div>")
      }
      if (actions.none { it.horizon == horizon }) {
        append("<p class=\"muted\">No governed action is assigned to this horizon.</p>")
      }
      append("</td>")
    }
    append("</tr></table>")
    val unscheduled = actions.filter { it.horizon == null }
    if (unscheduled.isNotEmpty()) {
      append("<p class=\"muted\"><b>Timing not assigned:</b> ")
        .append(escape(unscheduled.joinToString(", ") { "${it.title}" }))
        .append("</p>")
    }
  }

  private fun StringBuilder.renderStandardsPage(
    standards: List<AssessmentReportStandard>,
    data: AssessmentReportData,
  ) {
    if (standards.isEmpty()) {
      unavailable(
        "Standards mapping unavailable",
        "The questionnaire snapshot contains no standards mapping for this report.",
      )
    } else {
      append("<table class=\"two-col standards\"><tbody>")
      standards.chunked(2).forEach { row ->
        append("<tr>")
        row.forEach { standard ->
          append("<td><div class=\"standard\">")
            .append("<span class=\"eyebrow\">").append(escape(standard.version)).append("</span>")
            .append("<h3>").append(escape(standard.standard)).append("</h3>")
            .append("<p>").append(escape(standard.notes ?: "No mapping note is recorded.")).append("</p>")
          standard.coveragePercent?.let { coverage ->
            scoreBar(coverage)
            append("<span class=\"micro\">Governed coverage: ").append(format(coverage)).append("%</span>")
          } ?: append("<span class=\"micro muted\">Coverage percentage not calculated.</span>")
          append("</div></td>")
        }
        if (row.size == 1) append("<td></td>")
        append("</tr>")
      }
      append("</tbody></table>")
    }
    append("<div class=\"card benchmark\"><span class=\"eyebrow\">Benchmark status</span><p>")
      .append(escape(data.benchmarks?.methodology ?: "No governed benchmark comparison is available."))
      .append("</p></div>")
  }

  private fun StringBuilder.renderEmptyDetailedFindingsPage() {
    unavailable(
      "Detailed findings unavailable",
      "The report requires finding identity, source questions, evidence confidence, current position, recommended position and priority before rendering a detailed finding.",
    )
  }

  private fun StringBuilder.renderDetailedFindingPage(finding: AssessmentReportDetailedFinding) {
    append("<table class=\"finding-grid\"><tr><td>")
    findingBlock("Finding", finding.finding)
    findingBlock("Why it matters", finding.whyItMatters)
    findingBlock("Current position", finding.currentPosition)
    append("</td><td>")
    findingBlock("Recommended position", finding.recommendedPosition)
    finding.recommendedAction?.let { findingBlock("Recommended action", it) }
    finding.ownerFunction?.let { findingBlock("Owner function", it) }
    findingBlock("Source lineage", finding.sourceQuestionIds.joinToString(", "))
    if (finding.evidenceIds.isNotEmpty()) {
      findingBlock("Evidence", finding.evidenceIds.joinToString(", "))
    }
    append("</td></tr></table>")
  }

  private fun StringBuilder.renderQuestionnairePage(responses: List<AssessmentReportQuestionnaireResponse>) {
    if (responses.isEmpty()) {
      unavailable("Questionnaire appendix unavailable", "No applicable answered response is bound to this report.")
      return
    }
    responses.forEach { response ->
      append("<div class=\"qa\"><span class=\"eyebrow\">")
        .append(escape("${response.questionId} · ${response.section}")).append("</span><h3>")
        .append(escape(response.question)).append("</h3><table><tr><td><span>Answer</span><b>")
        .append(escape(response.answerDisplay ?: answerDisplay(response.answer)))
        .append("</b></td><td><span>")
        .append(if (response.comment != null) "Respondent comment" else "Respondent")
        .append("</span><p>")
        .append(escape(response.comment ?: listOfNotNull(response.respondentDisplayName, response.respondentRole).joinToString(" · ").ifBlank { "Not recorded" }))
        .append("</p></td><td><span>Assessment</span><p><b>").append(escape(response.classification))
        .append("</b><br/>Score impact ").append(format(response.scoreImpact))
        .append("<br/>Confidence: ").append(escape(label(response.confidence.name)))
      if (response.evidenceIds.isNotEmpty()) {
        append("<br/>Evidence: ").append(escape(response.evidenceIds.joinToString(", ")))
      }
      append("</p></td></tr></table></div>")
    }
  }

  private fun StringBuilder.renderMethodologyPage(data: AssessmentReportData) {
    method(
      "Assessment scope",
      "${data.maturity.domains.joinToString(", ") { it.name }}.",
    )
    method(
      "Weighted scoring",
      "Each organisation-wide domain score is multiplied by its recorded weight and summed. The report does not hide evidence confidence inside the maturity score.",
    )
    method(
      "Evidence",
      "Responses are classified as Verified, Supported, Self-reported or Unknown from canonical scoring contributions.",
    )
    method(
      "Standards mapping",
      if (data.standards.isEmpty()) "No standards mapping is bound to this report." else "Questionnaire mappings are shown without certification claims. Coverage is omitted when no governed denominator exists.",
    )
    method("Benchmarks", data.benchmarks?.methodology ?: "No governed benchmark comparison is available.")
    method("Human review", "This exact report-data snapshot is ${label(data.provenance.humanReviewStatus.name).lowercase(Locale.ROOT)}. The report does not claim a stronger review state than the snapshot records.")
    method(
      "Limitations",
      "Unavailable risks, opportunities, actions, findings, standards coverage or benchmarks remain explicitly unavailable. No golden-reference sample value is used as production data.",
    )
    append("<table class=\"provenance\"><tr>")
    provenance("Organisation", data.organisation.displayName)
    provenance("Questions answered", "${data.assessment.completion.answered} / ${data.assessment.completion.applicable}")
    provenance("Evidence items", data.assessment.evidenceItemCount.toString())
    provenance("Respondents", data.assessment.respondentCount.toString())
    append("</tr><tr>")
    provenance("Questionnaire", data.provenance.questionnaireVersion)
    provenance("Scoring model", data.provenance.scoringModelVersion ?: "Not recorded")
    provenance("Review status", label(data.provenance.humanReviewStatus.name))
    provenance("Template", data.provenance.templateVersion)
    append("</tr></table>")
    append("<div class=\"hashes\"><b>Source snapshot:</b> ")
      .append(escape(data.provenance.sourceSnapshotHash ?: "Not recorded"))
      .append("<br/><b>Report data:</b> ")
      .append(escape(data.provenance.reportDataHash ?: "Not recorded"))
      .append("</div>")
  }

  private fun StringBuilder.renderTermsPage(data: AssessmentReportData) {
    append("<table class=\"terms\"><tr><td>")
    termsBlock(
      "Confidentiality",
      "This report is intended for the named customer and authorised recipients. It may contain confidential business information, respondent statements and security observations.",
    )
    termsBlock(
      "Assessment, not certification",
      "Standards mapping indicates assessment coverage and alignment themes. It does not constitute ISO certification, regulatory approval, legal advice, security accreditation or an external audit opinion.",
    )
    termsBlock(
      "Reliance on information supplied",
      "Conclusions depend on the information, answers and evidence made available within the assessment scope. Self-reported or incomplete information remains visible through evidence confidence.",
    )
    termsBlock(
      "Point-in-time view",
      "AI products, configurations, organisational controls and external standards change. This report reflects the assessment snapshot generated at ${data.report.generatedAt}.",
    )
    append("</td><td>")
    termsBlock(
      "Human authority",
      "The report supports decision-making. Responsibility for business, technology, legal, security and investment decisions remains with the customer and its authorised people.",
    )
    termsBlock(
      "Data and benchmarking",
      "Customer-identifying information must not be exposed through benchmark outputs. Aggregate reporting requires privacy thresholds and controls that prevent reconstruction of an individual organisation.",
    )
    termsBlock(
      "Distribution and reproduction",
      "Customer distribution rights, third-party reliance, permitted reproduction and publication of findings follow the applicable customer agreement and report licence.",
    )
    termsBlock(
      "Questions or corrections",
      "Material factual corrections require governed review. An accepted correction produces a versioned replacement report rather than a silent edit to released evidence.",
    )
    append("</td></tr></table>")
    append("<table class=\"link-cards\"><tr><td>")
      .append(link(data.report.termsUrl, if (data.report.termsUrl == "http://127.0.0.1:5173/controlled-terms/BRIGHTFIELD-B2B-2026-10-01-DRAFT-3.txt") "Controlled DRAFT-3 Terms" else "brightfield.example/terms"))
      .append("<span>Terms &amp; Conditions</span></td><td>")
      .append(link(data.report.privacyUrl, "brightfield.example/privacy")).append("<span>Privacy notice</span></td></tr></table>")
      .append("<div class=\"closing\"><span class=\"eyebrow\">BRIGHTFIELD</span><p>Understand the business. Keep evidence visible. Keep important decisions human.</p></div>")
  }

}
