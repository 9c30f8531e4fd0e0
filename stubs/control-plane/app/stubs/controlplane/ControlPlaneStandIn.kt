// Stand-in for the Control Plane, a server this project cannot have: its routes the host calls, state in memory.
package app.stubs.controlplane

import app.shared.contracts.http.AssessmentPortalArtifactAuthoritiesResponseDto
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.AssessmentReportArtifactResolutionDto
import app.shared.contracts.http.AssessmentReportFinalizationPreparationDto
import app.shared.contracts.http.AssessmentReportRenderPreparationDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RegisterAssessmentPortalArtifactRequest
import app.shared.contracts.http.RegisterGeneratedAssessmentReportArtifactRequest

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Serves on 127.0.0.1:[requestedPort] (0 for a free port) with the data folder [dataDir]; one thread, so no locks. */
class ControlPlaneStandIn(requestedPort: Int, private val dataDir: Path) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
    private val json = Json { encodeDefaults = true }
    private val artifacts = mutableMapOf<String, MutableMap<String, AssessmentPortalArtifactAuthorityDto>>()
    private val registrationsByKey = mutableMapOf<Pair<String, String>, AssessmentPortalArtifactAuthorityDto>()
    private val attempts = mutableMapOf<String, Attempt>()
    private val released = mutableMapOf<Pair<String, String>, Attempt>()

    val port: Int get() = server.address.port

    private class Attempt(
        val id: String,
        val tenantId: String,
        val assessmentId: String,
        val reportId: String,
        val snapshot: String,
        val finalization: Boolean,
        var state: String = "OPEN",
        val artifactIds: MutableSet<String> = mutableSetOf(),
        var resolution: AssessmentReportArtifactResolutionDto? = null,
    )

    private class Answer(val status: Int, val body: String)

    fun start(): ControlPlaneStandIn = apply {
        server.createContext("/") { exchange ->
            try {
                respond(exchange, handle(exchange))
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange, answer: Answer) {
        val bytes = answer.body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun handle(exchange: HttpExchange): Answer {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/').split('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        val createdBy = exchange.requestHeaders.getFirst("X-Hosted-Principal") ?: "assessment-host"
        val key = exchange.requestHeaders.getFirst("Idempotency-Key")
        fun match(vararg pattern: String): List<String>? =
            if (path.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it] == path[it] }) {
                pattern.indices.filter { pattern[it] == "*" }.map { path[it] }
            } else {
                null
            }
        val report = arrayOf("tenants", "*", "assessments", "*", "report")
        return try {
            match("tenants", "*", "portal-artifacts")?.let { (t) ->
                if (method == "POST") {
                    registerPortal(t, key, createdBy, body)
                } else {
                    ok(AssessmentPortalArtifactAuthoritiesResponseDto(tenant(t).values.toList()))
                }
            }
                ?: match("tenants", "*", "portal-artifacts", "*")?.let { (t, a) -> tenant(t)[a]?.let { ok(it) } ?: notFound() }
                ?: match("tenants", "*", "assessment-orders", "*", "purchase-order-artifact")?.let { (t, o) -> purchaseOrder(t, o) }
                ?: match(*report, "render")?.let { (t, a) -> render(t, a) }
                ?: match(*report, "render", "*", "generated-artifacts")?.let { (t, a, id) -> registerGenerated(t, a, id, createdBy, body) }
                ?: match(*report, "render", "*", "complete")?.let { (t, a, id) -> complete(t, a, id, null, body) }
                ?: match(*report, "render", "*", "failed")?.let { (t, a, id) -> fail(t, a, id, null) }
                ?: match(*report, "*", "preview-resolution")?.let { (t, a, r) -> previewResolution(t, a, r) }
                ?: match(*report, "*", "finalization")?.let { (t, a, r) -> finalization(t, a, r) }
                ?: match(*report, "*", "finalization", "*", "complete")?.let { (t, a, r, id) -> complete(t, a, id, r, body) }
                ?: match(*report, "*", "finalization", "*", "failed")?.let { (t, a, r, id) -> fail(t, a, id, r) }
                ?: match(*report, "released-resolution")?.let { (t, a) -> released[t to a]?.resolution?.let { ok(it) } ?: notFound() }
                ?: match(*report, "released-input-snapshot")?.let { (t, a) -> released[t to a]?.let { Answer(200, it.snapshot) } ?: notFound() }
                ?: notFound()
        } catch (exception: IllegalArgumentException) {
            refuse(400, "BAD_REQUEST", exception.message ?: "bad request")
        }
    }

    private fun tenant(tenantId: String) = artifacts.getOrPut(tenantId) { linkedMapOf() }

    private fun registerPortal(tenantId: String, key: String?, createdBy: String, body: String): Answer {
        key?.let { registrationsByKey[tenantId to it] }?.let { return ok(it) }
        val request = json.decodeFromString<RegisterAssessmentPortalArtifactRequest>(body)
        val artifact = tenant(tenantId).getOrPut(request.reservationId) {
            AssessmentPortalArtifactAuthorityDto(
                artifactId = request.reservationId,
                storageReference = request.storageReference,
                integrityDigest = request.integrityDigest,
                confidentiality = request.confidentiality,
                status = "ACTIVE",
                contentVersion = request.contentVersion,
                version = 1,
                createdBy = createdBy,
                createdAtMillis = System.currentTimeMillis(),
            )
        }
        key?.let { registrationsByKey[tenantId to it] = artifact }
        return ok(artifact)
    }

    private fun purchaseOrder(tenantId: String, orderId: String): Answer {
        val file = dataDir.resolve("tenants/$tenantId/assessment-orders/$orderId").takeIf { Files.isDirectory(it) }
            ?.let { dir -> Files.list(dir).use { files -> files.filter { it.fileName.toString().startsWith("purchase-order.") }.findFirst().orElse(null) } }
            ?: return notFound()
        val digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)).joinToString("") { "%02x".format(it) }
        return tenant(tenantId).values.firstOrNull { it.integrityDigest.equals(digest, ignoreCase = true) }?.let { ok(it) } ?: notFound()
    }

    private fun render(tenantId: String, assessmentId: String): Answer {
        val file = dataDir.resolve("tenants/$tenantId/assessments/$assessmentId/report-snapshot.json")
        if (!Files.isRegularFile(file)) return notFound()
        val snapshot = Files.readString(file)
        val reportId = json.parseToJsonElement(snapshot).jsonObject.getValue("reportId").jsonPrimitive.content
        val attempt = Attempt("report-render-attempt-${UUID.randomUUID()}", tenantId, assessmentId, reportId, snapshot, finalization = false)
        attempts[attempt.id] = attempt
        return ok(AssessmentReportRenderPreparationDto(attempt.id, reportId, snapshot))
    }

    private fun registerGenerated(tenantId: String, assessmentId: String, attemptId: String, createdBy: String, body: String): Answer {
        val attempt = attempts[attemptId]?.takeIf { it.tenantId == tenantId && it.assessmentId == assessmentId } ?: return notFound()
        val request = json.decodeFromString<RegisterGeneratedAssessmentReportArtifactRequest>(body)
        attempt.artifactIds += request.artifactId
        return ok(
            AssessmentPortalArtifactAuthorityDto(
                artifactId = request.artifactId,
                storageReference = request.storageReference,
                integrityDigest = request.integrityDigest,
                confidentiality = "CONFIDENTIAL",
                status = "ACTIVE",
                contentVersion = 1,
                version = 1,
                createdBy = createdBy,
                createdAtMillis = System.currentTimeMillis(),
            ),
        )
    }

    // Completes an open attempt (reportId null) or finalization whose html and pdf artifacts were registered for it.
    private fun complete(tenantId: String, assessmentId: String, id: String, reportId: String?, body: String): Answer {
        val attempt = find(tenantId, assessmentId, id, reportId) ?: return notFound()
        val request = json.decodeFromString<CompleteAssessmentReportRenderRequest>(body)
        if (attempt.state != "OPEN" || request.htmlArtifactId !in attempt.artifactIds || request.pdfArtifactId !in attempt.artifactIds) {
            return refuse(409, "REPORT_RENDER_NOT_COMPLETABLE", "the attempt is not open or its artifacts are not registered")
        }
        attempt.state = "COMPLETED"
        attempt.resolution = AssessmentReportArtifactResolutionDto(attempt.reportId, attempt.id, request.htmlArtifactId, request.pdfArtifactId)
        if (attempt.finalization) released[tenantId to assessmentId] = attempt
        return ok(attempt.resolution!!)
    }

    private fun fail(tenantId: String, assessmentId: String, id: String, reportId: String?): Answer {
        val attempt = find(tenantId, assessmentId, id, reportId) ?: return notFound()
        if (attempt.state != "OPEN") return refuse(409, "REPORT_RENDER_NOT_OPEN", "the attempt is not open")
        attempt.state = "FAILED"
        return Answer(200, "{}")
    }

    private fun find(tenantId: String, assessmentId: String, id: String, reportId: String?) = attempts[id]?.takeIf {
        it.tenantId == tenantId && it.assessmentId == assessmentId && it.finalization == (reportId != null) && (reportId == null || it.reportId == reportId)
    }

    private fun latestPreview(tenantId: String, assessmentId: String, reportId: String) = attempts.values.lastOrNull {
        it.tenantId == tenantId && it.assessmentId == assessmentId && it.reportId == reportId && !it.finalization && it.state == "COMPLETED"
    }

    private fun previewResolution(tenantId: String, assessmentId: String, reportId: String): Answer =
        latestPreview(tenantId, assessmentId, reportId)?.resolution?.let { ok(it) } ?: notFound()

    private fun finalization(tenantId: String, assessmentId: String, reportId: String): Answer {
        val preview = latestPreview(tenantId, assessmentId, reportId)
            ?: return refuse(409, "REPORT_PREVIEW_NOT_COMPLETED", "the report has no completed preview")
        val finalization = Attempt("report-finalization-${UUID.randomUUID()}", tenantId, assessmentId, reportId, preview.snapshot, finalization = true)
        attempts[finalization.id] = finalization
        return ok(AssessmentReportFinalizationPreparationDto(finalization.id, finalization.snapshot))
    }

    private inline fun <reified T> ok(value: T) = Answer(200, json.encodeToString(value))

    private fun notFound() = refuse(404, "NOT_FOUND", "not found")

    private fun refuse(status: Int, code: String, message: String) = Answer(status, json.encodeToString(ErrorResponse(code, message)))

    companion object {
        /** Run with a port and a data folder: `8090 stubs/control-plane/data`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ControlPlaneStandIn(args[0].toInt(), Path.of(args[1])).start()
            println("Control Plane stand-in on http://127.0.0.1:${standIn.port}")
            Thread.currentThread().join()
        }
    }
}
