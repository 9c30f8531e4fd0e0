/*
 * Plain content model with no serializer. Every list defaults to empty, so a model can be built
 * from any subset of sections, tables, images, metrics and claims.
 */
package app.shared.domain

/** The content-generator output that a renderer lays out. */
data class ArtifactContentModel(
    val sections: List<Section> = emptyList(),
    val tables: List<Table> = emptyList(),
    val images: List<Image> = emptyList(),
    val metrics: List<Metric> = emptyList(),
    val claims: List<Claim> = emptyList(),
) {
    data class Section(
        val heading: String,
        val body: String,
    )

    /**
     * Each row is a list of cell strings; the caption is optional.
     */
    data class Table(
        val header: List<String>,
        val rows: List<List<String>>,
        val caption: String? = null,
    )

    data class Image(
        val contentRef: String,
        val altText: String,
    )

    /**
     * A metric's value is a Double with a required unit; currency and period default to null, and
     * componentMetricIds defaults to empty.
     */
    data class Metric(
        val metricId: String,
        val label: String,
        val value: Double,
        val unit: String,
        val currency: String? = null,
        val period: String? = null,
        val componentMetricIds: List<String> = emptyList(),
    )

    /**
     * A claim holds its text, a material flag and evidence references, which are empty unless
     * given.
     */
    data class Claim(
        val claimId: String,
        val text: String,
        val material: Boolean,
        val evidenceRefs: List<String> = emptyList(),
    )
}
