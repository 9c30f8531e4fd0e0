/*
 * Checks one content model's metrics for numeric contradictions and returns them as a list of
 * defects; an empty list means nothing was found. validate runs four independent passes in a fixed
 * order: totals against their components, currencies, labels that repeat, and period formats. Each
 * defect gets a fresh random UUID, so ids differ between runs on the same input. The byId map
 * built first serves the total check's component lookups.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.NumericalDefect
import app.shared.domain.NumericalDefectKind
import java.util.UUID
import kotlin.math.abs

/**
 * Validates numeric/unit consistency before release.
 * Detects: total != sum of components (within epsilon),
 * mixed currencies, inconsistent repeated numbers, and unparseable/inconsistent periods.
 */
class NumericalConsistencyValidator {

    fun validate(content: ArtifactContentModel): List<NumericalDefect> {
        val defects = mutableListOf<NumericalDefect>()
        // If two metrics share a metricId, associateBy keeps the last one, and component lookups
        // see only that one.
        val byId = content.metrics.associateBy { it.metricId }

        // 1. Total fidelity: total value == sum(component values) within epsilon.
        for (metric in content.metrics.filter { it.componentMetricIds.isNotEmpty() }) {
            // Unknown component ids produce one defect and skip the sum, because getValue would
            // throw for them.
            val missing = metric.componentMetricIds.filterNot { it in byId }
            if (missing.isNotEmpty()) {
                defects += NumericalDefect(
                    id = newId(),
                    kind = NumericalDefectKind.TOTAL_MISMATCH,
                    metricId = metric.metricId,
                    detail = "total references unknown components: $missing"
                )
                continue
            }
            val sum = metric.componentMetricIds.sumOf { byId.getValue(it).value }
            // The tolerance is absolute. With components 10.0 and 20.0, a total of 30.004 passes
            // (difference 0.004), but 30.01 is reported.
            if (abs(sum - metric.value) > EPSILON) {
                defects += NumericalDefect(
                    id = newId(),
                    kind = NumericalDefectKind.TOTAL_MISMATCH,
                    metricId = metric.metricId,
                    detail = "total ${metric.value} != component sum $sum"
                )
            }
        }

        // 2. Single currency within the artifact.
        val currencies = content.metrics.mapNotNull { it.currency }.toSet()
        // Metrics without a currency are left out, so mixing one currency with unset currencies
        // raises no defect.
        if (currencies.size > 1) {
            defects += NumericalDefect(
                id = newId(),
                kind = NumericalDefectKind.CURRENCY_INCONSISTENCY,
                metricId = null,
                detail = "mixed currencies in one artifact: $currencies"
            )
        }

        // 3. Repeated numbers must agree (same label must not have differing values).
        val repeated = content.metrics.groupBy { it.label }.filter { it.value.size > 1 }
        // Grouping is by label alone. Two "Revenue" metrics at 100 and 120 give an inconsistency
        // defect; two at 100 give a duplication defect. Either way only the first metric's id is
        // reported.
        for ((label, group) in repeated) {
            val values = group.map { it.value }.toSet()
            if (values.size > 1) {
                defects += NumericalDefect(
                    id = newId(),
                    kind = NumericalDefectKind.INCONSISTENT_REPEATED_NUMBER,
                    metricId = group.first().metricId,
                    detail = "metric '$label' appears with differing values $values"
                )
            } else {
                defects += NumericalDefect(
                    id = newId(),
                    kind = NumericalDefectKind.DUPLICATED_METRIC,
                    metricId = group.first().metricId,
                    detail = "metric '$label' duplicated; reference one figure"
                )
            }
        }

        // 4. Period parseability / consistency.
        val periods = content.metrics.mapNotNull { it.period }.toSet()
        // A quarter is four digits, "-Q" and a digit from 1 to 4; a month is four digits, a hyphen
        // and any two digits. Anything else is "other".
        val periodKinds = periods.map {
            when {
                Regex("\\d{4}-Q[1-4]").matches(it) -> "quarter"
                Regex("\\d{4}-\\d{2}").matches(it) -> "month"
                else -> "other"
            }
        }.toSet()
        // An unparseable period takes precedence over mixed formats, so this pass adds at most one
        // defect.
        if (periodKinds.contains("other")) {
            defects += NumericalDefect(
                id = newId(),
                kind = NumericalDefectKind.PERIOD_INCONSISTENCY,
                metricId = null,
                detail = "unparseable period in $periods"
            )
        } else if (periodKinds.size > 1) {
            defects += NumericalDefect(
                id = newId(),
                kind = NumericalDefectKind.PERIOD_INCONSISTENCY,
                metricId = null,
                detail = "mixed period formats in $periods"
            )
        }

        return defects
    }

    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        // Absolute tolerance used by the total check, independent of the magnitude of the values.
        private const val EPSILON = 0.005
    }
}
