package app.host.artifact

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Deterministic PDFBox/OpenHTMLToPDF renderer.
 */
class AssessmentMaturityReportRenderer {
    fun render(canonicalInputJson: String): AssessmentMaturityReportRenderOutput {
        val htmlBytes = canonicalHtml(canonicalInputJson)
        val html = htmlBytes.toString(StandardCharsets.UTF_8)
        check(html.toByteArray(StandardCharsets.UTF_8).contentEquals(htmlBytes)) { "canonical report HTML is not stable UTF-8" }
        check(!EXTERNAL_RESOURCE.containsMatchIn(html)) { "canonical report HTML may not contain external resources" }
        validateLinks(html)
        val expectedPages = PAGE_MARKER.findAll(html).count()
        require(expectedPages > 0) { "canonical report HTML has no report pages" }
        val pdfBytes = normalizePdfMetadata(
            ByteArrayOutputStream().use { renderedPdf ->
                PdfRendererBuilder()
                    .useFastMode()
                    .withHtmlContent(html, null)
                    .toStream(renderedPdf)
                    .run()
                val rawPdf = renderedPdf.toByteArray()
                return@use rawPdf
            },
            htmlDigest = sha256(htmlBytes),
        )
        // Verifies the page count, the searchable text and that the terms page comes last.
        val pages = PDDocument.load(pdfBytes).use { document ->
            require(document.numberOfPages == expectedPages) { "rendered assessment report page count drifted from canonical HTML" }
            val fullText = PDFTextStripper().getText(document)
            require(fullText.isNotBlank()) { "rendered assessment report text is not searchable" }
            val terms = PDFTextStripper().apply {
                startPage = document.numberOfPages
                endPage = document.numberOfPages
            }.getText(document)
                .replace(Regex("\\s+"), " ")
                .replace(" ", "")
                .uppercase()
            require(terms.contains("TERMS,LIMITATIONS&USE")) {
                "terms, limitations and use must be the final report page"
            }
            document.numberOfPages
        }
        return AssessmentMaturityReportRenderOutput(
            htmlBytes, pdfBytes, sha256(htmlBytes), sha256(pdfBytes), RENDER_PROFILE_DIGEST, pages,
        )
    }
    companion object {
        private const val RENDER_PROFILE_DIGEST = "sha256:92a31dfb20c54d4545e5e2d5cf67662cad6aa2b8313f31b6b0823d39c97f89ef"
        private val PAGE_MARKER = Regex("id=\"report_page_\\d+_")
        private val EXTERNAL_RESOURCE =
            Regex("(?i)<(?:script|link|iframe|object|embed|audio|video)\\b|\\s(?:href|src|srcset|data|poster)\\s*=\\s*(?:[\"']https?://|url\\(\\s*[\"']?https?://|[\"']//|url\\(\\s*[\"']?//|[\"']?(?:data|blob):)")
    }
}
