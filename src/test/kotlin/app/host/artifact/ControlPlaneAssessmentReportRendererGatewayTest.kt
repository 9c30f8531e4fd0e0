/*
 * Walks the report renderer gateway and the generated-artifact authority gateway through a local
 * ControlPlaneStandIn server; both gateways share one coordinator. A snapshot file is placed under
 * tenant-1 and assessment-1 before the server starts. A preview attempt is prepared from it and
 * completes once its html and pdf artifacts are registered; then a finalization is prepared,
 * failed, prepared again and completed, which releases the report. The second test shows that a
 * failed attempt blocks completion and finalization, that an assessment with no snapshot is not
 * found, and that a hosted caller without a token is refused.
 */
package app.host.artifact

import app.host.account.AccountAuthCoordinator
import app.host.artifact.AssessmentPortalArtifactGatewayResult.NotFound
import app.host.artifact.AssessmentPortalArtifactGatewayResult.Rejected
import app.host.artifact.AssessmentPortalArtifactGatewayResult.Success
import app.shared.contracts.http.AssessmentReportArtifactResolutionDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import app.shared.contracts.http.RegisterGeneratedAssessmentReportArtifactRequest
import app.shared.domain.AuthenticatedHuman
import app.stubs.controlplane.ControlPlaneStandIn
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ControlPlaneAssessmentReportRendererGatewayTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var standIn: ControlPlaneStandIn
    private lateinit var gateway: ControlPlaneAssessmentReportRendererGateway
    private lateinit var artifacts: ControlPlaneGeneratedAssessmentReportArtifactAuthorityGateway
    /**
     * Every call carries this bearer authorization except the hosted-principal call at the end.
     */
    private val context = AssessmentReportRendererRequestContext(callerAuthorization = "Bearer renderer")
    /**
     * Kept as a raw string because the gateway must hand it back verbatim as the canonical input.
     */
    private val snapshot = """{"schemaVersion":6,"reportId":"report-1","reportData":{},"reportDataDigest":"${"d".repeat(64)}"}"""

    @BeforeEach
    fun start() {
        val assessment = Files.createDirectories(dir.resolve("tenants/tenant-1/assessments/assessment-1"))
        Files.writeString(assessment.resolve("report-snapshot.json"), snapshot)
        standIn = ControlPlaneStandIn(0, dir).start()
        val coordinator = AccountAuthCoordinator("http://127.0.0.1:${standIn.port}")
        gateway = ControlPlaneAssessmentReportRendererGateway(coordinator)
        artifacts = ControlPlaneGeneratedAssessmentReportArtifactAuthorityGateway(coordinator)
    }

    @AfterEach
    fun stop() = standIn.stop()

    // Registers made-up html and pdf artifacts for the attempt or finalization, as the generated service would.
    private suspend fun registerPair(attemptId: String): CompleteAssessmentReportRenderRequest {
        // Ids and storage references are built from the attempt id, so pairs for different
        // attempts never collide, and the authority must echo each requested id back.
        val ids = listOf("html", "pdf").map { kind ->
            val request = RegisterGeneratedAssessmentReportArtifactRequest(
                "assessment-1", "report-1", attemptId, "$kind-$attemptId", "host-generated-assessment-report:$kind-$attemptId",
                kind.first().toString().repeat(64), "GENERATED_REPORT_${kind.uppercase()}",
            )
            val authority = artifacts.registerGeneratedReportArtifact("tenant-1", request, "key-$kind-$attemptId", context)
            assertEquals(request.artifactId, (authority as Success).value.artifactId)
            request.artifactId
        }
        return CompleteAssessmentReportRenderRequest("package-$attemptId", ids[0], ids[1])
    }

    /**
     * The cast to Success makes a test fail at once if preparation is refused.
     */
    private suspend fun prepare(key: String) =
        (gateway.prepare("tenant-1", "assessment-1", "review-1", key, context, "corr-1") as Success).value

    @Test
    fun `a preview and a final report go through all nine calls`() = runBlocking<Unit> {
        // Before any render, nothing is released and there is no released input snapshot.
        assertEquals(NotFound, gateway.resolveReleased("tenant-1", "assessment-1", context, null))
        assertNull(gateway.resolveReleasedInputSnapshot("tenant-1", "assessment-1", context, null))
        val attempt = prepare("render-1")
        assertEquals(listOf("report-1", snapshot), listOf(attempt.reportId, attempt.canonicalInputJson))
        // Completing with artifact ids that were never registered is refused with 409.
        val early = gateway.complete("tenant-1", "assessment-1", attempt.attemptId, CompleteAssessmentReportRenderRequest("p", "h", "f"), "complete-0", context, null)
        assertEquals(409, (early as Rejected).status)
        val preview = registerPair(attempt.attemptId)
        val resolution = AssessmentReportArtifactResolutionDto("report-1", attempt.attemptId, preview.htmlArtifactId, preview.pdfArtifactId)
        // Once its artifacts are registered, the attempt completes with a resolution naming the
        // attempt and both artifacts, and the preview lookup returns the same resolution.
        assertEquals(Success(resolution), gateway.complete("tenant-1", "assessment-1", attempt.attemptId, preview, "complete-1", context, null))
        assertEquals(Success(resolution), gateway.resolvePreview("tenant-1", "assessment-1", "report-1", context, null))

        val abandoned = (gateway.prepareFinal("tenant-1", "assessment-1", "report-1", "final-1", context, null) as Success).value
        // A failed finalization does not block a second one prepared under a new key.
        assertEquals(Success(Unit), gateway.failFinal("tenant-1", "assessment-1", "report-1", abandoned.finalizationId, "RENDER_FAILED", "final-fail-1", context, null))
        val finalization = (gateway.prepareFinal("tenant-1", "assessment-1", "report-1", "final-2", context, null) as Success).value
        assertEquals(snapshot, finalization.canonicalInputJson)
        // A finalization that is prepared but not yet completed still leaves the report
        // unreleased.
        assertEquals(NotFound, gateway.resolveReleased("tenant-1", "assessment-1", context, null))
        val finalPair = registerPair(finalization.finalizationId)
        val released = AssessmentReportArtifactResolutionDto("report-1", finalization.finalizationId, finalPair.htmlArtifactId, finalPair.pdfArtifactId)
        // Completing the finalization with its own registered pair releases it; from then on both
        // the released resolution and the original snapshot text are served.
        assertEquals(
            Success(released),
            gateway.completeFinal("tenant-1", "assessment-1", "report-1", finalization.finalizationId, finalPair, "final-complete-2", context, null),
        )
        assertEquals(Success(released), gateway.resolveReleased("tenant-1", "assessment-1", context, null))
        assertEquals(snapshot, gateway.resolveReleasedInputSnapshot("tenant-1", "assessment-1", context, null))
    }

    @Test
    fun `a failed attempt cannot be completed and a hosted call without a token is refused`() = runBlocking<Unit> {
        val attempt = prepare("render-2")
        val request = registerPair(attempt.attemptId)
        // Failing the attempt makes the later completion a 409, even though its artifacts are
        // registered.
        assertEquals(Success(Unit), gateway.fail("tenant-1", "assessment-1", attempt.attemptId, "RENDER_FAILED", "fail-2", context, null))
        val late = gateway.complete("tenant-1", "assessment-1", attempt.attemptId, request, "complete-2", context, null)
        assertEquals(409, (late as Rejected).status)
        // With only a failed attempt behind it, the report cannot be finalized either.
        assertEquals(409, (gateway.prepareFinal("tenant-1", "assessment-1", "report-1", "final-3", context, null) as Rejected).status)
        // assessment-2 has no snapshot file, so preparation finds nothing.
        assertEquals(NotFound, gateway.prepare("tenant-1", "assessment-2", "review-1", "render-3", context, null))
        // Without a token the gateway answers 401 itself; the stand-in would have answered 404 for this assessment.
        val hosted = AssessmentReportRendererRequestContext(hostedPrincipal = AuthenticatedHuman("user-7"))
        val refused = gateway.prepare("tenant-1", "assessment-2", "review-1", "render-4", hosted, null)
        assertEquals(401, assertInstanceOf(Rejected::class.java, refused).status)
    }
}
