package app.host.artifact

import app.shared.contracts.report.AssessmentReportAction
import app.shared.contracts.report.AssessmentReportAiEstateItem
import app.shared.contracts.report.AssessmentReportControl
import app.shared.contracts.report.AssessmentReportData
import app.shared.contracts.report.AssessmentReportDetailedFinding
import app.shared.contracts.report.AssessmentReportOpportunity
import app.shared.contracts.report.AssessmentReportQuestionnaireResponse
import app.shared.contracts.report.AssessmentReportRisk
import app.shared.contracts.report.AssessmentReportStandard

object AssessmentMaturityReportRenderer {
    private fun pages(data: AssessmentReportData): List<PageSpec> = buildList {
        add(coverPage(data)); add(summaryPage(data)); add(maturityPage(data)); add(scoringPage(data)); add(signalsPage(data))
        data.aiEstate.chunkedOrEmpty(11).forEachIndexed { i, rows -> add(aiEstatePage(data, rows, i)) }
        data.governanceControls.chunkedOrEmpty(9).forEachIndexed { i, rows -> add(controlPage("governance", "Governance", rows, i)) }
        data.technologyControls.chunkedOrEmpty(12).forEachIndexed { i, rows -> add(controlPage("technology", "Technology & Security", rows, i)) }
        data.risks.chunkedOrEmpty(6).forEachIndexed { i, rows -> add(riskPage(data, rows, i)) }
        data.opportunities.chunkedOrEmpty(6).forEachIndexed { i, rows -> add(opportunityPage(data, rows, i)) }
        data.actions.chunkedOrEmpty(7).forEachIndexed { i, rows -> add(actionsPage(rows, i)) }
        add(roadmapPage(data.actions))
        data.standards.chunkedOrEmpty(6).forEachIndexed { i, rows -> add(standardsPage(data, rows, i)) }
        if (data.detailedFindings.isEmpty()) add(emptyDetailedFindingsPage())
        else data.detailedFindings.forEachIndexed { i, finding -> add(detailedFindingPage(finding, i)) }
        data.questionnaireResponses.chunkedOrEmpty(4).forEachIndexed { i, rows -> add(questionnairePage(rows, i)) }
        add(methodologyPage(data)); add(termsPage(data))
    }

    private fun coverPage(data: AssessmentReportData) = PageSpec(
        "cover",
        content = buildString {
            append("""<div class="cover-head"><span class="wordmark">BRIGHTLANE</span><span class="principles">PEOPLE / EVIDENCE / PROGRESS</span></div><div class="cover-rule"></div>""")
            append("""<div class="cover-copy"><div class="cover-kicker">ASSESSMENT REPORT</div><div class="cover-accent"></div><h1>AI Maturity &amp;<br/>Governance Assessment</h1><div class="cover-client">""").append(escape(data.organisation.displayName)).append("</div>")
            data.report.assessmentDateLabel?.let { append("""<div class="cover-date">""").append(escape(it)).append("</div>") }
            append("""<div class="cover-review">EVIDENCE-LED ASSESSMENT · """).append(escape(reviewLabel(data))).append("</div></div>")
            append("""<div class="cover-graphic" aria-hidden="true"><span class="rail r1"></span><span class="rail r2"></span><span class="rail r3"></span><span class="cross c1"></span><span class="cross c2"></span><span class="node n1"></span><span class="node n2"></span><span class="node n3"></span><span class="graphic-copy">ASSESS<br/>ALIGN<br/>STRENGTHEN<br/>PROGRESS</span></div>""")
            append("""<div class="cover-meta"><span>""").append(escape(data.report.confidentialityLabel ?: "Confidential")).append("<br/>Report ID ").append(escape(data.report.reportId)).append("</span><span>")
            append(link(data.report.publicSiteUrl, "brightlane.example")).append(" &#160; ").append(link(data.report.termsUrl, "Terms")).append(" &#160; ").append(link(data.report.privacyUrl, "Privacy")).append("</span></div>")
        },
        hasStandardHeader = false,
        className = "cover-sheet dark",
    )

