package app.host.artifact

import app.host.account.AccountAuthCoordinator
import app.host.artifact.AssessmentPortalArtifactGatewayResult.Success
import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.persistence.Database
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import app.shared.contracts.http.RegisterGeneratedAssessmentReportArtifactRequest
import app.stubs.controlplane.ControlPlaneStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GeneratedAssessmentReportArtifactServiceTest {
    /**
     * JUnit injects a new temporary directory for each test method, so the two tests never share a
     * database or artifact files.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * The database file and the artifact folder both live under the temporary directory, so
     * everything the service writes is removed with it.
     */
    private fun service(gateway: GeneratedAssessmentReportArtifactAuthorityGateway) = GeneratedAssessmentReportArtifactService(
        ArtifactRepository(Database(dir.resolve("host.db").toString())),
        dir.resolve("artifacts").toString(),
        gateway,
    )

    /**
     * The tenant, assessment and report id are fixed to the fixture's values, so the null checks
     * below can each vary one thing: the attempt id or the artifact kind.
     */
    private fun GeneratedAssessmentReportArtifactService.load(attemptId: String, artifact: GeneratedAssessmentReportArtifact, kind: AssessmentPortalArtifactKind) =
        loadGenerated("tenant-1", "assessment-1", ReportSnapshotFixture.REPORT_ID, attemptId, artifact.artifactId, kind)

    @Test
    fun `renders, stores and releases preview and final packages through the Control Plane`() = runBlocking<Unit> {
        val assessment = Files.createDirectories(dir.resolve("data/tenants/tenant-1/assessments/assessment-1"))
        Files.writeString(assessment.resolve("report-snapshot.json"), ReportSnapshotFixture.snapshotJson())
        // Port 0 lets the operating system pick a free port, which is read back through
        // standIn.port when the coordinator's base URL is built.
        val standIn = ControlPlaneStandIn(0, dir.resolve("data")).start()
        // The finally block stops the server even when an assertion throws, so the listening
        // socket is not left open.
        try {
            val coordinator = AccountAuthCoordinator("http://127.0.0.1:${standIn.port}")
            val renderer = ControlPlaneAssessmentReportRendererGateway(coordinator)
            val service = service(ControlPlaneGeneratedAssessmentReportArtifactAuthorityGateway(coordinator))
            val context = AssessmentReportRendererRequestContext()
            val attempt = (renderer.prepare("tenant-1", "assessment-1", "review-1", "prepare-1", context, null) as Success).value
            // No stage argument is passed here, unlike the final render below, which passes FINAL.
            val preview = service.renderAndStore(
                "tenant-1", "assessment-1", attempt.reportId, attempt.attemptId, "preview-package-1", attempt.canonicalInputJson,
            ) as GeneratedAssessmentReportPackageResult.Ready
            // The !! makes the test fail if load returns null for the artifact's own attempt and
            // kind.
            val html = service.load(attempt.attemptId, preview.value.html, AssessmentPortalArtifactKind.GENERATED_REPORT_HTML)!!
            val pdf = service.load(attempt.attemptId, preview.value.pdf, AssessmentPortalArtifactKind.GENERATED_REPORT_PDF)!!
            // The digest recorded for each artifact must equal the SHA-256 of the bytes read back,
            // so the stored content is the content that was registered.
            assertEquals(preview.value.html.integrityDigest, ReportSnapshotFixture.sha256(html))
            assertEquals(preview.value.pdf.integrityDigest, ReportSnapshotFixture.sha256(pdf))
            // A PDF file starts with the bytes "%PDF-".
            assertEquals("%PDF-", pdf.copyOfRange(0, 5).decodeToString())
            // Each of these three loads changes one thing from a valid lookup: the wrong kind
            // (SOURCE), another attempt id, or the PDF asked for as HTML. Each must give null
            // rather than the bytes.
            assertNull(service.load(attempt.attemptId, preview.value.pdf, AssessmentPortalArtifactKind.SOURCE))
            assertNull(service.load("another-attempt", preview.value.pdf, AssessmentPortalArtifactKind.GENERATED_REPORT_PDF))
            assertNull(service.load(attempt.attemptId, preview.value.pdf, AssessmentPortalArtifactKind.GENERATED_REPORT_HTML))

            val previewRequest = CompleteAssessmentReportRenderRequest(preview.value.packageId, preview.value.html.artifactId, preview.value.pdf.artifactId)
            assertInstanceOf(Success::class.java, renderer.complete("tenant-1", "assessment-1", attempt.attemptId, previewRequest, "complete-1", context, null))
            val final = (renderer.prepareFinal("tenant-1", "assessment-1", attempt.reportId, "final-1", context, null) as Success).value
            // The finalization id takes the place of the attempt id, and the stage is set to
            // FINAL.
            val released = service.renderAndStore(
                "tenant-1", "assessment-1", attempt.reportId, final.finalizationId, "final-package-1", final.canonicalInputJson,
                GeneratedAssessmentReportPackageStage.FINAL,
            ) as GeneratedAssessmentReportPackageResult.Ready
            val finalRequest = CompleteAssessmentReportRenderRequest(released.value.packageId, released.value.html.artifactId, released.value.pdf.artifactId)
            // The result of completeFinal is not checked here. resolveReleased only succeeds once
            // this completion has recorded the finalization as released, so the cast on the next
            // line covers it.
            renderer.completeFinal("tenant-1", "assessment-1", attempt.reportId, final.finalizationId, finalRequest, "complete-final-1", context, null)
            val resolution = (renderer.resolveReleased("tenant-1", "assessment-1", context, null) as Success).value
            assertEquals(released.value.pdf.artifactId, resolution.pdfArtifactId)
            // The final PDF is found only under the finalization id and the
            // GENERATED_FINAL_REPORT_PDF kind.
            val finalPdf = service.load(final.finalizationId, released.value.pdf, AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_PDF)!!
            assertEquals(released.value.pdf.integrityDigest, ReportSnapshotFixture.sha256(finalPdf))
        } finally {
            standIn.stop()
        }
    }

    @Test
    fun `store refuses a reused key with other bytes and an authority that does not match`() = runBlocking<Unit> {
        // The gateway below calls whatever lambda this variable holds at the time of each store,
        // so reassigning it changes later replies. The default reply echoes the request's artifact
        // id, storage reference and digest with status ACTIVE.
        var answer: (RegisterGeneratedAssessmentReportArtifactRequest) -> AssessmentPortalArtifactAuthorityDto = {
            AssessmentPortalArtifactAuthorityDto(it.artifactId, it.storageReference, it.integrityDigest, "CONFIDENTIAL", "ACTIVE", 1, 1, "host", 0)
        }
        // This gateway always returns Success, so each failure below comes from the service's own
        // checks on the reply.
        val service = service(object : GeneratedAssessmentReportArtifactAuthorityGateway {
            override suspend fun registerGeneratedReportArtifact(
                tenantId: String,
                request: RegisterGeneratedAssessmentReportArtifactRequest,
                idempotencyKey: String,
                requestContext: AssessmentReportRendererRequestContext,
                correlationId: String?,
            ) = Success(answer(request))
        })
        // Every write is HTML for the same tenant, assessment, report and attempt, so only the
        // idempotency key and the bytes differ between calls.
        fun write(key: String, bytes: String) = GeneratedAssessmentReportArtifactWrite(
            "tenant-1", "assessment-1", "report-1", "attempt-1", key, AssessmentPortalArtifactKind.GENERATED_REPORT_HTML, bytes.toByteArray(),
        )
        val stored = service.store(write("html-key-1", "<p>one</p>")) as GeneratedAssessmentReportArtifactResult.Stored
        // Replaying the same key with the same bytes must give a result equal to the first Stored.
        assertEquals(stored, service.store(write("html-key-1", "<p>one</p>")))
        // The same key with different bytes must give Conflict, not overwrite the stored artifact.
        assertInstanceOf(GeneratedAssessmentReportArtifactResult.Conflict::class.java, service.store(write("html-key-1", "<p>two</p>")))

        // The current lambda is captured in a val first. If the new lambdas called answer
        // directly, they would call themselves and recurse without end.
        val active = answer
        answer = { active(it).copy(status = "REVOKED") }
        // Each case uses a fresh key, so the service cannot take the idempotent replay path. A
        // REVOKED status in the reply must give AuthorityFailure.
        assertInstanceOf(GeneratedAssessmentReportArtifactResult.AuthorityFailure::class.java, service.store(write("html-key-2", "<p>two</p>")))
        // Here the reply carries a fixed digest instead of echoing the request's digest, and the
        // service must reject it as AuthorityFailure.
        answer = { active(it).copy(integrityDigest = "0".repeat(64)) }
        assertInstanceOf(GeneratedAssessmentReportArtifactResult.AuthorityFailure::class.java, service.store(write("html-key-3", "<p>three</p>")))
    }
}
