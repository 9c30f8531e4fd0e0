/*
 * Turns a JSON report snapshot into a fixed, multi-page HTML document and then into a PDF, and
 * throws instead of producing output when any check fails. canonicalHtml parses the snapshot and
 * verifies its schema version, the raw report-data digest, the semantic hash, the report identity,
 * the title and the link targets. It then builds an ordered list of PageSpec values from the
 * decoded data and writes each one as a sheet section under a single stylesheet. render takes
 * those HTML bytes and rejects remote resources and unapproved links, converts the HTML with
 * OpenHTMLToPDF and fixes the PDF metadata. It then reloads the PDF with PDFBox to confirm the
 * page count, the searchable text and a terms page at the end. The page builders share only the
 * decoded AssessmentReportData and the escape, link and format helpers, and the class holds no
 * mutable state between calls.
 */
package app.host.artifact

import app.shared.contracts.report.AssessmentReportAction
import app.shared.contracts.report.AssessmentReportActionHorizon
import app.shared.contracts.report.AssessmentReportAiControlStatus
import app.shared.contracts.report.AssessmentReportAiEstateItem
import app.shared.contracts.report.AssessmentReportControl
import app.shared.contracts.report.AssessmentReportControlStatus
import app.shared.contracts.report.AssessmentReportData
import app.shared.contracts.report.AssessmentReportDataContract
import app.shared.contracts.report.AssessmentReportDetailedFinding
import app.shared.contracts.report.AssessmentReportDocumentStatus
import app.shared.contracts.report.AssessmentReportDomainSignal
import app.shared.contracts.report.AssessmentReportHumanReviewStatus
import app.shared.contracts.report.AssessmentReportMaturityDomain
import app.shared.contracts.report.AssessmentReportOpportunity
import app.shared.contracts.report.AssessmentReportPriority
import app.shared.contracts.report.AssessmentReportQuestionnaireResponse
import app.shared.contracts.report.AssessmentReportRisk
import app.shared.contracts.report.AssessmentReportStandard
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.cos.COSString
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper

/**
 * Deterministic PDFBox/OpenHTMLToPDF renderer.
 */
class AssessmentMaturityReportRenderer {
    /**
     * Returns the HTML bytes, the PDF bytes, the SHA-256 hex of each, the fixed render-profile
     * digest and the verified page count. Every check throws instead of returning partial output,
     * so a caller gets all six values or an exception. The HTML checks here use check, which
     * raises IllegalStateException, while the page-count and text checks use require, which raises
     * IllegalArgumentException.
     */
    fun render(canonicalInputJson: String): AssessmentMaturityReportRenderOutput {
        // All validation of the snapshot itself happens inside canonicalHtml; the steps below only
        // inspect the generated HTML and PDF.
        val htmlBytes = canonicalHtml(canonicalInputJson)
        val html = htmlBytes.toString(StandardCharsets.UTF_8)
        // Decoding and re-encoding must give back identical bytes, because any malformed UTF-8
        // sequence would be replaced during decoding and so fail this comparison.
        check(html.toByteArray(StandardCharsets.UTF_8).contentEquals(htmlBytes)) { "canonical report HTML is not stable UTF-8" }
        // Any link, script, iframe or object tag, or any src attribute or CSS url() pointing at an
        // http, https or protocol-relative address, stops rendering before the PDF engine could
        // fetch it.
        check(!EXTERNAL_RESOURCE.containsMatchIn(html)) { "canonical report HTML may not contain external resources" }
        // Every href must be an approved target or an in-page anchor, such as the navigation links
        // to #summary.
        validateLinks(html)
        // Counts the sheet sections so the PDF page count can be compared with it later. Each
        // section is meant to fill exactly one A4 page, so a section whose content overflows onto
        // a second page makes the later comparison fail.
        val expectedPages = PAGE_MARKER.findAll(html).count()
        // Zero sections would mean the page list was empty, and the terms-last check in
        // canonicalHtml already requires at least one page.
        require(expectedPages > 0) { "canonical report HTML has no report pages" }
        // The raw PDF goes through metadata normalisation before anything is hashed, so the PDF
        // digest in the output covers the normalised bytes, not the renderer's first output.
        val pdfBytes = normalizePdfMetadata(
            ByteArrayOutputStream().use { renderedPdf ->
                PdfRendererBuilder()
                    .useFastMode()
                    .withHtmlContent(html, null)
                    .toStream(renderedPdf)
                    .run()
                // The stream is read only after run() has finished writing the whole document.
                renderedPdf.toByteArray()
            },
            htmlDigest = sha256(htmlBytes),
        )
        // Verifies the page count, the searchable text and that the terms page comes last.
        val pages = PDDocument.load(pdfBytes).use { document ->
            require(document.numberOfPages == expectedPages) { "rendered assessment report page count drifted from canonical HTML" }
            // Extracts text from every page; a blank result means the PDF has no text layer that
            // could be searched.
            val fullText = PDFTextStripper().getText(document)
            require(fullText.isNotBlank()) { "rendered assessment report text is not searchable" }
            // PDFTextStripper counts pages from one, so setting both the start and the end to
            // numberOfPages extracts only the final page.
            val terms = PDFTextStripper().apply {
                startPage = document.numberOfPages
                endPage = document.numberOfPages
            }.getText(document)
                .replace(Regex("\\s+"), " ")
                .replace(" ", "")
                .uppercase()
            // Whitespace is collapsed, then all spaces are removed and the text is upper-cased.
            // The eyebrow "Terms, Limitations & Use" therefore becomes TERMS,LIMITATIONS&USE,
            // whatever line breaks or letter spacing the text layer holds.
            require(terms.contains("TERMS,LIMITATIONS&USE")) {
                "terms, limitations and use must be the final report page"
            }
            // The checked page count, not the count of sections in the HTML, becomes the page
            // count that is returned.
            document.numberOfPages
        }
        // The HTML digest returned here is the same value that normalizePdfMetadata wrote into the
        // PDF trailer ID.
        return AssessmentMaturityReportRenderOutput(
            htmlBytes, pdfBytes, sha256(htmlBytes), sha256(pdfBytes), RENDER_PROFILE_DIGEST, pages,
        )
    }

    /**
     * Renders a canonical report snapshot as UTF-8 HTML after checking its schema version, both
     * digests, the report identity and the approved links.
     */
    fun canonicalHtml(canonicalInputJson: String): ByteArray {
        // An array or a bare value is rejected here, while malformed JSON throws from the parser
        // itself.
        val root = json.parseToJsonElement(canonicalInputJson) as? JsonObject ?: throw IllegalArgumentException("assessment report snapshot must be a JSON object")
        // A missing or non-integer schemaVersion gives null, which is never in the supported set,
        // so both cases fail the same way.
        require(root["schemaVersion"]?.jsonPrimitive?.intOrNull in SUPPORTED_SNAPSHOT_SCHEMA_VERSIONS) { "assessment report snapshot schema is unsupported" }
        // reportData is kept as a raw element so that its digest is taken before any decoding into
        // the typed model.
        val reportDataElement = root["reportData"] ?: throw IllegalArgumentException("assessment report snapshot has no resolved report data")
        // The digest is compared by the primitive's text content, so it must be the lowercase hex
        // string that sha256 produces.
        val expectedDigest = root["reportDataDigest"]?.jsonPrimitive?.content ?: throw IllegalArgumentException("assessment report snapshot has no report-data digest")
        // The raw element is re-encoded in the contract's canonical form and hashed. The stored
        // digest must match that hash, so any change to reportData after the digest was recorded
        // is refused.
        require(sha256(AssessmentReportDataContract.encodeElement(reportDataElement).toByteArray(Charsets.UTF_8)) == expectedDigest) { "assessment report data digest does not match the immutable snapshot" }
        // Decoding happens only after the raw digest has matched.
        val reportData = AssessmentReportDataContract.decode(reportDataElement)
        // The top-level reportId must equal the one inside the decoded data, which binds the
        // snapshot envelope to its content.
        require(root["reportId"]?.jsonPrimitive?.content == reportData.report.reportId) { "assessment report identity does not match the immutable snapshot" }
        // Only one report title is accepted, and the cover heading is hard-coded to show that same
        // title.
        require(reportData.report.title == "AI Maturity & Governance Assessment") { "assessment report title is unsupported" }
        // The terms link may be either of two accepted targets, and the terms page chooses its
        // visible label by which one is bound.
        require(
            reportData.report.termsUrl == "https://vantley.example/terms" ||
                reportData.report.termsUrl == "http://127.0.0.1:5173/controlled-terms/VANTLEY-B2B-2026-10-01-DRAFT-3.txt",
        ) { "assessment report terms link is not the approved target" }
        // These exact-value checks are stricter than link(), which accepts any member of
        // APPROVED_LINKS.
        require(reportData.report.privacyUrl == "https://vantley.example/privacy") { "assessment report privacy link is not the approved target" }
        require(reportData.report.publicSiteUrl == "https://vantley.example") { "assessment report public-site link is not the approved target" }
        // A missing semantic hash is a hard failure, not a skipped check.
        val hash = reportData.provenance.reportDataHash ?: throw IllegalArgumentException("assessment report data has no semantic hash")
        // The semantic hash covers the report data with the hash field itself cleared.
        val unhashed = reportData.copy(
            provenance = reportData.provenance.copy(reportDataHash = null),
        )
        // The hash is checked against the decoded copy with its own field cleared, so it covers
        // the data as this renderer reads it, not only the raw JSON bytes checked above.
        val encodedUnhashed = AssessmentReportDataContract.encode(unhashed)
        require(sha256(encodedUnhashed.toByteArray(Charsets.UTF_8)) == hash) { "assessment report semantic hash does not match the resolved report data" }
        // The page order is fixed by pages(); only the number of continuation pages changes with
        // the data.
        val pages = pages(reportData)
        // Enforces the terms-last rule on the page list itself, and render checks it again on the
        // rendered PDF.
        require(pages.lastOrNull()?.id == "terms") { "terms, limitations and use must be the final report page" }
        val html = buildString {
            // The whole title string is escaped, so an organisation name containing < or & cannot
            // break the head markup.
            append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/><title>")
                .append(escape("${reportData.report.title} | ${reportData.organisation.displayName}"))
                .append("</title><style>")
                .append(STYLES)
                .append("</style></head><body>")
            // The navigation bar sits outside every sheet section, so PAGE_MARKER does not count
            // it as a page, and STYLES hides it under @media print.
            append("<nav class=\"screenbar\"><span>VANTLEY</span>")
            // Each target matches the id of the first page in its group as set in pages(), for
            // example risk for the first risk page. Not every page id has an entry here.
            listOf(
                "#summary" to "Executive summary",
                "#maturity" to "Maturity",
                "#scoring" to "Scoring",
                "#landscape" to "AI landscape",
                "#governance" to "Governance",
                "#technology" to "Technology",
                "#risk" to "Risk",
                "#standards" to "Standards",
                "#responses" to "Responses",
                "#method" to "Methodology",
                "#terms" to "Terms",
            ).forEach { (target, label) -> append("<a href=\"").append(target).append("\">").append(escape(label)).append("</a>") }
            append("</nav><main class=\"report\">")
            // Page numbers start at one, and every page counts toward the total shown in the
            // footers, including the cover, which prints no footer.
            pages.forEachIndexed { index, page -> appendPage(page, index + 1, pages.size, reportData) }
            append("</main></body></html>")
        }
        // Encoded as UTF-8 to match the meta charset declared in the head.
        return html.toByteArray(Charsets.UTF_8)
    }

