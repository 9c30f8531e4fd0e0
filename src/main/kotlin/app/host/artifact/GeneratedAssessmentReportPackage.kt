/*
 * Groups the HTML and PDF artifacts of one rendered report with the renderer identity, render
 * profile digest and page count.
 */
package app.host.artifact

data class GeneratedAssessmentReportPackage(
    val packageId: String,
    val html: GeneratedAssessmentReportArtifact,
    val pdf: GeneratedAssessmentReportArtifact,
    val rendererId: String,
    val rendererVersion: String,
    val renderProfileDigest: String,
    val pageCount: Int
)
