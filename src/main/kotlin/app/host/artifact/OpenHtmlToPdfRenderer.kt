/*
 * Renders a specification and its content to a PDF file named after the specification id in
 * artifactStoreDir, then reads the file back. From those bytes it takes the page count and the
 * hash for the returned RenderOutput, along with the file's absolute path. A second render of the
 * same specification id overwrites the earlier file.
 */
package app.host.artifact

import app.shared.domain.ArtifactContentModel
import app.shared.domain.ArtifactSpecification
import app.shared.domain.TenantContext
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.io.File
import java.io.FileOutputStream
import org.apache.pdfbox.pdmodel.PDDocument

/**
 * Renders ArtifactContentModel to a PDF using openhtmltopdf (PDFBox-backed),
 * in-process. Page count is read back from the produced PDF.
 */
class OpenHtmlToPdfRenderer(
    private val artifactStoreDir: File
) : ArtifactRenderer {
    override val rendererId: String = "openhtmltopdf"
    override val rendererVersion: String = "1.0.10"

    override fun render(ctx: TenantContext, spec: ArtifactSpecification, content: ArtifactContentModel): RenderOutput {
        // The mkdirs result is ignored; a directory that cannot be created shows up as a failure
        // when the output stream is opened.
        artifactStoreDir.mkdirs()
        val outFile = File(artifactStoreDir, "${spec.specificationId}.pdf")

        val html = Gs02HtmlDocument.build(spec, content, artifactStoreDir)

        FileOutputStream(outFile).use { os ->
            PdfRendererBuilder()
                .useFastMode()
                .withHtmlContent(html, artifactStoreDir.toURI().toString())
                .toStream(os)
                .run()
        }

        val bytes = outFile.readBytes()
        // The page count is taken from the produced bytes, not from the renderer, so it reflects
        // the PDF as written.
        val pageCount = PDDocument.load(bytes).use { it.numberOfPages }
        return RenderOutput(
            pageCount = pageCount,
            contentHash = DeterministicLayoutRenderer.sha256(String(bytes, Charsets.ISO_8859_1)),
            documentRef = outFile.absolutePath
        )
    }
}