    /**
     * Builds the fixed page sequence: cover, summary, maturity, scoring and signals first, then
     * one or more pages for each list section, the roadmap, standards, findings and questionnaire,
     * and finally methodology and terms. Each list is split into chunks sized for one A4 sheet,
     * and an empty list still yields one page whose body explains that the data is unavailable.
     * For example, 25 AI estate items give chunks of 11, 11 and 3, which become pages with the ids
     * landscape, landscape-2 and landscape-3.
     */
    private fun pages(data: AssessmentReportData): List<PageSpec> = buildList {
        add(coverPage(data)); add(summaryPage(data)); add(maturityPage(data)); add(scoringPage(data)); add(signalsPage(data))
        data.aiEstate.chunkedOrEmpty(11).forEachIndexed { i, rows -> add(aiEstatePage(data, rows, i)) }
        data.governanceControls.chunkedOrEmpty(9).forEachIndexed { i, rows -> add(controlPage("governance", "Governance", rows, i)) }
        data.technologyControls.chunkedOrEmpty(12).forEachIndexed { i, rows -> add(controlPage("technology", "Technology & Security", rows, i)) }
        data.risks.chunkedOrEmpty(6).forEachIndexed { i, rows -> add(riskPage(data, rows, i)) }
        data.opportunities.chunkedOrEmpty(6).forEachIndexed { i, rows -> add(opportunityPage(data, rows, i)) }
        data.actions.chunkedOrEmpty(7).forEachIndexed { i, rows -> add(actionsPage(rows, i)) }
        // The roadmap is always exactly one page, and it receives the full action list, not a
        // chunk.
        add(roadmapPage(data.actions))
        // Only the chunk goes to the body; standardsPage still reads data.standards for the title
        // and the benchmark card.
        data.standards.chunkedOrEmpty(6).forEachIndexed { i, rows -> add(standardsPage(data, rows, i)) }
        // Detailed findings are not chunked: each finding gets its own page, and only an empty
        // list falls back to a single placeholder page.
        if (data.detailedFindings.isEmpty()) add(emptyDetailedFindingsPage())
        else data.detailedFindings.forEachIndexed { i, finding -> add(detailedFindingPage(finding, i)) }
        data.questionnaireResponses.chunkedOrEmpty(4).forEachIndexed { i, rows -> add(questionnairePage(rows, i)) }
        // Terms must stay last, because both canonicalHtml and render reject output where it is
        // not.
        add(methodologyPage(data)); add(termsPage(data))
    }

    /**
     * The cover is built as raw content with hasStandardHeader set to false, so appendPage writes
     * no brand row, section heading or footer for it. The organisation name, date, confidentiality
     * label and report ID are escaped, and the three links go through link(), so each one must be
     * an approved target.
     */
    private fun coverPage(data: AssessmentReportData) = PageSpec(
        "cover",
        content = buildString {
            append("""<div class="cover-head"><span class="wordmark">VANTLEY</span><span class="principles">PEOPLE / EVIDENCE / PROGRESS</span></div><div class="cover-rule"></div>""")
            append("""<div class="cover-copy"><div class="cover-kicker">ASSESSMENT REPORT</div><div class="cover-accent"></div><h1>AI Maturity &amp;<br/>Governance Assessment</h1><div class="cover-client">""").append(escape(data.organisation.displayName)).append("</div>")
            // The date line is left out entirely when no assessment date label is recorded.
            data.report.assessmentDateLabel?.let { append("""<div class="cover-date">""").append(escape(it)).append("</div>") }
            append("""<div class="cover-review">EVIDENCE-LED ASSESSMENT · """).append(escape(reviewLabel(data))).append("</div></div>")
            append("""<div class="cover-graphic" aria-hidden="true"><span class="rail r1"></span><span class="rail r2"></span><span class="rail r3"></span><span class="cross c1"></span><span class="cross c2"></span><span class="node n1"></span><span class="node n2"></span><span class="node n3"></span><span class="graphic-copy">ASSESS<br/>ALIGN<br/>STRENGTHEN<br/>PROGRESS</span></div>""")
            // A missing confidentiality label falls back to Confidential, as it does in the
            // footer.
            append("""<div class="cover-meta"><span>""").append(escape(data.report.confidentialityLabel ?: "Confidential")).append("<br/>Report ID ").append(escape(data.report.reportId)).append("</span><span>")
            append(link(data.report.publicSiteUrl, "vantley.example")).append(" &#160; ").append(link(data.report.termsUrl, "Terms")).append(" &#160; ").append(link(data.report.privacyUrl, "Privacy")).append("</span></div>")
        },
        hasStandardHeader = false,
        className = "cover-sheet dark",
    )

    /**
     * Each page builder pairs fixed header text with a body lambda. The lambda runs against the
     * StringBuilder that standardPage creates, so this call resolves to the same-named helper
     * whose receiver is that StringBuilder. The headline comes from the data and is escaped later
     * by appendPage.
     */
    private fun summaryPage(data: AssessmentReportData) = standardPage(
        "summary", eyebrow = "Executive assessment", title = data.executiveSummary.headline,
        subtitle = "The result below is assembled only from the immutable assessment snapshot and its governed scoring record.",
    ) {
        summaryPage(data)
    }

    /**
     * The title counts the domains; for example, 6 domains give "6 weighted domains with visible
     * contribution."
     */
    private fun maturityPage(data: AssessmentReportData) = standardPage(
        "maturity", eyebrow = "Maturity profile", title = "${data.maturity.domains.size} weighted domains with visible contribution.",
        subtitle = "Domain scores, weights and weighted contributions come from the resolved report-data snapshot.",
    ) {
        maturityPage(data)
    }

    /**
     * The class name is passed by position, which makes this one of the dark pages. As a result,
     * "Weighted scoring" fills the eyebrow slot and the next argument becomes the title.
     */
    private fun scoringPage(data: AssessmentReportData) = standardPage(
        "scoring", "dark analytics", "Weighted scoring", "Every point has a visible source and weight.",
        subtitle = "The aggregate is the sum of weighted domain contributions. Evidence confidence remains separate.",
    ) {
        scoringPage(data)
    }

    /**
     * Fixed header text only; the body helper computes the five signals from the data.
     */
    private fun signalsPage(data: AssessmentReportData) = standardPage(
        "signals", eyebrow = "What the governed record shows", title = "Signals that matter beyond the headline score.",
        subtitle = "Each signal below is calculated directly from report data; no illustrative finding is substituted.",
    ) {
        signalsPage(data)
    }

    /**
     * The first chunk takes the landscape id that the navigation bar links to. Later chunks get
     * landscape-2, landscape-3 and so on, and partLabel marks them as continued.
     */
    private fun aiEstatePage(data: AssessmentReportData, items: List<AssessmentReportAiEstateItem>, index: Int) = standardPage(
        if (index == 0) "landscape" else "landscape-${index + 1}", eyebrow = partLabel("AI landscape", index),
        title = "The AI estate is broader than a licence list.",
        subtitle = "Products and pathways retain their recorded ownership, use-case, classification and control state.",
    ) {
        aiEstatePage(items, data)
    }

    /**
     * Serves both the governance and the technology sections. The id decides the title here and
     * the layout in the body helper.
     */
    private fun controlPage(id: String, titlePrefix: String, controls: List<AssessmentReportControl>, index: Int) = standardPage(
        if (index == 0) id else "$id-${index + 1}", eyebrow = partLabel(titlePrefix, index),
        title = if (id == "governance") "Controls are established only when operation and evidence are recorded."
        else "Technology controls remain readable without losing technical provenance.",
        subtitle = "Status and confidence are separate so a stated control is not presented as verified evidence.",
    ) {
        controlPage(controls, titlePrefix, id)
    }

    /**
     * The title counts every risk in the report, not just this chunk, so each continuation page
     * repeats the same total. One risk reads "1 governed risk" and three read "3 governed risks".
     */
    private fun riskPage(data: AssessmentReportData, risks: List<AssessmentReportRisk>, index: Int) = standardPage(
        if (index == 0) "risk" else "risk-${index + 1}", eyebrow = partLabel("Risk", index),
        title = if (data.risks.isEmpty()) "No governed per-risk register is bound to this report."
        else "${data.risks.size} governed ${noun(data.risks.size, "risk")} retain traceable severity.",
        subtitle = "Likelihood and impact are plotted only when a governed quantitative assessment exists.",
    ) {
        riskPage(risks)
    }

    /**
     * Another dark page. Like riskPage, its title counts every opportunity in the report, not just
     * the chunk on this page.
     */
    private fun opportunityPage(data: AssessmentReportData, opportunities: List<AssessmentReportOpportunity>, index: Int) = standardPage(
        if (index == 0) "opportunity" else "opportunity-${index + 1}", "dark analytics",
        partLabel("Opportunity", index),
        if (data.opportunities.isEmpty()) "No governed value-readiness opportunity model is bound to this report."
        else "${data.opportunities.size} governed ${noun(data.opportunities.size, "opportunity")} retain finding lineage.",
        subtitle = "Value and readiness are plotted only when the report snapshot contains governed coordinates.",
    ) {
        opportunityPage(opportunities)
    }

    /**
     * This title depends on the chunk, not the whole list. The chunk is empty only when the report
     * has no actions, because chunkedOrEmpty never makes an empty chunk from a non-empty list.
     */
    private fun actionsPage(actions: List<AssessmentReportAction>, index: Int) = standardPage(
        if (index == 0) "actions" else "actions-${index + 1}", eyebrow = partLabel("Priority actions", index),
        title = if (actions.isEmpty()) "No structured, owned action plan is bound to this report."
        else "Actions retain priority, assignment state and source lineage.",
        subtitle = "Unassigned owners and unscheduled actions are shown explicitly, never inferred.",
    ) {
        actionsPage(actions)
    }

    /**
     * The title switches on the full action list, which is the same list the body lays out by
     * horizon.
     */
    private fun roadmapPage(actions: List<AssessmentReportAction>) = standardPage(
        "roadmap", eyebrow = "Execution sequence",
        title = if (actions.isEmpty()) "A 90-day roadmap is not inferred without structured actions."
        else "Control first. Prove value in parallel.",
        subtitle = "Roadmap lanes are populated only from governed action horizons; unscheduled actions remain separate.",
    ) {
        renderRoadmapPage(actions)
    }

    /**
     * data.standards decides the title, while the chunk decides which cards this page shows.
     */
    private fun standardsPage(data: AssessmentReportData, standards: List<AssessmentReportStandard>, index: Int) = standardPage(
        if (index == 0) "standards" else "standards-${index + 1}", eyebrow = partLabel("Industry standards alignment", index),
        title = if (data.standards.isEmpty()) "No canonical standards mapping is bound to this report."
        else "Mapped themes are visible without implying certification.",
        subtitle = "Coverage percentages appear only when a governed denominator and mapping version are recorded.",
    ) {
        renderStandardsPage(standards, data)
    }

