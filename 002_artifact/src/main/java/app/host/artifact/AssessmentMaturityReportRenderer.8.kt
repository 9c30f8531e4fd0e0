package app.host.artifact

import app.shared.contracts.report.AssessmentReportAction
import app.shared.contracts.report.AssessmentReportAiControlStatus
import app.shared.contracts.report.AssessmentReportAiEstateItem
import app.shared.contracts.report.AssessmentReportControl
import app.shared.contracts.report.AssessmentReportData
import app.shared.contracts.report.AssessmentReportOpportunity
import app.shared.contracts.report.AssessmentReportRisk

class AssessmentMaturityReportRenderer {
    private fun StringBuilder.aiEstatePage(
        items: List<AssessmentReportAiEstateItem>,
        data: AssessmentReportData,
    ) {
        if (items.isEmpty()) {
            unavailable(
                "AI estate",
                "No active AI estate item is recorded in this report snapshot.",
            )
            return
        }
        append("<table class=\"data-table\"><thead><tr><th>Product / route</th><th>Type</th>")
        append("<th>Current position</th><th>Ownership / evidence</th></tr></thead><tbody>")
        items.forEach { item ->
            append("<tr><td><b>").append(escape(item.name)).append("</b></td><td>")
            append(escape(item.category)).append("</td><td>")
            status(item.controlStatus.name, cssStatus(item.controlStatus))
            append("</td><td>")
            append(
                escape(
                    listOfNotNull(item.owner, item.useCase, item.dataClassification)
                        .joinToString(" · ")
                        .ifBlank { "Not recorded" },
                ),
            )
            append("<br/><span class=\"micro muted\">Evidence: ")
            append(escape(label(item.evidenceConfidence.name)))
            append("</span></td></tr>")
        }
        append("</tbody></table>")
        // Number of AI estate items per control status, shown as one metric per status.
        val counts = data.aiEstate.groupingBy { it.controlStatus }.eachCount()
        append("<table class=\"metric-grid compact\"><tr>")
        AssessmentReportAiControlStatus.entries.forEach {
            metric(
                label(it.name),
                (counts[it] ?: 0).toString(),
            )
        }
        append("</tr></table>")
    }

    private fun StringBuilder.controlPage(
        controls: List<AssessmentReportControl>,
        titlePrefix: String,
        id: String,
    ) {
        if (controls.isEmpty()) {
            unavailable(
                "$titlePrefix controls",
                "No canonical $titlePrefix control record is available.",
            )
        } else if (id == "technology") {
            append("<table class=\"tech-grid\"><tbody>")
            controls.chunked(3).forEach { rowControls ->
                append("<tr>")
                rowControls.forEach { control ->
                    append("<td><h3>").append(escape(control.name)).append("</h3>")
                    status(label(control.status.name), cssStatus(control.status))
                    append("<p>")
                        .append(
                            escape(control.evidenceSummary ?: "No evidence summary is recorded."),
                        )
                    append("</p><span class=\"micro muted\">")
                        .append(escape(control.impact ?: "Impact not recorded"))
                    append(" · ")
                        .append(escape(label(control.evidenceConfidence.name)))
                        .append("</span></td>")
                }
                repeat(3 - rowControls.size) { append("<td></td>") }
                append("</tr>")
            }
            append("</tbody></table>")
        } else {
            append("<table class=\"data-table\"><thead><tr><th>Control</th><th>Position</th>")
            append("<th>Evidence / observation</th><th>Impact</th></tr></thead><tbody>")
            controls.forEach { control ->
                append("<tr><td><b>").append(escape(control.name)).append("</b></td><td>")
                status(label(control.status.name), cssStatus(control.status))
                append("</td><td>")
                append(escape(control.evidenceSummary ?: "Not recorded"))
                append("<br/><span class=\"micro muted\">Confidence: ")
                    .append(escape(label(control.evidenceConfidence.name)))
                    .append("</span></td><td>")
                    .append(escape(control.impact ?: if (control.critical) "Critical" else "Not recorded"))
                    .append("</td></tr>")
            }
            append("</tbody></table>")
        }
    }