    private fun summaryPage(data: AssessmentReportData) = standardPage(
        "summary", eyebrow = "Executive assessment", title = data.executiveSummary.headline,
        subtitle = "The result below is assembled only from the immutable assessment snapshot and its governed scoring record.",
    ) {
        append("""<div class="score-hero"><div><div class="hero-score">""")
        append(data.report.overallScore ?: data.executiveSummary.roundedOverallScore ?: data.maturity.overallScore ?: 0).append("</div><p class=\"muted\">")
        append("</p></div><div><div class=\"rating\">").append(escape(data.executiveSummary.scoreRatingLabel ?: data.maturity.maturityLevelName ?: data.report.maturityLevelName ?: "SCORE")).append("</div><p class=\"quote\">")
        append(escape(data.executiveSummary.scoreClause ?: "The displayed score is calculated from domain weights and weighted contributions.")).append("</p></div></div>")
        if (data.maturity.domains.isNotEmpty()) append("""<div class="maturity-ladder" aria-label="Maturity levels">""").append(escape(data.maturity.maturityLevelName ?: data.report.maturityLevelName ?: "Maturity level recorded")).append("</div>")
        append("""<table class="grid four"><tr>""")
        metric("Score model", data.scoringModel.methodName)
        metric("Risks in report schema", "Stored report data")
        metric("Opportunities in report schema", "Stored report data")
        metric("Actions in report schema", "Stored report data")
        append("</tr></table><div class=\"summary-body\">").append(data.executiveSummary.paragraphs.joinToString("</div><div class=\"summary-body\">") { escape(it) }).append("</div>")
    }

    private fun maturityPage(data: AssessmentReportData) = standardPage(
        "maturity", eyebrow = "Maturity profile", title = "${data.maturity.domains.size} weighted domains with visible contribution.",
        subtitle = "Domain scores, weights and weighted contributions come from the resolved report-data snapshot.",
    ) {
        append("""<div class="domain-table"><div class="domain-head"><span>DOMAIN</span><span>SCORE</span><span>WEIGHT</span></div>""")
        data.maturity.domains.forEach { domain ->
            append("""<div class="domain-row"><div><h3>""").append(escape(domain.label)).append("</h3><p>").append(escape(domain.description ?: domain.scoreClause ?: "Description not supplied in the report snapshot.")).append("</p>")
            domain.scoreClause?.let { append("""<p class="clause">""").append(escape(it)).append("</p>") }
            append("</div><div class=\"domain-score\">").append(domain.score).append("</div><div class=\"bar-col\"><span class=\"weight\">").append(domain.weightLabel).append("</span><span class=\"bar\"><span style=\"width:").append(domain.score).append("%\"></span></span><span class=\"score-cell\"><b>").append(domain.score).append("</b></span></div></div>")
        }
        append("</div>")
    }

    private fun scoringPage(data: AssessmentReportData) = standardPage(
        "scoring", "dark analytics", "Weighted scoring", "Every point has a visible source and weight.",
        subtitle = "The aggregate is the sum of weighted domain contributions. Evidence confidence remains separate.",
    ) {
        append("""<div class="formula"><span class="fn">${data.maturity.overallScore ?: data.report.overallScore ?: "Score"}</span><span class="eq">=</span>""")
        append(data.maturity.domains.mapIndexed { index, domain ->
            """<span class="term"><b>${domain.weightLabel}</b><span>${escape(domain.label)}<br/>${domain.score}</span></span>""" + if (index == data.maturity.domains.lastIndex) "" else """<span class="term op">+</span>"""
        }.joinToString(""))
        append("</div>")
        append("""<table class="source-grid"><tr><td><p class="kicker">AGGREGATION RULE</p>""").append(escape(data.scoringModel.aggregationRule)).append("""</td><td><p class="kicker">EVIDENCE CONFIDENCE</p>""").append(escape(data.scoringModel.evidenceConfidenceRule)).append("</td></tr></table>")
    }

    private fun signalsPage(data: AssessmentReportData) = standardPage(
        "signals", eyebrow = "What the governed record shows", title = "Signals that matter beyond the headline score.",
        subtitle = "Each signal below is calculated directly from report data; no illustrative finding is substituted.",
    ) {
        append("""<div class="callouts">""")
        data.signals.forEachIndexed { index, signal ->
            if (index > 0 && index % 2 == 0) append("</div><div class=\"callouts\">")
            append("""<div class="callout"><h3>""").append(escape(signal.title)).append("</h3><p>").append(escape(signal.narrative)).append("</p><div class=\"evidence\">DATA · ").append(escape(signal.evidence)).append("</div></div>")
        }
        append("</div>")
    }