    /**
     * Used only when the report carries no detailed findings at all.
     */
    private fun emptyDetailedFindingsPage() = standardPage(
        "detailed-findings", eyebrow = "Detailed findings",
        title = "No structured detailed-finding authority is bound to this report.",
        subtitle = "Flat CISO findings are preserved in the assessment record but are not expanded into invented lineage or remediation fields.",
    ) {
        renderEmptyDetailedFindingsPage()
    }

    /**
     * The page id comes from the finding id through escapeId, and the priority and confidence enum
     * names are turned into words. For example, HIGH and MEDIUM give "High priority · Medium
     * confidence".
     */
    private fun detailedFindingPage(finding: AssessmentReportDetailedFinding, index: Int) = standardPage(
        "finding-" + escapeId(finding.id), eyebrow = "Detailed finding ${index + 1}", title = finding.title,
        subtitle = label(finding.priority.name) + " priority · " + label(finding.confidence.name) + " confidence",
    ) {
        renderDetailedFindingPage(finding)
    }

    /**
     * Each questionnaire chunk holds up to four responses, and the first chunk takes the responses
     * id used by the navigation bar.
     */
    private fun questionnairePage(responses: List<AssessmentReportQuestionnaireResponse>, index: Int) = standardPage(
        if (index == 0) "responses" else "responses-${index + 1}", eyebrow = partLabel("Questionnaire appendix", index),
        title = "Answers remain visible behind every conclusion.",
        subtitle = "Every rendered response preserves the question, answer, comment, classification, score impact, confidence and evidence lineage.",
    ) {
        renderQuestionnairePage(responses)
    }

    /**
     * Always a single page, placed just before the terms page.
     */
    private fun methodologyPage(data: AssessmentReportData) = standardPage(
        "method", eyebrow = "Methodology & provenance",
        title = "The score is explainable. The evidence stays attached.",
        subtitle = "Respondent statements, assessment classifications, evidence confidence and lifecycle state remain distinct.",
    ) {
        renderMethodologyPage(data)
    }

    /**
     * render looks for this eyebrow text on the final PDF page, so rewording it breaks that check.
     * The id terms is also what canonicalHtml requires on the last page.
     */
    private fun termsPage(data: AssessmentReportData) = standardPage(
        "terms", eyebrow = "Terms, Limitations & Use",
        title = "Clear boundaries protect the usefulness of the assessment.",
        subtitle = "This report is a point-in-time assessment for authorised customer use.",
    ) {
        renderTermsPage(data)
    }

    /**
     * Runs the body lambda against a fresh builder and captures the result as a PageSpec. The
     * header strings are escaped later by appendPage. className defaults to empty, which
     * appendPage treats as no extra class.
     */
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

    /**
     * Writes one sheet section per page. The class attribute starts with "sheet" followed by
     * either a space and the page class or the closing quote, which is exactly the pattern
     * PAGE_MARKER counts. Standard pages get the brand row, the title table, the body and a footer
     * inside a padded wrapper; other pages emit only their content.
     */
    private fun StringBuilder.appendPage(page: PageSpec, pageNumber: Int, pageCount: Int, data: AssessmentReportData) {
        append("<section class=\"sheet")
        // A blank class name adds nothing, so the attribute stays exactly "sheet".
        if (page.className.isNotBlank()) append(" ").append(escape(page.className))
        append("\" id=\"").append(escape(page.id)).append("\">")
        // Only the cover sets hasStandardHeader to false, so it is the only page with no footer.
        if (page.hasStandardHeader) {
            append("""<div class="page-pad"><div class="brandrow"><span class="wordmark">VANTLEY</span><span class="eyebrow">""")
            append(escape(page.headerEyebrow)).append("""</span></div><div class="hair"></div>""")
            append("""<table class="section-head"><tr><td><h2>""").append(escape(page.title))
            append("</h2></td><td><p>").append(escape(page.subtitle)).append("</p></td></tr></table>")
            append(page.content)
            // The footer sits inside page-pad, which STYLES positions relatively, so its absolute
            // bottom offset is measured from this sheet.
            footer(pageNumber, pageCount, data)
            append("</div>")
        } else {
            append(page.content)
        }
        append("</section>")
    }

    /**
     * Three cells: confidentiality and document status, the terms and privacy links, and the page
     * position. Page numbers are padded to two digits, so page 3 of 27 prints "03 / 27", and
     * totals above 99 simply print more digits.
     */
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

    /**
     * Emits a single table cell, so callers must open and close the surrounding row.
     */
    private fun StringBuilder.metric(label: String, value: String) {
        append("""<td><div class="metric"><b>""").append(escape(value)).append("</b><span>")
        append(escape(label)).append("</span></div></td>")
    }

    /**
     * Lower-cases the whole value, splits it on underscores and capitalises the first letter of
     * each part. NOT_APPLICABLE becomes "Not Applicable", and a free string such as "In progress"
     * comes back unchanged.
     */
    private fun label(value: String): String =
        value.lowercase(Locale.ROOT).split('_').joinToString(" ") { token -> token.replaceFirstChar { it.uppercase(Locale.ROOT) } }

    /**
     * Index 0 keeps the label as it is; index 1 gives "Risk · continued 2", which matches the
     * one-based page ids.
     */
    private fun partLabel(label: String, index: Int): String = if (index == 0) label else "$label · continued ${index + 1}"

    /**
     * Whole numbers print without decimals, so 75.0 gives 75. Other values round to two places and
     * drop trailing zeros, so 12.5 becomes 12.50 and then 12.5, and 0.333 gives 0.33. Locale.ROOT
     * keeps the decimal separator a dot.
     */
    private fun format(value: Double): String = if (value == value.toInt().toDouble()) value.toInt().toString() else "%.2f".format(Locale.ROOT, value).trimEnd('0').trimEnd('.')

    private fun noun(count: Int, singular: String): String = if (count == 1) singular else "${singular}s"