    private fun StringBuilder.riskPage(risks: List<AssessmentReportRisk>) {
        if (risks.isEmpty()) {
            unavailable(
                "Risk matrix unavailable",
                "The current assessment authority records an overall residual-risk rating but not structured per-risk likelihood and impact coordinates.",
            )
        } else {
            val scoredRisks = risks.filter { it.likelihood != null && it.impact != null }
            if (scoredRisks.isEmpty()) {
                unavailable(
                    "Risk matrix not scored",
                    "Ratified qualitative risks have no governed likelihood or impact coordinates.",
                )
            } else {
                val points =
                    scoredRisks.map {
                        MatrixPoint(it.id, requireNotNull(it.likelihood), requireNotNull(it.impact))
                    }
                matrix(
                    "Risk matrix. Horizontal axis is likelihood from one to five. " +
                        "Vertical axis is impact from one to five.",
                    points,
                )
            }
            risks.forEach { risk ->
                append("<div class=\"risk-row\"><b>")
                    .append(escape("${risk.id} · ${risk.title}"))
                append("</b><span class=\"priority ")
                    .append(cssPriority(risk.severity))
                    .append("\">")
                    .append(escape(label(risk.severity.name)))
                    .append("</span><p>")
                    .append(escape(risk.narrative))
                    .append("</p><span class=\"micro muted\">Confidence: ")
                    .append(escape(label(risk.evidenceConfidence.name)))
                    .append("</span>")
                if (risk.sourceFindingIds.isNotEmpty()) {
                    append("<span class=\"micro muted\"> · Findings: ")
                        .append(escape(risk.sourceFindingIds.joinToString(", ")))
                        .append("</span>")
                }
                append("</div>")
            }
        }
    }

    private fun StringBuilder.opportunityPage(
        opportunities: List<AssessmentReportOpportunity>,
    ) {
        if (opportunities.isEmpty()) {
            unavailable(
                "Opportunity matrix unavailable",
                "The current assessment authority does not record structured opportunity value and readiness scores.",
            )
        } else {
            append("<table class=\"two-col\"><tbody>")
            opportunities.chunked(2).forEach { pair ->
                append("<tr>")
                pair.forEach { opportunity ->
                    append("<td><div class=\"opportunity\"><h3>")
                        .append(escape(opportunity.title))
                        .append("</h3>")
                    val value = opportunity.value
                    val readiness = opportunity.readiness
                    if (value != null && readiness != null) {
                        append("<b>")
                            .append(format(value))
                            .append(" value / ")
                            .append(format(readiness))
                            .append(" readiness</b>")
                    } else {
                        append("<b>Qualitative opportunity")
                        opportunity.priority?.let {
                            append(" · ").append(escape(label(it.name))).append(" priority")
                        }
                        append("</b>")
                    }
                    append("<p>")
                        .append(escape(opportunity.narrative ?: "No narrative is recorded."))
                        .append("</p></div></td>")
                }
                if (pair.size == 1) append("<td></td>")
                append("</tr>")
            }
            append("</tbody></table>")
            val scoredOpportunities =
                opportunities.filter { it.value != null && it.readiness != null }
            if (scoredOpportunities.isEmpty()) {
                unavailable(
                    "Opportunity matrix not scored",
                    "Ratified qualitative opportunities have no governed value or readiness coordinates.",
                )
            } else {
                append("<div class=\"opportunity-matrix\">")
                val points =
                    scoredOpportunities.map {
                        MatrixPoint(
                            it.shortLabel ?: it.id,
                            coordinate(requireNotNull(it.readiness)),
                            coordinate(requireNotNull(it.value)),
                        )
                    }
                matrix(
                    "Opportunity matrix. Horizontal axis is readiness from low to high. " +
                        "Vertical axis is value from low to high.",
                    points,
                )
                append("</div>")
            }
        }
    }

    private fun StringBuilder.actionsPage(actions: List<AssessmentReportAction>) {
        if (actions.isEmpty()) {
            unavailable(
                "Action plan unavailable",
                "Recommendations exist in the assessment review, but no canonical structured action authority is recorded.",
            )
        } else {
            actions.forEach { action ->
                append("<div class=\"action\"><span>")
                    .append("%02d".format(action.priority))
                    .append("</span><div><h3>")
                    .append(escape(action.title))
                    .append("</h3><p>")
                    .append(escape(action.why))
                    .append("</p>")
                action.whatGoodLooksLike?.let {
                    append("<p class=\"muted\"><b>What good looks like:</b> ")
                        .append(escape(it))
                        .append("</p>")
                }
                append("</div><div class=\"action-meta\">")
                action.priorityLevel?.let {
                    append(escape(label(it.name))).append(" priority<br/>")
                }
                append(action.horizon?.let { escape(label(it.name)) } ?: "Not scheduled")
                append("<br/>")
                append(escape(action.ownerFunction))
                action.status?.let { append("<br/>").append(escape(label(it))) }
                action.impact?.let {
                    append("<br/>")
                        .append(escape(label(it.name)))
                        .append(" impact")
                }
                action.effort?.let {
                    append("<br/>")
                        .append(escape(label(it.name)))
                        .append(" effort")
                }
                action.targetDays?.let { append("<br/>Target ").append(it).append(" days") }
                append("</div></div>")
            }
        }
    }

    private fun AssessmentReportAction.actionTitle(): CharSequence = title
}