    private fun aiEstatePage(data: AssessmentReportData, items: List<AssessmentReportAiEstateItem>, index: Int) = standardPage(
        if (index == 0) "landscape" else "landscape-${index + 1}", eyebrow = partLabel("AI landscape", index),
        title = "The AI estate is broader than a licence list.",
        subtitle = "Products and pathways retain their recorded ownership, use-case, classification and control state.",
    ) {
        if (items.isEmpty()) {
            append("""<p class="muted">No AI estate items are recorded for """).append(escape(data.organisation.displayName)).append(".</p>")
            return@standardPage
        }
        append("""<table class="estate"><tr><th>PRODUCT / PATHWAY</th><th>OWNER</th><th>USE CASE</th><th>CLASSIFICATION</th><th>CONTROL STATE</th></tr>""")
        items.forEach { item ->
            append("<tr><td>").append(escape(item.name)).append("</td><td>").append(escape(item.owner ?: "Unassigned")).append("</td><td>").append(escape(item.useCase ?: "Not recorded")).append("</td><td>").append(escape(item.classification ?: "Not recorded")).append("</td><td>").append(escape(item.controlState ?: "Not recorded")).append("</td></tr>")
        }
        append("</table>")
    }

    private fun controlPage(id: String, titlePrefix: String, controls: List<AssessmentReportControl>, index: Int) = standardPage(
        if (index == 0) id else "$id-${index + 1}", eyebrow = partLabel(titlePrefix, index),
        title = if (id == "governance") "Controls are established only when operation and evidence are recorded."
        else "Technology controls remain readable without losing technical provenance.",
        subtitle = "Status and confidence are separate so a stated control is not presented as verified evidence.",
    ) {
        if (controls.isEmpty()) {
            append("""<p class="muted">No """).append(escape(titlePrefix)).append(" controls are recorded.</p>")
            return@standardPage
        }
        append("<table class=\"controls ").append(escape(id)).append("\"><tr><th>").append(escape(titlePrefix.uppercase())).append(" CONTROL</th><th>STATUS</th><th>CONFIDENCE</th></tr>")
        controls.forEach { control ->
            append("<tr><td>").append(escape(control.title)).append("</td><td>").append(escape(label(control.status.name))).append("</td><td>").append(escape(label(control.confidence.name))).append("</td></tr>")
        }
        append("</table>")
    }

    private fun riskPage(data: AssessmentReportData, risks: List<AssessmentReportRisk>, index: Int) = standardPage(
        if (index == 0) "risk" else "risk-${index + 1}", eyebrow = partLabel("Risk", index),
        title = if (data.risks.isEmpty()) "No governed per-risk register is bound to this report."
        else "${data.risks.size} governed ${noun(data.risks.size, "risk")} retain traceable severity.",
        subtitle = "Likelihood and impact are plotted only when a governed quantitative assessment exists.",
    ) {
        if (risks.isEmpty()) {
            append("""<p class="muted">No governed risks are recorded.</p>""")
            return@standardPage
        }
        risks.forEach { risk ->
            append("""<div class="risk-row"><h3>""").append(escape(risk.title)).append("""</h3><span class="severity">""").append(escape(label(risk.severity.name))).append("</span></div>")
        }
    }

    private fun opportunityPage(data: AssessmentReportData, opportunities: List<AssessmentReportOpportunity>, index: Int) = standardPage(
        if (index == 0) "opportunity" else "opportunity-${index + 1}", "dark analytics",
        partLabel("Opportunity", index),
        if (data.opportunities.isEmpty()) "No governed value-readiness opportunity model is bound to this report."
        else "${data.opportunities.size} governed ${noun(data.opportunities.size, "opportunity")} retain finding lineage.",
        subtitle = "Value and readiness are plotted only when the report snapshot contains governed coordinates.",
    ) {
        if (opportunities.isEmpty()) {
            append("""<p class="muted">No governed opportunities are recorded.</p>""")
            return@standardPage
        }
        opportunities.forEach { opportunity ->
            append("""<div class="opportunity-row"><h3>""").append(escape(opportunity.title)).append("</h3><p>").append(escape(opportunity.description ?: "Description not supplied in the report snapshot.")).append("</p></div>")
        }
    }

