/*
 * Holds one report render: HTML and PDF bytes, their digests, page count.
 */
package app.host.artifact

data class AssessmentMaturityReportRenderOutput(
    val htmlBytes: ByteArray,
    val pdfBytes: ByteArray,
    val htmlDigest: String,
    val pdfDigest: String,
    val renderProfileDigest: String,
    val pageCount: Int,
)
