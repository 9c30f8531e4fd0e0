/*
 * Builds one HTTP request per call to the Control Plane and returns its status, body and
 * Content-Type. The five public methods differ only in which optional parts they pass to the
 * private forward. forward sets the headers, runs the blocking send on the IO dispatcher and turns
 * an I/O failure into a 503 Failure. If no base URL is passed in, construction throws when
 * CONTROL_PLANE_BASE_URL is unset. The shared client has a 5-second connect timeout.
 */
package app.host.account

import app.host.module.auth.HttpResponseResult
import app.shared.domain.AuthenticatedHuman

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forwards portal and report-renderer requests to the Control Plane at [controlPlaneBaseUrl]
 * (the CONTROL_PLANE_BASE_URL setting), with the caller's Authorization, correlation id and
 * Idempotency-Key. An unreachable Control Plane answers a Failure.
 */
class AccountAuthCoordinator(
    private val controlPlaneBaseUrl: String = checkNotNull(System.getenv("CONTROL_PLANE_BASE_URL")) {
        "CONTROL_PLANE_BASE_URL is not set"
    },
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build(),
) {
    // Sends no hosted principal and no staff flag; each header argument is optional, and a null
    // one is left off the request.
    suspend fun forwardAssessmentPortalRequest(
        method: AssessmentPortalProxyMethod,
        controlPlanePath: String,
        canonicalJsonBody: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
        callerAuthorization: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> =
        forward(method, controlPlanePath, canonicalJsonBody, correlationId, idempotencyKey, callerAuthorization)

    // Principal and authorization are required here, so X-Hosted-Principal always carries the
    // principal's userId; the staff flag stays off.
    suspend fun forwardHostedAssessmentPortalRequest(
        method: AssessmentPortalProxyMethod,
        controlPlanePath: String,
        hostedPrincipal: AuthenticatedHuman,
        callerAuthorization: String,
        canonicalJsonBody: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> =
        forward(method, controlPlanePath, canonicalJsonBody, correlationId, idempotencyKey, callerAuthorization, hostedPrincipal)

    // Same as the hosted portal call, except that the request always carries X-Staff-Realm: true.
    suspend fun forwardHostedStaffRequest(
        method: AssessmentPortalProxyMethod,
        controlPlanePath: String,
        hostedPrincipal: AuthenticatedHuman,
        callerAuthorization: String,
        canonicalJsonBody: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> =
        forward(method, controlPlanePath, canonicalJsonBody, correlationId, idempotencyKey, callerAuthorization, hostedPrincipal, staffRealm = true)

    // The bearer token is used as the whole Authorization header value, so it must already include
    // any scheme prefix the Control Plane expects.
    suspend fun forwardAssessmentReportRendererRequest(
        method: AssessmentPortalProxyMethod,
        path: String,
        body: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
        bearerToken: String? = null,
    ): AccountAuthControlPlaneResult<HttpResponseResult> =
        forward(method, path, body, correlationId, idempotencyKey, bearerToken)

    // Unlike the hosted portal pair, this call lets the caller choose the staff flag, which is off
    // by default.
    suspend fun forwardHostedAssessmentReportRendererRequest(
        method: AssessmentPortalProxyMethod,
        path: String,
        principal: AuthenticatedHuman,
        bearerToken: String,
        body: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
        staffRealm: Boolean = false,
    ): AccountAuthControlPlaneResult<HttpResponseResult> =
        forward(method, path, body, correlationId, idempotencyKey, bearerToken, principal, staffRealm)

    // Any HTTP status, 4xx and 5xx included, comes back as Success; only an IOException becomes
    // Failure.
    private suspend fun forward(
        method: AssessmentPortalProxyMethod,
        path: String,
        body: String?,
        correlationId: String?,
        idempotencyKey: String?,
        authorization: String?,
        principal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AccountAuthControlPlaneResult<HttpResponseResult> {
        // Trailing slashes are trimmed from the base and path is appended verbatim, so path should
        // start with a slash: a base of host/ with path /x gives host/x. A malformed result makes
        // URI.create throw before the try is reached.
        val request = HttpRequest.newBuilder(URI.create(controlPlaneBaseUrl.trimEnd('/') + path))
            .timeout(Duration.ofSeconds(30))
            .method(
                method.name,
                body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody(),
            )
            .header("Accept", "application/json")
        // HttpRequest.Builder changes in place, so these header calls need no reassignment;
        // Content-Type is set only when a body is sent.
        body?.let { request.header("Content-Type", "application/json") }
        authorization?.let { request.header("Authorization", it) }
        correlationId?.let { request.header("X-Correlation-Id", it) }
        idempotencyKey?.let { request.header("Idempotency-Key", it) }
        principal?.let { request.header("X-Hosted-Principal", it.userId) }
        if (staffRealm) request.header("X-Staff-Realm", "true")
        // HttpTimeoutException is an IOException, so hitting the 30-second request timeout also
        // yields the 503 Failure.
        return try {
            // client.send blocks its thread, so it runs on Dispatchers.IO rather than on the
            // caller's coroutine thread.
            val response = withContext(Dispatchers.IO) {
                client.send(request.build(), HttpResponse.BodyHandlers.ofString())
            }
            // contentType is null when the response has no Content-Type header.
            AccountAuthControlPlaneResult.Success(
                HttpResponseResult(
                    status = response.statusCode(),
                    body = response.body(),
                    contentType = response.headers().firstValue("Content-Type").orElse(null),
                ),
            )
        } catch (_: IOException) {
            AccountAuthControlPlaneResult.Failure(503, "CONTROL_PLANE_UNAVAILABLE", "The Control Plane is unavailable")
        }
    }
}
