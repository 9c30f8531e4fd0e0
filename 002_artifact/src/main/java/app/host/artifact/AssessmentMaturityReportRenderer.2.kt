package app.host.artifact

import java.nio.charset.StandardCharsets

class AssessmentMaturityReportRenderer {
    private companion object {
        private val SUPPORTED_SNAPSHOT_SCHEMA_VERSIONS = setOf(4, 5, 6)
        private val APPROVED_LINKS = setOf("https://vendor.example","https://vendor.example/terms","http://127.0.0.1:5173/controlled-terms/VENDOR-B2B-2026-10-01-DRAFT-3.txt","https://vendor.example/privacy")
        private val EXTERNAL_RESOURCE = Regex("(?i)(?:<(?:link|script|iframe|object)\\b|src\\s*=\\s*[\"']\\s*(?:https?:)?//|url\\(\\s*[\"']?(?:https?:)?//)")
        private val HREF = Regex("href=\"([^\"]+)\"")
        private val PAGE_MARKER = Regex("<section class=\"sheet(?:\\s|\")")
        private val RENDER_PROFILE_DIGEST: String

        init {
            val stylesheet = """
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
            // The profile digest identifies the render configuration, including a hash of the stylesheet.
            val profile = "assessment-maturity-report-v8|assessment-report-data-v1|snapshot-schema-4-5|openhtmltopdf-1.0.10|pdfbox-2.0.24|en|UTC|Helvetica-standard14|A4|approved-v3-authority|no-remote-assets|terms-final|stylesheet-sha256=${digest(stylesheet.toByteArray(StandardCharsets.UTF_8))}|template=vendor-assessment-report-v3"
            RENDER_PROFILE_DIGEST = digest(profile.toByteArray(StandardCharsets.UTF_8))
        }
    }
}
