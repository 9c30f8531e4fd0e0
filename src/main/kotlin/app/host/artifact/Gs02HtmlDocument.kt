/*
 * Renders an artifact specification and its content model into one self-contained HTML string with
 * embedded A4 page styling. The parts come in a fixed order: title and subtitle, a key-indicator
 * table when metrics exist, each section, each data table with its optional caption, images whose
 * files exist, then a claims register when claims exist. Every text taken from spec or content
 * passes through esc before it is appended, while markup and the stylesheet are written literally.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import java.io.File

/**
 * GS-02 source-HTML document: one <h1>, <h2> section headings, body
 * paragraphs, simple <table> elements, <img> references and a trailing
 * evidence/claims register. Images are referenced by file name only.
 */
object Gs02HtmlDocument {

    fun build(
        spec: ArtifactSpecification,
        content: ArtifactContentModel,
        baseDir: File,
    ): String = buildString {
        // The class names styled here (kpi, data, figure, caption, claims, unknown) match those in
        // the body markup below, so renaming one side means renaming the other.
        append("<html><head><meta charset=\"UTF-8\"/><style>")
        append(
            """
@page { size: A4; margin: 56pt; }
body { font-family: sans-serif; font-size: 10pt; color: #212529; line-height: 1.45; }
h1 { font-size: 18pt; margin: 0 0 4pt 0; color: #0b3050; }
h2 { font-size: 13pt; margin: 14pt 0 4pt 0; color: #14497c; border-bottom: 1pt solid #c8d6e4; padding-bottom: 2pt; }
.subtitle { color: #5b6770; font-size: 9pt; margin-bottom: 10pt; }
.kpi { width: 100%; border-collapse: collapse; margin: 6pt 0; }
.kpi th, .kpi td { border: 0.5pt solid #b9c8d6; padding: 4pt 6pt; text-align: left; }
.kpi th { background: #eef3f8; font-size: 9pt; }
.kpi td { font-size: 10pt; }
.unknown { color: #9c4a00; font-weight: bold; }
.section-body { margin: 4pt 0 8pt 0; }
table.data { width: 100%; border-collapse: collapse; margin: 6pt 0; page-break-inside: auto; }
table.data th, table.data td { border: 0.5pt solid #b9c8d6; padding: 3pt 5pt; font-size: 9pt; }
table.data th { background: #eef3f8; }
table.data tr { page-break-inside: avoid; }
.figure { margin: 8pt 0; text-align: center; }
.figure img { max-width: 483pt; }
.caption { font-size: 8.5pt; color: #5b6770; margin-top: 2pt; }
.claims { font-size: 8.5pt; color: #37414a; margin-top: 10pt; border-top: 1pt solid #c8d6e4; padding-top: 6pt; }
.claims li { margin-bottom: 2pt; }
            """.trimIndent()
        )
        append("</style></head><body>")

        append("<h1>").append(esc(spec.title)).append("</h1>")
        append("<div class=\"subtitle\">").append(esc(spec.purpose))
            .append(" — controlled runtime proof artifact; contains no real customer data.</div>")

        if (content.metrics.isNotEmpty()) {
            append("<h2>Key financial indicators</h2>")
            append("<table class=\"kpi\"><tr><th>Metric</th><th>Value</th><th>Period</th></tr>")
            for (m in content.metrics) {
                // Value and currency share one cell, and unit is used when currency is null. For
                // example, a value printing as 1200.5 with currency EUR gives "1200.5 EUR". A null
                // period shows as an em dash.
                append("<tr><td>").append(esc(m.label))
                    .append("</td><td>").append(esc(m.value.toString()))
                    .append(" ").append(esc(m.currency ?: m.unit))
                    .append("</td><td>").append(esc(m.period ?: "—"))
                    .append("</td></tr>")
            }
            append("</table>")
        }

        for (section in content.sections) {
            append("<h2>").append(esc(section.heading)).append("</h2>")
            // Blank bodies, including whitespace-only ones, appear as a highlighted UNKNOWN marker
            // instead of an empty block.
            if (section.body.isBlank()) {
                append("<div class=\"section-body unknown\">UNKNOWN — declared, not estimated.</div>")
            } else {
                append("<div class=\"section-body\">").append(esc(section.body)).append("</div>")
            }
        }

        for (table in content.tables) {
            append("<table class=\"data\"><tr>")
            // Header and row cells are written as given, and rows shorter or longer than the
            // header are neither padded nor checked.
            for (h in table.header) append("<th>").append(esc(h)).append("</th>")
            append("</tr>")
            for (row in table.rows) {
                append("<tr>")
                for (cell in row) append("<td>").append(esc(cell)).append("</td>")
                append("</tr>")
            }
            append("</table>")
            // The caption follows its table, outside the table element.
            table.caption?.let { append("<div class=\"caption\">").append(esc(it)).append("</div>") }
        }

        for (image in content.images) {
            // A relative contentRef is resolved against the process working directory for the
            // existence check.
            val file = File(image.contentRef)
            // A missing file drops both the figure and its caption, leaving no marker.
            if (!file.exists()) continue
            append("<div class=\"figure\"><img src=\"")
                .append(esc(file.name)).append("\"/></div>")
            append("<div class=\"caption\">").append(esc(image.altText)).append("</div>")
        }

        if (content.claims.isNotEmpty()) {
            append("<div class=\"claims\"><b>Evidence &amp; claims register</b><ul>")
            for (claim in content.claims) {
                append("<li>").append(esc(claim.text))
                // A claim with no evidence references is flagged [unsupported]. Otherwise its
                // references are joined, as in [evidence: E1, E2].
                if (claim.evidenceRefs.isEmpty()) {
                    append(" <span class=\"unknown\">[unsupported]</span>")
                } else {
                    append(" <span>[evidence: ").append(esc(claim.evidenceRefs.joinToString(", ")))
                        .append("]</span>")
                }
                append("</li>")
            }
            append("</ul></div>")
        }
        append("</body></html>")
    }

    /**
     * Escapes the four characters that could break element text or a double-quoted attribute, so
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The 16 extra capacity leaves room for a few
     * entity expansions before the builder grows.
     */
    private fun esc(s: String): String = buildString(s.length + 16) {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            else -> append(c)
        }
    }
}
