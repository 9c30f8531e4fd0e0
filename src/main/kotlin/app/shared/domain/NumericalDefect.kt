/*
 * A numerical defect of some kind, optionally tied to a metric id.
 */
package app.shared.domain

data class NumericalDefect(
    val id: String,
    val kind: NumericalDefectKind,
    val metricId: String?,
    val detail: String,
)