    /**
     * Lower-cases the value, replaces each run of characters outside a-z, 0-9, underscore and
     * hyphen with one hyphen, and trims hyphens from both ends. "F-01 Access" gives f-01-access,
     * and a value with no usable characters gives finding.
     */
    private fun escapeId(value: String): String = value.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_-]+"), "-").trim('-').ifBlank { "finding" }

    /**
     * Replaces the five characters that can end element text or a quoted attribute value, so the
     * result works in both places, including single-quoted attributes.
     */
    private fun escape(value: String): String = buildString {
        for (character in value) append(
            when (character) {
                '&' -> "&amp;"
                '<' -> "&lt;"
                '>' -> "&gt;"
                '"' -> "&quot;"
                '\'' -> "&#39;"
                else -> character
            },
        )
    }

    /**
     * Lowercase hex SHA-256 from the companion digest, always 64 characters long.
     */
    private fun sha256(bytes: ByteArray): String = digest(bytes)

    /**
     * Reads two hex digits per byte, so the 64-character digest passed in by normalizePdfMetadata
     * gives 32 bytes.
     */
    private fun hexToBytes(value: String): ByteArray = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // An empty list still yields a single, empty chunk.
    private fun <T> List<T>.chunkedOrEmpty(size: Int): List<List<T>> = if (isEmpty()) listOf(emptyList()) else chunked(size)

    /**
     * Writes the score block, four metrics and two narrative cards. The evidence metric adds the
     * verified and supported percentages, so 22.5 and 40 give "62.5%".
     */
    private fun StringBuilder.summaryPage(data: AssessmentReportData) {
        append("<table class=\"score-layout\"><tr><td class=\"score-big\"><b>")
        append(data.maturity.displayScore)
        append("</b><span>Weighted maturity score / 100</span></td><td class=\"score-class\">")
        // The level number and name come straight from the recorded maturity level; nothing here
        // derives them from the score.
        append("<span>Maturity level ").append(data.maturity.level.number).append("</span><h3>")
        append(escape(data.maturity.level.name)).append("</h3><p>")
        append(escape(data.maturity.level.description)).append("</p></td></tr></table>")
        append("<table class=\"metric-grid\"><tr>")
        metric("Overall maturity", "${data.maturity.displayScore}")
        metric("Priority actions", "${data.executiveSummary.priorityActionCount}")
        metric("Material control gaps", "${data.executiveSummary.materialControlGapCount}")
        metric("Evidence supported", "${format(data.evidenceConfidence.verified + data.evidenceConfidence.supported)}%")
        append("</tr></table>")
        append("<table class=\"two-col\"><tr><td><div class=\"callout\"><span class=\"eyebrow\">Assessment</span><p>")
        append(escape(data.executiveSummary.assessmentNarrative))
        append("</p></div></td><td><div class=\"card\"><span class=\"status-line attention\">Decision signal</span><h3>")
        append(escape(data.executiveSummary.decisionSignal))
        append("</h3><p class=\"muted\">")
        // A missing decision narrative is replaced by fixed text, so the card never has an empty
        // paragraph.
        append(escape(data.executiveSummary.decisionSignalNarrative ?: "No decision narrative is recorded."))
        append("</p></div></td></tr></table>")
    }

    /**
     * Writes one bar row per domain with its weight as a percentage (weight 0.25 prints 25%), then
     * three cards. maxByOrNull and minByOrNull return the first domain when scores tie. With one
     * domain, both signal cards show it; with none, both show Not recorded.
     */
    private fun StringBuilder.maturityPage(data: AssessmentReportData) {
        append("<table class=\"bar-table\"><tbody>")
        data.maturity.domains.forEach { domain ->
            append("<tr><th>").append(escape(domain.name)).append("</th><td>")
            // scoreBar clamps the score to the range 0 to 100, so an out-of-range score cannot
            // stretch the bar past its track, while the number column prints the unclamped value.
            scoreBar(domain.score)
            append("</td><td>").append(format(domain.weight * 100)).append("%</td><td>")
            append(format(domain.score)).append("</td></tr>")
        }
        append("</tbody></table>")
        val strongest = data.maturity.domains.maxByOrNull { it.score }
        val attention = data.maturity.domains.minByOrNull { it.score }
        append("<table class=\"three-col\"><tr>")
        signalCard("Strongest signal", strongest)
        signalCard("Needs attention", attention)
        append("<td><div class=\"card\"><span class=\"status-line neutral\">Control ceiling</span>")
        // The elvis branch runs only when no ceiling is recorded, because the let block ends with
        // an append that returns the non-null builder.
        data.maturity.controlCeiling?.let { ceiling -> append("<h3>").append(format(ceiling.maxScore)).append(" / 100</h3><p class=\"muted\">"); append(escape(ceiling.reason)).append("</p>") }
            ?: append("<h3>Not recorded</h3><p class=\"muted\">No governed control ceiling is bound to this report.</p>")
        append("</div></td></tr></table>")
    }

    /**
     * Lists each domain's score, weight and contribution, then a total row. The total prints the
     * stored rawWeightedScore next to a fixed 100% label; neither value is computed here, so the
     * table shows whatever the snapshot records.
     */
    private fun StringBuilder.scoringPage(data: AssessmentReportData) {
        append("<table class=\"weight-table\"><thead><tr><th>Domain</th><th>Score</th><th>Weight</th>")
        append("<th>Contribution</th></tr></thead><tbody>")
        data.maturity.domains.forEach { domain ->
            append("<tr><td>").append(escape(domain.name)).append("</td><td>")
            append(format(domain.score)).append("</td><td>")
            append(format(domain.weight * 100)).append("%</td><td>")
            append(format(domain.weightedContribution)).append("</td></tr>")
        }
        append("<tr class=\"total\"><td>Weighted result</td><td></td><td>100%</td><td>")
        append(format(data.maturity.rawWeightedScore)).append("</td></tr></tbody></table>")
        append("<div class=\"confidence\"><span class=\"eyebrow\">Evidence confidence distribution</span>")
        // The distribution bar and legend come from the same four percentages.
        confidenceBar(data)
        append("<p class=\"micro muted\">")
        append(escape(data.evidenceConfidence.interpretation ?: "No evidence-confidence interpretation is recorded."))
        append("</p></div>")
    }

    /**
     * Writes five numbered signal rows computed from the data: the strongest and weakest domains,
     * AI estate items needing follow-up, missing controls and benchmark availability. The counts
     * cover the whole report lists. For example, 9 estate items of which 2 are UNMANAGED and 1 is
     * UNKNOWN read "9 active AI estate items are recorded; 3 require validation, restriction or
     * control follow-up."
     */
    private fun StringBuilder.signalsPage(data: AssessmentReportData) {
        val strongest = data.maturity.domains.maxByOrNull { it.score }
        val weakest = data.maturity.domains.minByOrNull { it.score }
        // UNMANAGED, UNKNOWN and RESTRICTED count as needing follow-up, while APPROVED and PARTIAL
        // do not.
        val unmanagedEstate = data.aiEstate.count { it.controlStatus in setOf(AssessmentReportAiControlStatus.UNMANAGED, AssessmentReportAiControlStatus.UNKNOWN, AssessmentReportAiControlStatus.RESTRICTED) }
        // The governance and technology lists are joined, so one count covers both.
        val missingControls = (data.governanceControls + data.technologyControls).count { it.status == AssessmentReportControlStatus.MISSING }
        listOf(
            "Maturity" to if (strongest != null) "${strongest.name} is the strongest recorded domain at ${format(strongest.score)}/100." else "No maturity domain is recorded.",
            "Attention" to if (weakest != null) "${weakest.name} is the lowest recorded domain at ${format(weakest.score)}/100." else "No maturity domain is recorded.",
            "AI estate" to "${data.aiEstate.size} active AI estate ${noun(data.aiEstate.size, "item")} are recorded; $unmanagedEstate require validation, restriction or control follow-up.",
            "Controls" to "$missingControls missing governance or technology ${noun(missingControls, "control")} are recorded.",
            "Benchmark" to if (data.benchmarks?.available == true) "A governed benchmark comparison is available." else "No governed benchmark comparison is available; no peer value is inferred.",
        ).forEachIndexed { index, (type, narrative) ->
            append("<div class=\"signal\"><span>${"%02d".format(index + 1)}</span><b>")
            append(escape(type)).append("</b><p>").append(escape(narrative)).append("</p></div>")
        }
    }

    /**
     * Renders the items in this chunk as a table, followed by a strip with one metric per control
     * status.
     */
    private fun StringBuilder.aiEstatePage(
        items: List<AssessmentReportAiEstateItem>,
        data: AssessmentReportData,
    ) {
        // Only the single page made for an empty estate takes this branch. It returns before the
        // metric strip, so no row of zero counts appears.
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
            // The raw enum name is passed, and status() turns it into words itself.
            status(item.controlStatus.name, item.controlStatus.cssStatus())
            append("</td><td>")
            // Null owner, use case or classification values are dropped, and a blank joined result
            // becomes Not recorded.
            append(
                escape(
                    listOfNotNull(item.owner, item.useCase, item.dataClassification)
                        .joinToString(" · ")
                        .ifBlank { "Not recorded" },
                ),
            )
            // Evidence confidence is written as words on a second, smaller line in the same cell.
            append("<br/><span class=\"micro muted\">Evidence: ")
            append(escape(label(item.evidenceConfidence.name)))
            append("</span></td></tr>")
        }
        append("</tbody></table>")
        // Number of AI estate items per control status, shown as one metric per status.
        val counts = data.aiEstate.groupingBy { it.controlStatus }.eachCount()
        // The counts come from the full estate, not this chunk, so every continuation page repeats
        // the same totals.
        append("<table class=\"metric-grid compact\"><tr>")
        // One cell per status in enum declaration order, with 0 for statuses no item has. The
        // compact class gives each of the five cells 20% of the width.
        AssessmentReportAiControlStatus.entries.forEach {
            metric(
                label(it.name),
                (counts[it] ?: 0).toString(),
            )
        }
        append("</tr></table>")
    }

    /**
     * An empty chunk gets an unavailable panel. Technology controls render as a three-column grid
     * of cards, and any other id renders a four-column table.
     */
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
            // Each grid row holds up to three controls. For example, 7 controls give rows of 3, 3
            // and 1, and the last row is padded with two empty cells so the column widths stay
            // even.
            controls.chunked(3).forEach { rowControls ->
                append("<tr>")
                rowControls.forEach { control ->
                    append("<td><h3>").append(escape(control.name)).append("</h3>")
                    status(label(control.status.name), control.status.cssStatus())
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
                status(label(control.status.name), control.status.cssStatus())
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

    /**
     * Only risks with both a likelihood and an impact are plotted. Every risk in the chunk is
     * still listed beside the matrix with its severity, narrative, confidence and linked findings.
     */
    private fun StringBuilder.riskPage(risks: List<AssessmentReportRisk>) {
        if (risks.isEmpty()) {
            unavailable(
                "Risk matrix unavailable",
                "The current assessment authority records an overall residual-risk rating but not structured per-risk likelihood and impact coordinates.",
            )
        } else {
            val scoredRisks = risks.filter { it.likelihood != null && it.impact != null }
            // If the chunk has risks but none is scored, a not-scored panel replaces the matrix.
            if (scoredRisks.isEmpty()) {
                unavailable(
                    "Risk matrix not scored",
                    "Ratified qualitative risks have no governed likelihood or impact coordinates.",
                )
            } else {
                val points =
                    scoredRisks.map {
                        // requireNotNull cannot fail here, because the filter above kept only
                        // risks with both values. Likelihood becomes the x value and impact the y
                        // value.
                        MatrixPoint(it.id, requireNotNull(it.likelihood), requireNotNull(it.impact))
                    }
                matrix(
                    "Risk matrix. Horizontal axis is likelihood from one to five. " +
                        "Vertical axis is impact from one to five.",
                    points,
                )
            }
            // The risk rows follow whichever panel or matrix was written above, including the
            // not-scored panel.
            risks.forEach { risk ->
                append("<div class=\"risk-row\"><b>")
                    .append(escape("${risk.id} · ${risk.title}"))
                append("</b><span class=\"priority ")
                    .append(risk.severity.cssPriority())
                    .append("\">")
                    .append(escape(label(risk.severity.name)))
                    .append("</span><p>")
                    .append(escape(risk.narrative))
                    .append("</p><span class=\"micro muted\">Confidence: ")
                    .append(escape(label(risk.evidenceConfidence.name)))
                    .append("</span>")
                // The findings span is written only when at least one source finding id exists.
                if (risk.sourceFindingIds.isNotEmpty()) {
                    append("<span class=\"micro muted\"> · Findings: ")
                        .append(escape(risk.sourceFindingIds.joinToString(", ")))
                        .append("</span>")
                }
                append("</div>")
            }
        }
    }

    /**
     * Shows cards two per row, then a matrix of only the opportunities that carry both a value and
     * a readiness score. Readiness goes on the horizontal axis and value on the vertical axis,
     * each mapped to a cell by coordinate.
     */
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
                    // A card shows numbers only when both scores exist. Otherwise it reads
                    // Qualitative opportunity, followed by the priority when one is recorded.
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
                // An odd count leaves one card in the last row, which is padded with an empty
                // cell.
                if (pair.size == 1) append("<td></td>")
                append("</tr>")
            }
            append("</tbody></table>")
            val scoredOpportunities =
                opportunities.filter { it.value != null && it.readiness != null }
            // Cards are still shown above when no opportunity is scored; only the matrix is
            // replaced by a panel.
            if (scoredOpportunities.isEmpty()) {
                unavailable(
                    "Opportunity matrix not scored",
                    "Ratified qualitative opportunities have no governed value or readiness coordinates.",
                )
            } else {
                append("<div class=\"opportunity-matrix\">")
                val points =
                    scoredOpportunities.map {
                        // The short label, or the id when there is none, marks the point.
                        // coordinate places values from just above 0 to 20 in cell 1, above 20 to
                        // 40 in cell 2, and so on, and 0 also goes in cell 1. So readiness 40 and
                        // value 85 land at x 2, y 5.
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

    /**
     * Each action prints its priority number padded to two digits (3 shows as 03), its title, its
     * reason and an optional target state, plus a side column with whatever metadata is recorded.
     * Null fields are left out, except the horizon, which reads Not scheduled, and the owner
     * function, which is always printed.
     */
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
                // The horizon enum name becomes words, so NOW gives Now, and a null horizon prints
                // the fixed text.
                append(action.horizon?.let { escape(label(it.name)) } ?: "Not scheduled")
                append("<br/>")
                append(escape(action.ownerFunction))
                // Status is a free string here, and it is passed through label like the enum
                // names.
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

    /**
     * Lays out three fixed columns for the NOW, NEXT and THEN horizons. Each column lists its
     * actions by title and owner, or shows a placeholder when none match. Actions with no horizon
     * are gathered into one comma-separated line below the table. An empty list returns before the
     * table is written.
     */
    private fun StringBuilder.renderRoadmapPage(actions: List<AssessmentReportAction>) {
        if (actions.isEmpty()) {
            unavailable(
                "Roadmap unavailable",
                "No structured action records with owner and horizon are bound to this report.",
            )
            return
        }
        append("<table class=\"roadmap\"><tr>")
        // The column order comes from this list, not from the enum order, and roadmapHeading
        // supplies the second heading line of each column.
        listOf(
            AssessmentReportActionHorizon.NOW to "Now",
            AssessmentReportActionHorizon.NEXT to "Next",
            AssessmentReportActionHorizon.THEN to "Then",
        ).forEach { (horizon, heading) ->
            append("<td><span class=\"eyebrow\">").append(escape(heading)).append("</span><h3>")
                .append(escape(roadmapHeading(horizon))).append("</h3>")
            actions.filter { it.horizon == horizon }.forEach { action ->
                append("<div class=\"road-item\"><b>").append(escape(action.title)).append("</b><br/>")
                    .append(escape(action.ownerFunction)).append("</div>")
            }
            if (actions.none { it.horizon == horizon }) {
                append("<p class=\"muted\">No governed action is assigned to this horizon.</p>")
            }
            append("</td>")
        }
        append("</tr></table>")
        // Unscheduled actions never appear in a column, because none of the three filters matches
        // a null horizon.
        val unscheduled = actions.filter { it.horizon == null }
        if (unscheduled.isNotEmpty()) {
            append("<p class=\"muted\"><b>Timing not assigned:</b> ")
                .append(escape(unscheduled.joinToString(", ") { it.title }))
                .append("</p>")
        }
    }

    /**
     * Shows two standard cards per row with version, name and note. A coverage bar and percentage
     * appear only when coveragePercent is recorded. The benchmark card is appended after either
     * branch, so it appears on every standards page, including the placeholder page for an empty
     * list.
     */
    private fun StringBuilder.renderStandardsPage(
        standards: List<AssessmentReportStandard>,
        data: AssessmentReportData,
    ) {
        if (standards.isEmpty()) {
            unavailable(
                "Standards mapping unavailable",
                "The questionnaire snapshot contains no standards mapping for this report.",
            )
        } else {
            append("<table class=\"two-col standards\"><tbody>")
            standards.chunked(2).forEach { row ->
                append("<tr>")
                row.forEach { standard ->
                    append("<td><div class=\"standard\">")
                        .append("<span class=\"eyebrow\">").append(escape(standard.version)).append("</span>")
                        .append("<h3>").append(escape(standard.standard)).append("</h3>")
                        .append("<p>").append(escape(standard.notes ?: "No mapping note is recorded.")).append("</p>")
                    // The bar clamps coverage to the range 0 to 100, while the printed percentage
                    // is unclamped.
                    standard.coveragePercent?.let { coverage ->
                        scoreBar(coverage)
                        append("<span class=\"micro\">Governed coverage: ").append(format(coverage)).append("%</span>")
                    } ?: append("<span class=\"micro muted\">Coverage percentage not calculated.</span>")
                    append("</div></td>")
                }
                if (row.size == 1) append("<td></td>")
                append("</tr>")
            }
            append("</tbody></table>")
        }
        append("<div class=\"card benchmark\"><span class=\"eyebrow\">Benchmark status</span><p>")
            .append(escape(data.benchmarks?.methodology ?: "No governed benchmark comparison is available."))
            .append("</p></div>")
    }

    /**
     * Placeholder body used when the report has no detailed findings.
     */
    private fun StringBuilder.renderEmptyDetailedFindingsPage() {
        unavailable(
            "Detailed findings unavailable",
            "The report requires finding identity, source questions, evidence confidence, current position, recommended position and priority before rendering a detailed finding.",
        )
    }

    /**
     * The left column holds the finding, why it matters and the current position. The right column
     * holds the recommended position, the optional action and owner, the source lineage and the
     * evidence. The source lineage block is printed even when no source question ids exist, while
     * the evidence block is left out when its list is empty.
     */
    private fun StringBuilder.renderDetailedFindingPage(finding: AssessmentReportDetailedFinding) {
        append("<table class=\"finding-grid\"><tr><td>")
        findingBlock("Finding", finding.finding)
        findingBlock("Why it matters", finding.whyItMatters)
        findingBlock("Current position", finding.currentPosition)
        append("</td><td>")
        findingBlock("Recommended position", finding.recommendedPosition)
        finding.recommendedAction?.let { findingBlock("Recommended action", it) }
        finding.ownerFunction?.let { findingBlock("Owner function", it) }
        findingBlock("Source lineage", finding.sourceQuestionIds.joinToString(", "))
        if (finding.evidenceIds.isNotEmpty()) {
            findingBlock("Evidence", finding.evidenceIds.joinToString(", "))
        }
        append("</td></tr></table>")
    }

    /**
     * Each response becomes a question heading and a three-cell table. An answerDisplay recorded
     * in the snapshot is used before any formatting of the raw JSON answer. The middle cell shows
     * the comment when there is one, otherwise the respondent name and role joined by " · ",
     * otherwise Not recorded.
     */
    private fun StringBuilder.renderQuestionnairePage(responses: List<AssessmentReportQuestionnaireResponse>) {
        if (responses.isEmpty()) {
            unavailable("Questionnaire appendix unavailable", "No applicable answered response is bound to this report.")
            return
        }
        responses.forEach { response ->
            append("<div class=\"qa\"><span class=\"eyebrow\">")
                .append(escape("${response.questionId} · ${response.section}")).append("</span><h3>")
                .append(escape(response.question)).append("</h3><table><tr><td><span>Answer</span><b>")
                .append(escape(response.answerDisplay ?: answerDisplay(response.answer)))
                .append("</b></td><td><span>")
                .append(if (response.comment != null) "Respondent comment" else "Respondent")
                .append("</span><p>")
                .append(escape(response.comment ?: listOfNotNull(response.respondentDisplayName, response.respondentRole).joinToString(" · ").ifBlank { "Not recorded" }))
                .append("</p></td><td><span>Assessment</span><p><b>").append(escape(response.classification))
                .append("</b><br/>Score impact ").append(format(response.scoreImpact))
                .append("<br/>Confidence: ").append(escape(label(response.confidence.name)))
            // Evidence ids are added to the assessment cell only when at least one exists.
            if (response.evidenceIds.isNotEmpty()) {
                append("<br/>Evidence: ").append(escape(response.evidenceIds.joinToString(", ")))
            }
            append("</p></td></tr></table></div>")
        }
    }

    /**
     * Writes fixed method notes mixed with values from the data, then a two-row provenance table
     * and the two hashes. The assessment scope is the domain names joined with commas, followed by
     * a full stop.
     */
    private fun StringBuilder.renderMethodologyPage(data: AssessmentReportData) {
        method(
            "Assessment scope",
            "${data.maturity.domains.joinToString(", ") { it.name }}.",
        )
        method(
            "Weighted scoring",
            "Each organisation-wide domain score is multiplied by its recorded weight and summed. The report does not hide evidence confidence inside the maturity score.",
        )
        method(
            "Evidence",
            "Responses are classified as Verified, Supported, Self-reported or Unknown from canonical scoring contributions.",
        )
        method(
            "Standards mapping",
            if (data.standards.isEmpty()) "No standards mapping is bound to this report." else "Questionnaire mappings are shown without certification claims. Coverage is omitted when no governed denominator exists.",
        )
        method("Benchmarks", data.benchmarks?.methodology ?: "No governed benchmark comparison is available.")
        // The review status enum is turned into words and then lower-cased, so IN_REVIEW reads "in
        // review" inside the sentence.
        method("Human review", "This exact report-data snapshot is ${label(data.provenance.humanReviewStatus.name).lowercase(Locale.ROOT)}. The report does not claim a stronger review state than the snapshot records.")
        method(
            "Limitations",
            "Unavailable risks, opportunities, actions, findings, standards coverage or benchmarks remain explicitly unavailable. No golden-reference sample value is used as production data.",
        )
        append("<table class=\"provenance\"><tr>")
        provenance("Organisation", data.organisation.displayName)
        // Shows answered over applicable, for example "42 / 50".
        provenance("Questions answered", "${data.assessment.completion.answered} / ${data.assessment.completion.applicable}")
        provenance("Evidence items", data.assessment.evidenceItemCount.toString())
        provenance("Respondents", data.assessment.respondentCount.toString())
        append("</tr><tr>")
        provenance("Questionnaire", data.provenance.questionnaireVersion)
        provenance("Scoring model", data.provenance.scoringModelVersion ?: "Not recorded")
        provenance("Review status", label(data.provenance.humanReviewStatus.name))
        provenance("Template", data.provenance.templateVersion)
        append("</tr></table>")
        // The report-data hash printed here is the semantic hash that canonicalHtml has already
        // verified.
        append("<div class=\"hashes\"><b>Source snapshot:</b> ")
            .append(escape(data.provenance.sourceSnapshotHash ?: "Not recorded"))
            .append("<br/><b>Report data:</b> ")
            .append(escape(data.provenance.reportDataHash ?: "Not recorded"))
            .append("</div>")
    }

    /**
     * Writes eight fixed clauses in two columns, followed by two link cards and a closing banner.
     * Only the generation timestamp and the links come from the data.
     */
    private fun StringBuilder.renderTermsPage(data: AssessmentReportData) {
        append("<table class=\"terms\"><tr><td>")
        termsBlock(
            "Confidentiality",
            "This report is intended for the named customer and authorised recipients. It may contain confidential business information, respondent statements and security observations.",
        )
        termsBlock(
            "Assessment, not certification",
            "Standards mapping indicates assessment coverage and alignment themes. It does not constitute ISO certification, regulatory approval, legal advice, security accreditation or an external audit opinion.",
        )
        termsBlock(
            "Reliance on information supplied",
            "Conclusions depend on the information, answers and evidence made available within the assessment scope. Self-reported or incomplete information remains visible through evidence confidence.",
        )
        // generatedAt is inserted as it is, and termsBlock escapes it together with the rest of
        // the clause.
        termsBlock(
            "Point-in-time view",
            "AI products, configurations, organisational controls and external standards change. This report reflects the assessment snapshot generated at ${data.report.generatedAt}.",
        )
        append("</td><td>")
        termsBlock(
            "Human authority",
            "The report supports decision-making. Responsibility for business, technology, legal, security and investment decisions remains with the customer and its authorised people.",
        )
        termsBlock(
            "Data and benchmarking",
            "Customer-identifying information must not be exposed through benchmark outputs. Aggregate reporting requires privacy thresholds and controls that prevent reconstruction of an individual organisation.",
        )
        termsBlock(
            "Distribution and reproduction",
            "Customer distribution rights, third-party reliance, permitted reproduction and publication of findings follow the applicable customer agreement and report licence.",
        )
        termsBlock(
            "Questions or corrections",
            "Material factual corrections require governed review. An accepted correction produces a versioned replacement report rather than a silent edit to released evidence.",
        )
        append("</td></tr></table>")
        // The visible terms label depends on which of the two accepted terms targets the report
        // carries, and link() still checks that the target is approved.
        append("<table class=\"link-cards\"><tr><td>")
            .append(link(data.report.termsUrl, if (data.report.termsUrl == "http://127.0.0.1:5173/controlled-terms/VANTLEY-B2B-2026-10-01-DRAFT-3.txt") "Controlled DRAFT-3 Terms" else "vantley.example/terms"))
            .append("<span>Terms &amp; Conditions</span></td><td>")
            .append(link(data.report.privacyUrl, "vantley.example/privacy")).append("<span>Privacy notice</span></td></tr></table>")
            .append("<div class=\"closing\"><span class=\"eyebrow\">VANTLEY</span><p>Understand the business. Keep evidence visible. Keep important decisions human.</p></div>")
    }

    /**
     * The status line uses the positive colour only for a domain marked as a strength. Every other
     * case, including a missing domain, uses the attention colour, even on the Strongest signal
     * card.
     */
    private fun StringBuilder.signalCard(
        heading: String,
        domain: AssessmentReportMaturityDomain?,
    ) {
        append("<td><div class=\"card\"><span class=\"status-line ")
            .append(if (domain?.signal == AssessmentReportDomainSignal.STRENGTH) "positive" else "attention")
            .append("\">")
            .append(escape(heading))
            .append("</span><h3>")
            .append(escape(domain?.name ?: "Not recorded"))
            .append("</h3><p class=\"muted\">")
            .append(escape(domain?.summary ?: "No domain summary is recorded."))
            .append("</p></div></td>")
    }

    /**
     * Draws four segments whose widths are the recorded percentages, with a legend row beneath.
     * The values are used as given and not normalised to a total.
     */
    private fun StringBuilder.confidenceBar(data: AssessmentReportData) {
        val confidence = data.evidenceConfidence
        append("<table class=\"confidence-bar\" aria-label=\"Evidence confidence distribution\"><tr>")
        confidenceSegment("verified", confidence.verified)
        confidenceSegment("supported", confidence.supported)
        confidenceSegment("reported", confidence.selfReported)
        confidenceSegment("unknown", confidence.unknown)
        append("</tr></table><table class=\"confidence-legend\"><tr>")
        confidenceLegend("Verified", confidence.verified)
        confidenceLegend("Supported", confidence.supported)
        confidenceLegend("Self-reported", confidence.selfReported)
        confidenceLegend("Unknown", confidence.unknown)
        append("</tr></table>")
    }

    private fun StringBuilder.confidenceSegment(
        className: String,
        percentage: Double,
    ) {
        // The percentage goes through format, so 33.333 becomes width:33.33%.
        append("<td class=\"").append(className).append("\" style=\"width:").append(format(percentage)).append("%\"></td>")
    }

    private fun StringBuilder.confidenceLegend(
        label: String,
        percentage: Double,
    ) {
        // The legend prints the same formatted value as the segment width.
        append("<td><b>").append(format(percentage)).append("%</b><span>").append(escape(label)).append("</span></td>")
    }

    /**
     * Clamps before formatting, so 120 draws a full bar and -5 an empty one.
     */
    private fun StringBuilder.scoreBar(score: Double) {
        append("<div class=\"bar\"><span style=\"width:")
            .append(format(score.coerceIn(0.0, 100.0)))
            .append("%\"></span></div>")
    }

    /**
     * Callers pass the CSS class from one of the cssStatus mappings, and the text is turned into
     * words and escaped here.
     */
    private fun StringBuilder.status(
        value: String,
        className: String,
    ) {
        append("<span class=\"status ").append(className).append("\">").append(escape(label(value))).append("</span>")
    }

    private fun StringBuilder.matrix(
        ariaLabel: String,
        points: List<MatrixPoint>,
    ) {
        append("<svg class=\"matrix-svg\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 310 330\" role=\"img\" aria-label=\"")
            .append(escape(ariaLabel))
            .append("\">")
        append("<rect x=\"38\" y=\"20\" width=\"250\" height=\"250\" fill=\"none\" stroke=\"#aaa79f\"/>")
        // Four inner lines in each direction split the square into five 50-unit bands.
        for (index in 1..4) {
            val offset = 38 + index * 50
            append("<line x1=\"").append(offset).append("\" y1=\"20\" x2=\"").append(offset).append("\" y2=\"270\" stroke=\"#d6d3cc\"/>")
            val y = 20 + index * 50
            append("<line x1=\"38\" y1=\"").append(y).append("\" x2=\"288\" y2=\"").append(y).append("\" stroke=\"#d6d3cc\"/>")
        }
        // Axis numbers sit at cell centres: column numbers at y 290 below the square, and row
        // numbers at x 22, shifted down 3 units so the text sits on the centre line.
        for (coordinate in 1..5) {
            val x = matrixX(coordinate)
            val y = matrixY(coordinate)
            append("<text x=\"").append(x).append("\" y=\"290\" text-anchor=\"middle\" font-size=\"8\">").append(coordinate).append("</text>")
            append("<text x=\"22\" y=\"").append(y + 3).append("\" text-anchor=\"middle\" font-size=\"8\">").append(coordinate).append("</text>")
        }
        points.forEach { point ->
            val x = matrixX(point.x)
            val y = matrixY(point.y)
            // data-x and data-y record the point's unclamped coordinates, while the drawn square
            // uses the clamped position.
            append("<g data-point=\"").append(escape(point.label)).append("\" data-x=\"").append(point.x)
                .append("\" data-y=\"").append(point.y).append("\">")
            // The 24-unit square is centred on the cell centre, so a label longer than eight
            // characters is cut off below.
            append("<rect x=\"").append(x - 12).append("\" y=\"").append(y - 12)
                .append("\" width=\"24\" height=\"24\" fill=\"#111\"/>")
            append("<text x=\"").append(x).append("\" y=\"").append(y + 3)
                .append("\" fill=\"#fff\" text-anchor=\"middle\" font-size=\"7\" font-weight=\"bold\">")
                .append(escape(point.label.take(8))).append("</text></g>")
        }
        append("<text x=\"163\" y=\"316\" text-anchor=\"middle\" font-size=\"8\">HORIZONTAL SCALE</text>")
        append("<text x=\"9\" y=\"150\" transform=\"rotate(-90 9 150)\" text-anchor=\"middle\" font-size=\"8\">VERTICAL SCALE</text>")
        append("</svg>")
        append("<table class=\"matrix matrix-fallback\" aria-label=\"").append(escape(ariaLabel)).append("\"><tbody>")
        // Rows run from 5 down to 1, so higher values sit at the top, matching the SVG's y axis.
        for (y in 5 downTo 1) {
            append("<tr><th>").append(y).append("</th>")
            for (x in 1..5) {
                append("<td>")
                // Several points in the same cell stack as separate spans.
                points.filter { it.x == x && it.y == y }.forEach { point ->
                    append("<span>").append(escape(point.label)).append("</span>")
                }
                append("</td>")
            }
            append("</tr>")
        }
        append("<tr><th></th>")
        for (column in 1..5) append("<th>").append(column).append("</th>")
        append("</tr></tbody></table>")
    }

    /**
     * Maps 1 to 5 onto cell centres on the x axis after clamping: 1 gives 38 + 1 × 25 = 63, and 5
     * gives 38 + 9 × 25 = 263.
     */
    private fun matrixX(value: Int): Int = 38 + ((value.coerceIn(1, 5) * 2) - 1) * 25

    /**
     * Uses the same spacing measured upward from the bottom edge at 270, so 1 gives 245 and 5
     * gives 45.
     */
    private fun matrixY(value: Int): Int = 270 - ((value.coerceIn(1, 5) * 2) - 1) * 25

    /**
     * Standard panel for a section whose data is absent. The eyebrow text is fixed, and only the
     * heading and narrative vary.
     */
    private fun StringBuilder.unavailable(
        heading: String,
        narrative: String,
    ) {
        append("<div class=\"unavailable\"><span class=\"eyebrow\">Unavailable in canonical source</span><h3>")
            .append(escape(heading)).append("</h3><p>").append(escape(narrative)).append("</p></div>")
    }

    /**
     * Both the title and the value are escaped, and an empty value still produces the block.
     */
    private fun StringBuilder.findingBlock(
        title: String,
        value: String,
    ) {
        append("<div class=\"finding-block\"><span class=\"eyebrow\">").append(escape(title))
            .append("</span><p>").append(escape(value)).append("</p></div>")
    }

    /**
     * The label and the paragraph sit side by side as table cells, as laid out by the method class
     * in STYLES.
     */
    private fun StringBuilder.method(
        title: String,
        value: String,
    ) {
        append("<div class=\"method\"><b>").append(escape(title)).append("</b><p>")
            .append(escape(value)).append("</p></div>")
    }

    /**
     * Emits one table cell, so the caller manages the rows.
     */
    private fun StringBuilder.provenance(
        label: String,
        value: String,
    ) {
        append("<td><span>").append(escape(label)).append("</span><b>")
            .append(escape(value)).append("</b></td>")
    }

    /**
     * Both strings are escaped, so clause text containing & or quotes renders literally.
     */
    private fun StringBuilder.termsBlock(
        title: String,
        value: String,
    ) {
        append("<div class=\"terms-block\"><h3>").append(escape(title)).append("</h3><p>")
            .append(escape(value)).append("</p></div>")
    }

    // Fixed dates and a document ID derived from the HTML digest keep the PDF output reproducible.
    private fun normalizePdfMetadata(
        pdf: ByteArray,
        htmlDigest: String,
    ): ByteArray =
        PDDocument.load(pdf).use { document ->
            val fixed = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = 0L }
            // The info dictionary fields are overwritten with fixed strings, so every render of
            // the same HTML carries identical values.
            document.documentInformation.apply {
                title = "AI Maturity & Governance Assessment"
                author = "Vantley"
                subject = "Assessment report"
                keywords = "AI maturity, governance"
                creator = "Vantley Assessment Report Renderer"
                producer = "OpenHTMLToPDF 1.0.10 / PDFBox 2.0.24"
                // Both dates are the Unix epoch in UTC.
                creationDate = fixed
                modificationDate = fixed
            }
            // The XMP metadata stream is dropped, so it cannot carry values that differ from the
            // fixed info dictionary.
            document.documentCatalog.metadata = null
            // The 32 bytes of the HTML digest fill both entries of the trailer ID array, so
            // identical HTML always gets the same ID.
            val deterministicId = hexToBytes(htmlDigest)
            document.document.trailer.setItem(
                COSName.ID,
                COSArray().apply {
                    add(COSString(deterministicId))
                    add(COSString(deterministicId))
                },
            )
            // Saving rewrites the whole document, and the returned bytes are the ones render
            // hashes and reloads.
            ByteArrayOutputStream().use { output ->
                document.save(output)
                output.toByteArray()
            }
        }

    /**
     * Scans every href attribute in the HTML, whether single- or double-quoted. A target passes
     * when it is in APPROVED_LINKS or starts with #, and the first failure throws.
     */
    private fun validateLinks(html: String) {
        HREF.findAll(html).forEach { match ->
            val target = match.groupValues[1]
            require(target in APPROVED_LINKS || target.startsWith("#")) {
                "canonical report HTML contains an unapproved link target"
            }
        }
    }

    // The report-data contract's canonical form: sorted keys, compact.
    internal fun canonicalJson(element: JsonElement): String = AssessmentReportDataContract.encodeElement(element)

    /**
     * Cover wording for each review status. The when must be exhaustive, so adding a status stops
     * compilation until a label is chosen.
     */
    private fun reviewLabel(data: AssessmentReportData): String =
        when (data.provenance.humanReviewStatus) {
            AssessmentReportHumanReviewStatus.NOT_REVIEWED -> "NOT HUMAN REVIEWED"
            AssessmentReportHumanReviewStatus.IN_REVIEW -> "IN HUMAN REVIEW"
            AssessmentReportHumanReviewStatus.REVIEWED -> "HUMAN REVIEWED"
            AssessmentReportHumanReviewStatus.APPROVED -> "APPROVED"
        }

    /**
     * Footer wording for each document status; like reviewLabel, it must cover every entry.
     */
    private fun documentStatus(status: AssessmentReportDocumentStatus): String =
        when (status) {
            AssessmentReportDocumentStatus.DRAFT -> "Draft"
            AssessmentReportDocumentStatus.AUTO_GENERATED -> "Auto-generated · not human reviewed"
            AssessmentReportDocumentStatus.HUMAN_REVIEWED -> "Human reviewed"
            AssessmentReportDocumentStatus.FINAL -> "Final · approved"
        }

    /**
     * The second heading line of each roadmap column.
     */
    private fun roadmapHeading(horizon: AssessmentReportActionHorizon): String =
        when (horizon) {
            AssessmentReportActionHorizon.NOW -> "Establish visibility"
            AssessmentReportActionHorizon.NEXT -> "Standardise controls"
            AssessmentReportActionHorizon.THEN -> "Prove the operating model"
        }

    /**
     * Maps estate states onto the four CSS colour classes defined in STYLES, with unmanaged and
     * restricted sharing the critical class.
     */
    private fun AssessmentReportAiControlStatus.cssStatus(): String =
        when (this) {
            AssessmentReportAiControlStatus.APPROVED -> "positive"
            AssessmentReportAiControlStatus.PARTIAL -> "attention"
            AssessmentReportAiControlStatus.UNMANAGED,
            AssessmentReportAiControlStatus.RESTRICTED,
            -> "critical"
            AssessmentReportAiControlStatus.UNKNOWN -> "neutral"
        }

    /**
     * NOT_APPLICABLE shares the neutral class with UNKNOWN.
     */
    private fun AssessmentReportControlStatus.cssStatus(): String =
        when (this) {
            AssessmentReportControlStatus.ESTABLISHED -> "positive"
            AssessmentReportControlStatus.PARTIAL -> "attention"
            AssessmentReportControlStatus.MISSING -> "critical"
            AssessmentReportControlStatus.UNKNOWN, AssessmentReportControlStatus.NOT_APPLICABLE -> "neutral"
        }

    /**
     * HIGH and CRITICAL render the same way.
     */
    private fun AssessmentReportPriority.cssPriority(): String =
        when (this) {
            AssessmentReportPriority.LOW -> "positive"
            AssessmentReportPriority.MEDIUM -> "attention"
            AssessmentReportPriority.HIGH, AssessmentReportPriority.CRITICAL -> "critical"
        }

    // Maps a 0..100 score onto one of five matrix cells.
    private fun coordinate(value: Double): Int = (((value.coerceIn(0.0, 100.0) - 0.000001) / 20.0).toInt() + 1).coerceIn(1, 5)

    /**
     * JSON null reads Not recorded, and a primitive shows its content without quotes. An array
     * joins its items with ", " and writes nested arrays or objects as canonical JSON, while an
     * object is written whole as canonical JSON. For example, ["Yes",3] gives "Yes, 3".
     */
    private fun answerDisplay(answer: JsonElement): String =
        when (answer) {
            JsonNull -> "Not recorded"
            is JsonPrimitive -> answer.content
            is JsonArray -> answer.joinToString(", ") { item ->
                if (item is JsonPrimitive) item.content else canonicalJson(item)
            }
            is JsonObject -> canonicalJson(answer)
        }

    /**
     * Every external link on the cover, the footers and the terms page passes through here, so a
     * null or unapproved URL stops HTML generation.
     */
    private fun link(
        url: String?,
        label: String,
    ): String {
        require(url in APPROVED_LINKS) { "assessment report link is not approved" }
        return "<a href=\"${escape(url ?: "")}\">${escape(label)}</a>"
    }

    /**
     * Writes the key as a JSON string literal, then a colon, then the value in canonical form.
     */
    private fun canonicalJsonEntry(entry: Map.Entry<String, JsonElement>): String =
            json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(entry.key)) +
                ":" +
                canonicalJson(entry.value)

    private fun answerDisplayItem(it: JsonElement): String =
                        answerDisplay(it)

    /**
     * A labelled point in matrix cell units; matrix clamps x and y to 1 to 5 only when drawing the
     * SVG.
     */
    private data class MatrixPoint(
        val label: String,
        val x: Int,
        val y: Int,
    )

    /**
     * A finished page. id becomes the section id and the anchor target, and className adds CSS
     * classes. headerEyebrow, title and subtitle feed the standard header, and content is HTML
     * that is already built. Setting hasStandardHeader to false makes appendPage write the content
     * alone.
     */
    private data class PageSpec(
        val id: String,
        val className: String = "",
        val headerEyebrow: String = "",
        val title: String = "",
        val subtitle: String = "",
        val content: String,
        val hasStandardHeader: Boolean = true,
    )

    private companion object {
        // Unknown keys in report input are rejected.
        val json = Json {
            ignoreUnknownKeys = false
            explicitNulls = true
        }

        // Snapshots with any other schemaVersion are refused by canonicalHtml.
        private val SUPPORTED_SNAPSHOT_SCHEMA_VERSIONS = setOf(4, 5, 6)

        // Relative artifact paths are approved together with the absolute targets, so both
        // validateLinks and link() accept them.
        private val APPROVED_LINKS = setOf("https://vantley.example","https://vantley.example/terms","http://127.0.0.1:5173/controlled-terms/VANTLEY-B2B-2026-10-01-DRAFT-3.txt","https://vantley.example/privacy") +
            setOf(
                "index.html",
                "assessments/current/index.html",
                "assessments/current/assessment-report.html",
                "assessments/current/assessment-report.pdf",
                "assessments/current/report-data.json",
                "assessments/current/canonical-answers.json",
            )

        // Matches references to assets loaded from a remote origin.
        private val EXTERNAL_RESOURCE = Regex("(?i)(?:<(?:link|script|iframe|object)\\b|src\\s*=\\s*[\"']\\s*(?:https?:)?//|url\\(\\s*[\"']?(?:https?:)?//)")

        // Group 1 is the link target, which is never empty and never contains a quote character.
        private val HREF = Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

        // Each printed page starts with one sheet element.
        private val PAGE_MARKER = Regex("<section class=\"sheet(?:\\s|\")")

        // Print stylesheet for the A4 report; screen-only elements are hidden when printing.
        const val STYLES = """
            @page { size: A4; margin: 0; }
            * { box-sizing: border-box; }
            html, body { margin: 0; padding: 0; }
            body { background: #151517; color: #0a0a0b; font-family: Helvetica, Arial, sans-serif; }
            a { color: inherit; text-decoration: none; border-bottom: .2mm solid #777; }
            .screenbar { background: #080809; color: #ddd; overflow: hidden; padding: 10px 18px; white-space: nowrap; }
            .screenbar span { color: #fff; font-size: 8pt; letter-spacing: .28em; margin-right: 18px; }
            .screenbar a { border: 0; color: #aaa; font-size: 7pt; margin-right: 14px; }
            .report { margin: 0; padding: 0; }
            .sheet { background: #f4f2ed; min-height: 297mm; page-break-after: always; position: relative; width: 210mm; }
            .sheet:last-child { page-break-after: auto; }
            .page-pad { min-height: 297mm; padding: 15mm 18mm 18mm; position: relative; }
            .dark { background: #0b0c0c; color: #efeee9; }
            .wordmark { font-size: 9pt; font-weight: normal; letter-spacing: .34em; }
            .eyebrow { color: #777771; font-size: 6.8pt; font-weight: bold; letter-spacing: .16em; text-transform: uppercase; }
            .dark .eyebrow, .dark .muted { color: #a3a49f; }
            .brandrow { display: table; width: 100%; }
            .brandrow > span { display: table-cell; }
            .brandrow > span:last-child { text-align: right; }
            .hair { background: #c9c5bc; height: .3mm; margin: 7mm 0 8mm; }
            .dark .hair { background: #555853; }
            h1, h2, h3, p { margin: 0; }
            h1 { font-size: 33pt; font-weight: normal; line-height: 1.04; }
            h2 { font-size: 20pt; font-weight: normal; line-height: 1.08; }
            h3 { font-size: 10.5pt; line-height: 1.25; }
            p { font-size: 8.5pt; line-height: 1.48; }
            .muted { color: #666660; }
            .micro { font-size: 6.7pt; line-height: 1.4; }
            .section-head { margin-bottom: 7mm; table-layout: fixed; width: 100%; }
            .section-head td { vertical-align: bottom; }
            .section-head td:first-child { padding-right: 8mm; width: 62%; }
            .section-head td:last-child p { color: #777771; font-size: 7.5pt; }
            .dark .section-head td:last-child p { color: #a3a49f; }
            .footer { bottom: 7mm; color: #81817c; display: table; font-size: 6.3pt; left: 18mm; position: absolute; right: 18mm; width: 174mm; }
            .footer span { display: table-cell; width: 33.33%; }
            .footer span:nth-child(2) { text-align: center; }
            .footer span:last-child { text-align: right; }
            .cover-sheet { background: #0b0c0c; color: #efeee9; }
            .cover-head { display: table; left: 14mm; position: absolute; right: 14mm; top: 15mm; width: 182mm; }
            .cover-head span { display: table-cell; }
            .cover-head span:last-child { color: #9a9c98; font-size: 6pt; letter-spacing: .22em; text-align: right; }
            .cover-rule { background: #5a5c57; height: .25mm; left: 14mm; position: absolute; right: 14mm; top: 29mm; }
            .cover-copy { left: 14mm; position: absolute; top: 58mm; width: 125mm; z-index: 2; }
            .cover-kicker { color: #9a9d99; font-size: 6.5pt; letter-spacing: .28em; }
            .cover-accent { background: #c8ff4d; height: .3mm; margin-top: 4.5mm; width: 8mm; }
            .cover-copy h1 { margin-top: 16mm; }
            .cover-client { font-size: 16pt; margin-top: 18mm; }
            .cover-date { color: #a4a5a1; font-size: 9pt; margin-top: 2mm; }
            .cover-review { border-top: .3mm solid #777872; color: #9b9d99; font-size: 6pt; letter-spacing: .18em; margin-top: 12mm; padding-top: 4mm; width: 92mm; }
            .cover-graphic { border-left: .3mm solid #3b3e3b; height: 205mm; position: absolute; right: 0; top: 31mm; width: 96mm; }
            .rail { background: #3b3e3b; bottom: 0; position: absolute; top: 0; width: .3mm; }
            .r1 { left: 24mm; } .r2 { left: 57mm; } .r3 { left: 83mm; }
            .cross { background: #3b3e3b; height: .3mm; left: 0; position: absolute; right: 0; }
            .c1 { top: 47mm; } .c2 { top: 105mm; }
            .node { background: #d7d4c8; border: .3mm solid #eeece4; height: 3.2mm; position: absolute; width: 3.2mm; }
            .n1 { left: 22.5mm; top: 103mm; } .n2 { left: 55.5mm; top: 44mm; } .n3 { left: 55.5mm; top: 165mm; }
            .graphic-copy { color: #92948f; font-size: 6pt; left: 69mm; line-height: 4.8; position: absolute; top: 68mm; }
            .cover-meta { border-top: .3mm solid #5a5c57; bottom: 14mm; color: #92948f; display: table; font-size: 6pt; left: 14mm; padding-top: 4mm; position: absolute; right: 14mm; width: 182mm; }
            .cover-meta > span { display: table-cell; width: 50%; }
            .cover-meta > span:last-child { text-align: right; }
            .score-layout { margin: 4mm 0 8mm; table-layout: fixed; width: 100%; }
            .score-layout td { vertical-align: middle; }
            .score-big { border-left: .3mm solid #aaa79f; padding-left: 7mm; width: 42%; }
            .score-big b { display: block; font-size: 48pt; font-weight: normal; line-height: .9; }
            .score-big span, .score-class span { color: #74746f; display: block; font-size: 6.5pt; letter-spacing: .1em; text-transform: uppercase; }
            .score-class { border-top: .6mm solid #111; padding-left: 8mm; padding-top: 3mm; }
            .score-class h3 { font-size: 20pt; font-weight: normal; margin: 2mm 0 3mm; }
            .metric-grid, .two-col, .three-col { border-collapse: separate; border-spacing: 3mm; table-layout: fixed; width: 100%; }
            .metric-grid td, .two-col td, .three-col td { vertical-align: top; }
            .metric { background: #faf9f6; border: .3mm solid #d1cec6; min-height: 27mm; padding: 4mm; }
            .dark .metric, .dark .card { background: #0e1010; border-color: #3a3d3a; }
            .metric b { display: block; font-size: 19pt; font-weight: normal; }
            .metric span { color: #74746f; display: block; font-size: 6.5pt; letter-spacing: .08em; margin-top: 5mm; text-transform: uppercase; }
            .card { background: #faf9f6; border: .3mm solid #d1cec6; min-height: 36mm; padding: 4mm; }
            .card h3 { margin: 3mm 0 2mm; }
            .callout { border-left: .6mm solid #c8ff4d; padding-left: 4mm; }
            .callout p { font-size: 10pt; margin-top: 2mm; }
            .status-line, .status { font-size: 6.5pt; font-weight: bold; letter-spacing: .09em; text-transform: uppercase; }
            .status { border-left: 5mm solid #777; padding-left: 2mm; }
            .positive { color: #2f7f59; } .positive.status { border-left-color: #2f7f59; }
            .attention { color: #9c6813; } .attention.status { border-left-color: #9c6813; }
            .critical { color: #a6453f; } .critical.status { border-left-color: #a6453f; }
            .neutral { color: #73736e; } .neutral.status { border-left-color: #888; }
            .bar-table, .weight-table, .data-table { border-collapse: collapse; table-layout: fixed; width: 100%; }
            .bar-table th, .bar-table td { border-bottom: .3mm solid #d1cec6; font-size: 7.7pt; padding: 3mm 1.5mm; text-align: left; }
            .bar-table th { width: 31%; }
            .bar-table td:nth-child(2) { width: 47%; }
            .bar-table td:nth-child(n+3) { text-align: right; width: 11%; }
            .bar { background: #d9d6cf; height: 2mm; width: 100%; }
            .bar span { background: #111; display: block; height: 2mm; }
            .dark .bar { background: #272a28; } .dark .bar span { background: #d9d7cf; }
            .weight-table th, .weight-table td, .data-table th, .data-table td { border-bottom: .3mm solid #c9c5bc; font-size: 7.3pt; padding: 2.4mm 1.5mm; text-align: left; vertical-align: top; }
            .weight-table th, .data-table th { color: #777; font-size: 6.3pt; letter-spacing: .08em; text-transform: uppercase; }
            .weight-table td:nth-child(n+2) { text-align: right; }
            .weight-table .total td { border-top: .5mm solid #777; font-weight: bold; }
            .dark .weight-table th, .dark .weight-table td { border-color: #343735; color: #e8e7e1; }
            .confidence { margin-top: 7mm; }
            .confidence-bar { border-collapse: collapse; height: 11mm; margin-top: 3mm; table-layout: fixed; width: 100%; }
            .confidence-bar td { border: 0; }
            .verified { background: #b8c7be; } .supported { background: #b9b6af; }
            .reported { background: #e6dcc1; } .unknown { background: #c9c0c1; }
            .confidence-legend { border-collapse: collapse; table-layout: fixed; width: 100%; }
            .confidence-legend td { border: .3mm solid #343735; padding: 2.5mm; }
            .confidence-legend b { display: block; font-size: 11pt; font-weight: normal; }
            .confidence-legend span { color: #a3a49f; display: block; font-size: 6pt; letter-spacing: .09em; margin-top: 1mm; text-transform: uppercase; }
            .signal { border-top: .3mm solid #d1cec6; display: table; padding: 4mm 0; width: 100%; }
            .signal > span, .signal > b, .signal > p { display: table-cell; vertical-align: top; }
            .signal > span { color: #85857f; width: 9mm; }
            .signal > b { font-size: 6.5pt; letter-spacing: .1em; text-transform: uppercase; width: 35mm; }
            .signal > p { font-size: 9pt; }
            .compact td { width: 20%; }
            .tech-grid { border-collapse: separate; border-spacing: 3mm; table-layout: fixed; width: 100%; }
            .tech-grid td { border-top: .4mm solid #b6b3ab; min-height: 29mm; padding: 3mm 2mm; vertical-align: top; width: 33%; }
            .tech-grid h3 { font-size: 8pt; margin-bottom: 2mm; }
            .tech-grid p { color: #62625d; font-size: 6.8pt; margin-top: 2mm; }
            .matrix-svg { float: left; height: 83mm; margin: 0 8mm 5mm 0; width: 78mm; }
            .matrix { border-collapse: collapse; float: left; margin: 0 8mm 5mm 0; table-layout: fixed; width: 78mm; }
            .matrix-fallback { display: none; }
            .matrix th, .matrix td { border: .3mm solid #c9c5bc; font-size: 6pt; height: 12mm; padding: 1mm; text-align: center; vertical-align: middle; }
            .matrix th { height: auto; width: 8mm; }
            .matrix td span { background: #111; color: #fff; display: inline-block; font-size: 5.8pt; margin: .5mm; padding: 1mm; }
            .dark .matrix th, .dark .matrix td { border-color: #555853; }
            .dark .matrix td span { background: #d7d4c8; color: #111; }
            .risk-row { border-bottom: .3mm solid #d1cec6; margin-left: 86mm; min-height: 20mm; padding: 3mm 0; position: relative; }
            .risk-row > b { display: block; font-size: 8pt; padding-right: 25mm; }
            .risk-row .priority { position: absolute; right: 0; top: 3mm; }
            .risk-row p { color: #62625d; font-size: 6.8pt; margin-top: 1.5mm; }
            .opportunity { border-top: .4mm solid #666963; min-height: 34mm; padding: 3mm 0; }
            .opportunity b { display: block; font-size: 6.5pt; margin-top: 2mm; text-transform: uppercase; }
            .opportunity p { color: #a6a7a3; font-size: 6.8pt; margin-top: 2mm; }
            .opportunity-matrix { clear: both; margin-top: 5mm; text-align: center; }
            .opportunity-matrix .matrix-svg, .opportunity-matrix .matrix { float: none; margin: 0 auto; width: 105mm; }
            .action { border-top: .3mm solid #d1cec6; display: table; padding: 3.8mm 0; width: 100%; }
            .action > span, .action > div { display: table-cell; vertical-align: top; }
            .action > span { color: #7f7f79; width: 9mm; }
            .action > div:nth-child(2) { padding-right: 5mm; }
            .action h3 { font-size: 9pt; margin-bottom: 1.5mm; }
            .action p { color: #5f5f5a; font-size: 6.8pt; }
            .action-meta { color: #777772; font-size: 6pt; line-height: 1.55; text-transform: uppercase; width: 34mm; }
            .roadmap { border-collapse: separate; border-spacing: 5mm; table-layout: fixed; width: 100%; }
            .roadmap td { border-top: .6mm solid #111; padding: 4mm 0; vertical-align: top; width: 33%; }
            .roadmap h3 { margin: 2mm 0 3mm; }
            .road-item { border-top: .3mm solid #d1cec6; font-size: 6.8pt; line-height: 1.4; padding: 2.5mm 0; }
            .standard { border-top: .5mm solid #111; min-height: 42mm; padding: 3mm 0; }
            .standard h3 { margin: 1.5mm 0 2mm; }
            .standard p { color: #656560; font-size: 6.8pt; margin-bottom: 3mm; }
            .benchmark { margin-top: 5mm; min-height: 20mm; }
            .benchmark p { margin-top: 2mm; }
            .unavailable { border: .5mm solid #777; margin-top: 12mm; min-height: 75mm; padding: 12mm; }
            .unavailable h3 { font-size: 17pt; font-weight: normal; margin: 5mm 0; }
            .unavailable p { font-size: 9pt; max-width: 130mm; }
            .finding-grid { border-collapse: separate; border-spacing: 8mm; table-layout: fixed; width: 100%; }
            .finding-grid td { vertical-align: top; width: 50%; }
            .finding-block { border-top: .4mm solid #bbb8b0; margin-bottom: 5mm; padding-top: 3mm; }
            .finding-block p { font-size: 7.5pt; margin-top: 1.5mm; }
            .qa { border-top: .3mm solid #b9b6af; padding: 3.3mm 0; }
            .qa h3 { font-size: 9pt; margin: 1.2mm 0 2.5mm; }
            .qa table { table-layout: fixed; width: 100%; }
            .qa td { padding-right: 5mm; vertical-align: top; }
            .qa td:first-child { width: 25%; }
            .qa td:nth-child(2) { width: 45%; }
            .qa td:last-child { width: 30%; }
            .qa td > span { color: #777; display: block; font-size: 5.8pt; letter-spacing: .08em; margin-bottom: 1mm; text-transform: uppercase; }
            .qa td > b { border-top: .4mm solid #111; display: block; font-size: 8pt; padding-top: 1.5mm; }
            .qa td p { font-size: 6.6pt; }
            .method { border-top: .3mm solid #d1cec6; display: table; padding: 3mm 0; width: 100%; }
            .method b, .method p { display: table-cell; vertical-align: top; }
            .method b { font-size: 7.5pt; width: 40mm; }
            .method p { color: #62625d; font-size: 7pt; }
            .provenance { border-collapse: collapse; margin-top: 5mm; table-layout: fixed; width: 100%; }
            .provenance td { border: .3mm solid #aaa79f; padding: 2.5mm; }
            .provenance span { color: #777; display: block; font-size: 5.5pt; letter-spacing: .08em; text-transform: uppercase; }
            .provenance b { display: block; font-size: 7.2pt; margin-top: 1mm; }
            .hashes { font-size: 5.2pt; line-height: 1.45; margin-top: 4mm; }
            .terms { border-collapse: separate; border-spacing: 8mm; table-layout: fixed; width: 100%; }
            .terms td { vertical-align: top; width: 50%; }
            .terms-block { border-top: .5mm solid #111; margin-bottom: 3mm; padding-top: 2.2mm; }
            .terms-block h3 { font-size: 8.5pt; }
            .terms-block p { color: #5f5f5b; font-size: 6.3pt; margin-top: 1.2mm; }
            .link-cards { border-collapse: separate; border-spacing: 6mm; margin-top: 4mm; table-layout: fixed; width: 100%; }
            .link-cards td { border-top: .3mm solid #d1cec6; padding-top: 3mm; }
            .link-cards a { font-size: 8pt; font-weight: bold; }
            .link-cards span { color: #777; display: block; font-size: 5.8pt; margin-top: 1mm; }
            .closing { background: #0a0a0b; color: #f5f4f0; margin-top: 3mm; padding: 3mm; }
            .closing p { font-size: 10pt; margin-top: 2mm; }
            @media print {
              .screenbar { display: none; }
              .matrix-svg { display: none; }
              .matrix-fallback { display: table; }
            }
        """

        // Identifies the template, data contract and rendering toolchain used for the report.
        const val RENDER_PROFILE_MANIFEST =
            "assessment-maturity-report-v8|assessment-report-data-v1|snapshot-schema-4-5|openhtmltopdf-1.0.10|pdfbox-2.0.24|en|UTC|Helvetica-standard14|A4|approved-v3-authority|no-remote-assets|terms-final"

        // The profile digest identifies the render configuration, including a hash of the stylesheet.
        private val RENDER_PROFILE_DIGEST: String =
            digest("$RENDER_PROFILE_MANIFEST|stylesheet-sha256=${digest(STYLES.toByteArray(StandardCharsets.UTF_8))}|template=vantley-assessment-report-v3".toByteArray(StandardCharsets.UTF_8))

        // Formats each byte as two lowercase hex digits, so the result is always 64 characters
        // long.
        private fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        // Capitalises only the first character, using the root locale.
        private fun labelToken(token: String): String =
            token.replaceFirstChar { it.titlecase(Locale.ROOT) }
    }
}
