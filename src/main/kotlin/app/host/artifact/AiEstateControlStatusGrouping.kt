/*
 * Adapts AI estate items into a Kotlin Grouping keyed by control status, ready for eachCount, fold
 * or aggregate.
 */
package app.host.artifact

import app.shared.contracts.report.AssessmentReportAiControlStatus
import app.shared.contracts.report.AssessmentReportAiEstateItem

class AiEstateControlStatusGrouping(
    private val source: Iterable<AssessmentReportAiEstateItem>,
) : Grouping<AssessmentReportAiEstateItem, AssessmentReportAiControlStatus> {
    /**
     * Each call starts a new iteration over source.
     */
    override fun sourceIterator(): Iterator<AssessmentReportAiEstateItem> = source.iterator()

    override fun keyOf(element: AssessmentReportAiEstateItem): AssessmentReportAiControlStatus = element.controlStatus
}
