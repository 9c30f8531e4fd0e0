/*
 * Drives the portal artifact service against a local ControlPlaneStandIn server, with a
 * file-backed repository and an artifacts directory under the temp dir. Uploads get authority from
 * the control plane through the gateway, then are registered and stored. Reads come back by tenant
 * and artifact id, as a list, or as an order's purchase-order file. The tests cover key replay and
 * conflict, rejected files, the content-addressed store's digest check, creator recording and the
 * result when the control plane is down.
 */
package app.host.artifact

import app.host.account.AccountAuthCoordinator
import app.host.persistence.ArtifactRepository
import app.host.persistence.Database
import app.shared.domain.AuthenticatedHuman
import app.stubs.controlplane.ControlPlaneStandIn
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AssessmentPortalArtifactServiceTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var standIn: ControlPlaneStandIn
    private lateinit var service: AssessmentPortalArtifactService
    private val csv = "name,score\nalpha,3\nbeta,4\n".toByteArray()
    /**
     * A one-page PDF built in memory, so that the upload has real PDF bytes to match its name and
     * type.
     */
    private val pdf = PDDocument().use { doc ->
        doc.addPage(PDPage())
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    @BeforeEach
    fun start() {
        // The purchase-order file is written into the server's data directory under tenant-1 and
        // order-1 before the server starts; the purchase-order test later finds it there.
        val order = Files.createDirectories(dir.resolve("data/tenants/tenant-1/assessment-orders/order-1"))
        Files.write(order.resolve("purchase-order.csv"), csv)
        // Port 0 lets the server take a free port, which the coordinator then reads back from
        // standIn.port.
        standIn = ControlPlaneStandIn(0, dir.resolve("data")).start()
        service = AssessmentPortalArtifactService(
            ArtifactRepository(Database(dir.resolve("host.db").toString())),
            dir.resolve("artifacts").toString(),
            ControlPlaneAssessmentPortalArtifactAuthorityGateway(AccountAuthCoordinator("http://127.0.0.1:${standIn.port}")),
        )
    }

    @AfterEach
    fun stop() = standIn.stop()

    /**
     * Each file name gets its own idempotency key by default, so separate uploads are not replays;
     * tests pass an explicit key to force a replay.
     */
    private fun upload(
        name: String,
        mime: String,
        bytes: ByteArray,
        key: String = "key-$name",
        confidentiality: String = "CONFIDENTIAL",
        principal: AuthenticatedHuman? = null,
        token: String? = null,
    ) = runBlocking {
        service.upload(AssessmentPortalArtifactUpload("tenant-1", key, "corr-1", name, mime, confidentiality, bytes), token, principal)
    }

    /**
     * Fails the test unless the upload was registered, then returns the registered artifact.
     */
    private fun registered(result: AssessmentPortalArtifactUploadResult) =
        assertInstanceOf(AssessmentPortalArtifactUploadResult.Registered::class.java, result).artifact

    @Test
    fun `uploads are registered, stored and read back byte for byte`() = runBlocking<Unit> {
        val report = registered(upload("report.pdf", "application/pdf", pdf))
        // A media type with a charset parameter is still accepted as CSV.
        val sheet = registered(upload("scores.csv", "text/csv; charset=utf-8", csv))
        assertEquals(listOf("ACTIVE", 1L, "ACTIVE", 1L), listOf(report.status, report.version, sheet.status, sheet.version))
        for ((artifact, bytes) in listOf(report to pdf, sheet to csv)) {
            val read = service.bytes("tenant-1", artifact.artifactId, "corr-2") as AssessmentPortalArtifactReadResult.Found
            assertArrayEquals(bytes, read.value.bytes)
            assertEquals(AssessmentPortalArtifactReadResult.Found(artifact), service.metadata("tenant-1", artifact.artifactId, null))
        }
        // The listing returns both artifacts in upload order.
        assertEquals(AssessmentPortalArtifactReadResult.Found(listOf(report, sheet)), service.list("tenant-1", null))
        assertEquals(AssessmentPortalArtifactReadResult.NotFound, service.metadata("tenant-1", "host-portal-artifact-unknown", null))
    }

    @Test
    fun `the same key replays, other content conflicts, and bad files are rejected`() {
        val first = registered(upload("scores.csv", "text/csv", csv, key = "key-1"))
        // Reusing key-1 with the same bytes returns the first artifact unchanged; the same key
        // with other bytes is a conflict, not a new version.
        assertEquals(first, registered(upload("scores.csv", "text/csv", csv, key = "key-1")))
        assertInstanceOf(AssessmentPortalArtifactUploadResult.Conflict::class.java, upload("scores.csv", "text/csv", "a,b\n".toByteArray(), key = "key-1"))
        // Rejected in turn: CSV bytes under a PDF name and type, a .csv name declared as PDF, and
        // the confidentiality label "SECRET".
        assertInstanceOf(AssessmentPortalArtifactUploadResult.Rejected::class.java, upload("report.pdf", "application/pdf", csv))
        assertInstanceOf(AssessmentPortalArtifactUploadResult.Rejected::class.java, upload("data.csv", "application/pdf", csv))
        assertInstanceOf(AssessmentPortalArtifactUploadResult.Rejected::class.java, upload("scores.csv", "text/csv", csv, confidentiality = "SECRET"))
    }

    @Test
    fun `bytes that do not hash to their digest are not kept under it`() {
        val store = HostContentAddressedArtifactStore(dir.resolve("store").toString(), 1024)
        val digest = ReportSnapshotFixture.sha256(csv)
        // Bytes that do not hash to the given digest throw, and only the matching bytes are then
        // stored and loaded back by that digest.
        assertThrows(HostArtifactStorageException::class.java) { store.ensureStored("a,b\n".toByteArray(), digest) }
        store.ensureStored(csv, digest)
        assertArrayEquals(csv, store.loadStored(digest))
    }

    @Test
    fun `the purchase-order file bound to an order is answered`() = runBlocking<Unit> {
        // The file is uploaded under the name purchase-order.csv. order-2 has no such file in the
        // server data, so it is not found.
        val sheet = registered(upload("purchase-order.csv", "text/csv", csv))
        val found = service.purchaseOrderBytes("tenant-1", "order-1", null) as AssessmentPortalArtifactReadResult.Found
        assertEquals(sheet, found.value.artifact)
        assertArrayEquals(csv, found.value.bytes)
        assertEquals(AssessmentPortalArtifactReadResult.NotFound, service.purchaseOrderBytes("tenant-1", "order-2", null))
    }

    @Test
    fun `a hosted principal with a token is recorded as creator`() {
        // With both a principal and a bearer token, the principal's id is recorded as createdBy.
        val artifact = registered(upload("scores.csv", "text/csv", csv, principal = AuthenticatedHuman("user-7"), token = "Bearer t"))
        assertEquals("user-7", artifact.createdBy)
    }

    @Test
    fun `an unreachable Control Plane is a remote failure`() {
        // Stopping the server makes the authority call fail, and the service reports this as a
        // remote failure with status 503.
        standIn.stop()
        val failure = upload("scores.csv", "text/csv", csv)
        assertEquals(503, assertInstanceOf(AssessmentPortalArtifactUploadResult.RemoteFailure::class.java, failure).status)
    }
}
