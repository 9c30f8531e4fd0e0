/*
 * Runs one blocking end-to-end pass: a portal upload and listing, then a report render in the
 * order prepare, render-and-store, complete, preview. Both artifact services share one repository,
 * one storage path and one coordinator, so the PDF stored by the render step is the one read back
 * at the end. Each step's result is tested with check, and the first unexpected variant aborts the
 * run with that result in its message. The identifiers for the upload, render, package and
 * completion steps get fresh random UUIDs, so each run sends new values.
 */
package app.host.example

import app.host.account.AccountAuthCoordinator
import app.host.artifact.AssessmentPortalArtifactGatewayResult
import app.host.artifact.AssessmentPortalArtifactService
import app.host.artifact.AssessmentPortalArtifactUpload
import app.host.artifact.AssessmentReportRendererRequestContext
import app.host.artifact.ControlPlaneAssessmentPortalArtifactAuthorityGateway
import app.host.artifact.ControlPlaneAssessmentReportRendererGateway
import app.host.artifact.ControlPlaneGeneratedAssessmentReportArtifactAuthorityGateway
import app.host.artifact.GeneratedAssessmentReportArtifactService
import app.host.artifact.GeneratedAssessmentReportPackageResult
import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.persistence.Database
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking

/**
 * Wires the host services against the Control Plane at CONTROL_PLANE_BASE_URL: uploads a file,
 * lists the tenant's artifacts, renders the demo assessment's report and writes its PDF.
 * Usage: HostExample <file> <mime-type> <report.pdf>
 */
object HostExample {
    private const val TENANT = "tenant-demo"
    private const val ASSESSMENT = "assessment-demo"

    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        require(args.size == 3) { "usage: HostExample <file> <mime-type> <report.pdf>" }
        // A new temp directory per run means the local database and artifact files start empty
        // every time.
        val work = Files.createTempDirectory("host-example").toFile()
        val storage = File(work, "artifacts").path
        val repository = ArtifactRepository(Database(File(work, "host.db").path))
        val coordinator = AccountAuthCoordinator()
        val portal = AssessmentPortalArtifactService(
            repository,
            storage,
            ControlPlaneAssessmentPortalArtifactAuthorityGateway(coordinator),
        )
        val reports = GeneratedAssessmentReportArtifactService(
            repository,
            storage,
            ControlPlaneGeneratedAssessmentReportArtifactAuthorityGateway(coordinator),
        )
        val renderer = ControlPlaneAssessmentReportRendererGateway(coordinator)
        val context = AssessmentReportRendererRequestContext()

        val file = File(args[0])
        // The whole file is read into memory before the upload, so its size is bounded by the
        // heap.
        val upload = AssessmentPortalArtifactUpload(
            TENANT, "example-${UUID.randomUUID()}", null, file.name, args[1], "CONFIDENTIAL", file.readBytes(),
        )
        println("upload: ${portal.upload(upload)}")
        println("list: ${portal.list(TENANT, null)}")

        // The prepared attempt supplies the report id, attempt id and canonical input JSON that
        // drive the local render below.
        val prepared = renderer.prepare(TENANT, ASSESSMENT, "review-demo", "render-${UUID.randomUUID()}", context, null)
        // check smart-casts prepared to Success so value is reachable, and any other result throws
        // IllegalStateException showing that result.
        check(prepared is AssessmentPortalArtifactGatewayResult.Success) { "prepare: $prepared" }
        val attempt = prepared.value
        val stored = reports.renderAndStore(
            TENANT, ASSESSMENT, attempt.reportId, attempt.attemptId, "package-${UUID.randomUUID()}",
            attempt.canonicalInputJson,
        )
        // Only Ready carries the package id and the HTML and PDF artifact ids that the completion
        // request needs.
        check(stored is GeneratedAssessmentReportPackageResult.Ready) { "render: $stored" }
        val request = CompleteAssessmentReportRenderRequest(
            stored.value.packageId, stored.value.html.artifactId, stored.value.pdf.artifactId,
        )
        // The completion result is only printed and not checked, so a failed completion still goes
        // on to the preview.
        println("complete: ${renderer.complete(TENANT, ASSESSMENT, attempt.attemptId, request, "complete-${UUID.randomUUID()}", context, null)}")
        // The PDF lookup uses the ids the preview returns rather than the prepared attempt's ids.
        val preview = renderer.resolvePreview(TENANT, ASSESSMENT, attempt.reportId, context, null)
        check(preview is AssessmentPortalArtifactGatewayResult.Success) { "preview: $preview" }
        // A null result from loadGenerated fails here with the message below.
        val pdf = checkNotNull(
            reports.loadGenerated(
                TENANT, ASSESSMENT, preview.value.reportId, preview.value.attemptId, preview.value.pdfArtifactId,
                AssessmentPortalArtifactKind.GENERATED_REPORT_PDF,
            ),
        ) { "the preview PDF is not stored" }
        // writeBytes replaces any existing file at the output path.
        File(args[2]).writeBytes(pdf)
        println("report: ${args[2]} (${pdf.size} bytes, ${stored.value.pageCount} pages)")
    }
}