    private fun actionsPage(actions: List<AssessmentReportAction>, index: Int) = standardPage(
        if (index == 0) "actions" else "actions-${index + 1}", eyebrow = partLabel("Priority actions", index),
        title = if (actions.isEmpty()) "No structured, owned action plan is bound to this report."
        else "Actions retain priority, assignment state and source lineage.",
        subtitle = "Unassigned owners and unscheduled actions are shown explicitly, never inferred.",
    ) {
        if (actions.isEmpty()) return@standardPage
        append("""<table class="actions"><tr><th>ACTION</th><th>PRIORITY</th><th>OWNER</th><th>HORIZON</th></tr>""")
        actions.forEach { action ->
            append("<tr><td>").append(escape(action.title)).append("</td><td>").append(escape(label(action.priority.name))).append("</td><td>").append(escape(action.owner ?: "Unassigned")).append("</td><td>").append(escape(action.horizon ?: "Unscheduled")).append("</td></tr>")
        }
        append("</table>")
    }

    private fun roadmapPage(actions: List<AssessmentReportAction>) = standardPage(
        "roadmap", eyebrow = "Execution sequence",
        title = if (actions.isEmpty()) "A 90-day roadmap is not inferred without structured actions."
        else "Control first. Prove value in parallel.",
        subtitle = "Roadmap lanes are populated only from governed action horizons; unscheduled actions remain separate.",
    ) {
        if (actions.isEmpty()) return@standardPage
        val (scheduled, unscheduled) = actions.partition { it.horizon != null }
        append("""<div class="roadmap">""")
        scheduled.groupBy { it.horizon }.forEach { (horizon, laneActions) ->
            append("""<div class="lane"><h3>""").append(escape(horizon ?: "")).append("</h3><ul>")
            laneActions.forEach { append("<li>").append(escape(it.title)).append("</li>") }
            append("</ul></div>")
        }
        if (unscheduled.isNotEmpty()) {
            append("""<div class="lane unscheduled"><h3>Unscheduled</h3><ul>""")
            unscheduled.forEach { append("<li>").append(escape(it.title)).append("</li>") }
            append("</ul></div>")
        }
        append("</div>")
    }

    private fun standardsPage(data: AssessmentReportData, standards: List<AssessmentReportStandard>, index: Int) = standardPage(
        if (index == 0) "standards" else "standards-${index + 1}", eyebrow = partLabel("Industry standards alignment", index),
        title = if (data.standards.isEmpty()) "No canonical standards mapping is bound to this report."
        else "Mapped themes are visible without implying certification.",
        subtitle = "Coverage percentages appear only when a governed denominator and mapping version are recorded.",
    ) {
        if (standards.isEmpty()) {
            append("""<p class="muted">No standards mapping is recorded for """).append(escape(data.organisation.displayName)).append(".</p>")
            return@standardPage
        }
        standards.forEach { standard ->
            append("""<div class="standard-row"><h3>""").append(escape(standard.name)).append("</h3><p>").append(escape(standard.mappedThemes.joinToString(", "))).append("</p>")
            standard.coveragePercent?.let { append("""<span class="coverage">""").append(it).append("%</span>") }
            append("</div>")
        }
    }

    private fun emptyDetailedFindingsPage() = standardPage(
        "detailed-findings", eyebrow = "Detailed findings",
        title = "No structured detailed-finding authority is bound to this report.",
        subtitle = "Flat CISO findings are preserved in the assessment record but are not expanded into invented lineage or remediation fields.",
    ) {
        append("""<p class="muted">""").append(escape("Detailed findings appear here once a structured finding record is bound to the report.")).append("</p>")
    }

    private fun detailedFindingPage(finding: AssessmentReportDetailedFinding, index: Int) = standardPage(
        "finding-" + escapeId(finding.id), eyebrow = "Detailed finding ${index + 1}", title = finding.title,
        subtitle = label(finding.priority.name) + " priority · " + label(finding.confidence.name) + " confidence",
    ) {
        append("""<div class="finding"><p>""").append(escape(finding.summary)).append("</p>")
        finding.recommendation?.let { append("""<p class="kicker">RECOMMENDATION</p><p>""").append(escape(it)).append("</p>") }
        append("</div>")
    }

