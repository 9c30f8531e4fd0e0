/*
 * Checks the assessment maturity report renderer against a fixture snapshot. A render yields HTML
 * with a digest over it, a render-profile digest, and a PDF with one page for each sheet section
 * in the HTML and the terms on the last page, and a second render must produce identical bytes.
 * The other test feeds snapshots tampered one field at a time and expects each to be refused with
 * its exact message.
 */
package app.host.artifact

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class AssessmentMaturityReportRendererTest {
    @Test
    fun `renders a hashed snapshot to HTML and a reproducible PDF with one page a sheet and the terms last`() {
        val snapshot = ReportSnapshotFixture.snapshotJson()
        val output = AssessmentMaturityReportRenderer().render(snapshot)
        val html = output.htmlBytes.toString(Charsets.UTF_8)
        // Sheets are counted by their opening section tag; the PDF and the reported page count
        // must both match that number.
        val sheets = Regex("<section class=\"sheet").findAll(html).count()
        assertEquals(ReportSnapshotFixture.sha256(html), output.htmlDigest)
        // 64 characters is the length of a hex SHA-256 digest.
        assertEquals(64, output.renderProfileDigest.length)
        PDDocument.load(output.pdfBytes).use { pdf ->
            assertEquals(sheets, pdf.numberOfPages)
            assertEquals(sheets, output.pageCount)
            assertEquals("Vantley", pdf.documentInformation.author)
            // Text is extracted one page at a time, so that each page can be checked on its own
            // for content and position.
            val pages = (1..pdf.numberOfPages).map { n -> PDFTextStripper().apply { startPage = n; endPage = n }.getText(pdf) }
            assertTrue(pages.all { it.isNotBlank() })
            assertTrue("Northwind Freight Ltd" in pages.first())
            // Uppercasing and stripping whitespace first means line breaks from text extraction
            // cannot hide the heading.
            assertTrue(pages.last().uppercase().replace(Regex("\\s"), "").contains("TERMS,LIMITATIONS&USE"))
            listOf("Route optimiser", "AI incident response", "Model inventory", "Customer data in public chatbots", "Claims triage",
                "Stand up AI incident response", "NIST AI RMF", "Optimiser has no owner", "Copilot, ChatGPT", "Not recorded")
                .forEach { text -> assertTrue(pages.any { text in it }, text) }
        }
        // A fresh renderer instance must reproduce the HTML and PDF byte for byte.
        val again = AssessmentMaturityReportRenderer().render(snapshot)
        assertArrayEquals(output.htmlBytes, again.htmlBytes)
        assertArrayEquals(output.pdfBytes, again.pdfBytes)
    }

    @Test
    fun `refuses a snapshot whose schema, digest, semantic hash or terms link cannot be trusted`() {
        val renderer = AssessmentMaturityReportRenderer()
        // Each snapshot changes one thing: an unsupported schema version, a data digest or a
        // semantic hash that no longer matches the data, or a terms link to another target. Each
        // must throw IllegalArgumentException with exactly the mapped message.
        mapOf(
            ReportSnapshotFixture.snapshotJson(schemaVersion = 3) to "assessment report snapshot schema is unsupported",
            ReportSnapshotFixture.snapshotJson(reportDataDigest = "0".repeat(64)) to "assessment report data digest does not match the immutable snapshot",
            ReportSnapshotFixture.snapshotJson(reportDataHash = "0".repeat(64)) to "assessment report semantic hash does not match the resolved report data",
            ReportSnapshotFixture.snapshotJson(ReportSnapshotFixture.reportData(termsUrl = "https://elsewhere.example/terms")) to
                "assessment report terms link is not the approved target",
        ).forEach { (snapshot, message) ->
            assertEquals(message, assertThrows<IllegalArgumentException> { renderer.render(snapshot) }.message)
        }
    }
}