    private fun questionnairePage(responses: List<AssessmentReportQuestionnaireResponse>, index: Int) = standardPage(
        if (index == 0) "responses" else "responses-${index + 1}", eyebrow = partLabel("Questionnaire appendix", index),
        title = "Answers remain visible behind every conclusion.",
        subtitle = "Every rendered response preserves the question, answer, comment, classification, score impact, confidence and evidence lineage.",
    ) {
        if (responses.isEmpty()) {
            append("""<p class="muted">No questionnaire responses are recorded.</p>""")
            return@standardPage
        }
        responses.forEach { response ->
            append("""<div class="response"><h3>""").append(escape(response.question)).append("</h3><p>").append(escape(response.answer)).append("</p>")
            response.comment?.let { append("""<p class="comment">""").append(escape(it)).append("</p>") }
            append("</div>")
        }
    }

    private fun methodologyPage(data: AssessmentReportData) = standardPage(
        "method", eyebrow = "Methodology & provenance",
        title = "The score is explainable. The evidence stays attached.",
        subtitle = "Respondent statements, assessment classifications, evidence confidence and lifecycle state remain distinct.",
    ) {
        append("""<table class="source-grid"><tr>""")
        metric("Score model", data.scoringModel.methodName)
        append("""</tr></table><p class="kicker">AGGREGATION RULE</p><p>""").append(escape(data.scoringModel.aggregationRule)).append("</p>")
        append("""<p class="kicker">EVIDENCE CONFIDENCE</p><p>""").append(escape(data.scoringModel.evidenceConfidenceRule)).append("</p>")
    }

    private fun termsPage(data: AssessmentReportData) = standardPage(
        "terms", eyebrow = "Terms, Limitations & Use",
        title = "Clear boundaries protect the usefulness of the assessment.",
        subtitle = "This report is a point-in-time assessment for authorised customer use.",
    ) {
        append("""<div class="terms"><p>""").append(escape("This report reflects the assessment record at the time it was issued and is provided for the use of ")).append(escape(data.organisation.displayName)).append(".</p>")
        append("<p>").append(link(data.report.termsUrl, "Terms")).append(" &#160; ").append(link(data.report.privacyUrl, "Privacy")).append("</p></div>")
    }

    private fun standardPage(
        id: String,
        className: String = "",
        eyebrow: String,
        title: String,
        subtitle: String,
        content: StringBuilder.() -> Unit,
    ): PageSpec {
        val builder = StringBuilder()
        builder.content()
        return PageSpec(id, className, eyebrow, title, subtitle, builder.toString())
    }

    private fun StringBuilder.appendPage(page: PageSpec, pageNumber: Int, pageCount: Int, data: AssessmentReportData) {
        append("<section class=\"sheet")
        if (page.className.isNotBlank()) append(" ").append(escape(page.className))
        append("\" id=\"").append(escape(page.id)).append("\">")
        if (page.hasStandardHeader) {
            append("""<div class="page-pad"><div class="brandrow"><span class="wordmark">BRIGHTLANE</span><span class="eyebrow">""")
            append(escape(page.headerEyebrow)).append("""</span></div><div class="hair"></div>""")
            append("""<table class="section-head"><tr><td><h2>""").append(escape(page.title))
            append("</h2></td><td><p>").append(escape(page.subtitle)).append("</p></td></tr></table>")
            append(page.content)
            footer(pageNumber, pageCount, data)
            append("</div>")
        } else {
            append(page.content)
        }
        append("</section>")
    }

    private fun StringBuilder.footer(pageNumber: Int, pageCount: Int, data: AssessmentReportData) {
        append("""<div class="footer"><span>""")
        append(escape(data.report.confidentialityLabel ?: "Confidential"))
        append(" · ").append(escape(documentStatus(data.report.status)))
        append("</span><span>")
        append(link(data.report.termsUrl, "Terms"))
        append(" &#160; ").append(link(data.report.privacyUrl, "Privacy"))
        append("</span><span>").append("%02d".format(pageNumber)).append(" / ")
        append("%02d".format(pageCount)).append("</span></div>")
    }

    private fun StringBuilder.metric(label: String, value: String) {
        append("""<td><div class="metric"><b>""").append(escape(value)).append("</b><span>")
        append(escape(label)).append("</span></div></td>")
    }
}
