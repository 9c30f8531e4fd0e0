/*
 * Turns each assessment report renderer operation into an HTTP call to a control plane path, sends
 * it through AccountAuthCoordinator and maps the outcome to AssessmentPortalArtifactGatewayResult.
 * Each public method builds a path from its ids, an optional JSON body, an optional idempotency
 * key and a decode lambda, then passes them to the private request helper. The helper picks the
 * hosted forward when the context has a hosted principal and the plain forward otherwise. It then
 * maps the outcome: coordinator failures and non-2xx replies become Rejected, 404 becomes
 * NotFound, and a 2xx body is decoded into Success. The single Json instance both encodes request
 * bodies and decodes replies.
 */
package app.host.artifact

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.shared.contracts.http.AssessmentReportArtifactResolutionDto
import app.shared.contracts.http.AssessmentReportFinalizationPreparationDto
import app.shared.contracts.http.AssessmentReportRenderPreparationDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.FailAssessmentReportRenderRequest
import app.shared.contracts.http.PrepareAssessmentReportRenderRequest

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ControlPlaneAssessmentReportRendererGateway(
    private val coordinator: AccountAuthCoordinator,
    private val json: Json = Json {
        /**
         * Properties still at their default value are written into request bodies.
         */
        encodeDefaults = true
        /**
         * A reply containing a key that the DTO does not declare makes decode throw
         * SerializationException, which request turns into a 502 invalidResponse. A
         * caller-supplied Json replaces both settings.
         */
        ignoreUnknownKeys = false
    },
) : AssessmentReportRendererGateway {
    // Only the review id goes in the JSON body; tenant and assessment are path segments. The
    // idempotency key is passed to the forward unchanged.
    override suspend fun prepare(
        tenantId: String,
        assessmentId: String,
        reviewId: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportRenderPreparationDto> = request(
        method = AssessmentPortalProxyMethod.POST,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/render",
        body = json.encodeToString(
            PrepareAssessmentReportRenderRequest.serializer(),
            PrepareAssessmentReportRenderRequest(reviewId = reviewId),
        ),
        idempotencyKey = idempotencyKey,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = { body -> json.decodeFromString(AssessmentReportRenderPreparationDto.serializer(), body) },
    )

    // The caller's request object is serialized as is, and attemptId picks the render attempt in
    // the path.
    override suspend fun complete(
        tenantId: String,
        assessmentId: String,
        attemptId: String,
        request: CompleteAssessmentReportRenderRequest,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto> = request(
        method = AssessmentPortalProxyMethod.POST,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/render/$attemptId/complete",
        body = json.encodeToString(CompleteAssessmentReportRenderRequest.serializer(), request),
        idempotencyKey = idempotencyKey,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = { body -> json.decodeFromString(AssessmentReportArtifactResolutionDto.serializer(), body) },
    )

    // decode = {} ignores the reply body, so any 2xx reply, even an empty one, yields
    // Success(Unit).
    override suspend fun fail(
        tenantId: String,
        assessmentId: String,
        attemptId: String,
        failureCode: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<Unit> = request(
        method = AssessmentPortalProxyMethod.POST,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/render/$attemptId/failed",
        body = json.encodeToString(
            FailAssessmentReportRenderRequest.serializer(),
            FailAssessmentReportRenderRequest(failureCode = failureCode),
        ),
        idempotencyKey = idempotencyKey,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = {},
    )

    // The body is the literal "{}" rather than an encoded DTO, so the json settings play no part
    // in what is sent.
    override suspend fun prepareFinal(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportFinalizationPreparationDto> = request(
        method = AssessmentPortalProxyMethod.POST,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/$reportId/finalization",
        body = "{}",
        idempotencyKey = idempotencyKey,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = {
            json.decodeFromString(AssessmentReportFinalizationPreparationDto.serializer(), it)
        },
    )

    // Sends the same body shape as complete, but the path names the report and the finalization id
    // instead of a render attempt.
    override suspend fun completeFinal(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        finalizationId: String,
        request: CompleteAssessmentReportRenderRequest,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto> = request(
        method = AssessmentPortalProxyMethod.POST,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/$reportId/finalization/$finalizationId/complete",
        body = json.encodeToString(CompleteAssessmentReportRenderRequest.serializer(), request),
        idempotencyKey = idempotencyKey,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = {
            json.decodeFromString(AssessmentReportArtifactResolutionDto.serializer(), it)
        },
    )

    // Sends the same FailAssessmentReportRenderRequest body as fail, addressed to the finalization
    // rather than a render attempt.
    override suspend fun failFinal(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        finalizationId: String,
        failureCode: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<Unit> = request(
        method = AssessmentPortalProxyMethod.POST,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/$reportId/finalization/$finalizationId/failed",
        body = json.encodeToString(
            FailAssessmentReportRenderRequest.serializer(),
            FailAssessmentReportRenderRequest(failureCode = failureCode),
        ),
        idempotencyKey = idempotencyKey,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = {},
    )

    // This is a GET with no body and no idempotency key. A 404 reply comes back as NotFound rather
    // than Rejected.
    override suspend fun resolvePreview(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto> = request(
        method = AssessmentPortalProxyMethod.GET,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/$reportId/preview-resolution",
        body = null,
        idempotencyKey = null,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = {
            json.decodeFromString(AssessmentReportArtifactResolutionDto.serializer(), it)
        },
    )

    // The path has no report id; the released report is found by tenant and assessment alone.
    override suspend fun resolveReleased(
        tenantId: String,
        assessmentId: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto> = request(
        method = AssessmentPortalProxyMethod.GET,
        path = "/tenants/$tenantId/assessments/$assessmentId/report/released-resolution",
        body = null,
        idempotencyKey = null,
        requestContext = requestContext,
        correlationId = correlationId,
        decode = {
            json.decodeFromString(AssessmentReportArtifactResolutionDto.serializer(), it)
        },
    )

    // decode returns the raw body, so it cannot throw and invalidResponse never applies here.
    // Every non-Success outcome becomes null: NotFound, a Rejected reply and the local 401 for a
    // missing bearer. Callers therefore cannot tell these cases apart.
    override suspend fun resolveReleasedInputSnapshot(
        tenantId: String,
        assessmentId: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): String? = (
        request(
            method = AssessmentPortalProxyMethod.GET,
            path = "/tenants/$tenantId/assessments/$assessmentId/report/released-input-snapshot",
            body = null,
            idempotencyKey = null,
            requestContext = requestContext,
            correlationId = correlationId,
            decode = { it },
        ) as? AssessmentPortalArtifactGatewayResult.Success
        )?.value

    // When hostedPrincipal is set, callerAuthorization must also be set. If it is null, the return
    // inside let exits request with a 401 UNAUTHENTICATED body before any forward is made. The
    // plain forward passes callerAuthorization through even when it is null.
    private suspend fun <T> request(
        method: AssessmentPortalProxyMethod,
        path: String,
        body: String?,
        idempotencyKey: String?,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
        decode: (String) -> T,
    ): AssessmentPortalArtifactGatewayResult<T> {
        // A hosted forward that yields no result falls back to the plain forward.
        val response = requestContext.hostedPrincipal?.let { principal ->
            val bearer = requestContext.callerAuthorization
                ?: return AssessmentPortalArtifactGatewayResult.Rejected(
                    status = HttpStatusCode.Unauthorized.value,
                    body = json.encodeToString(
                        ErrorResponse.serializer(),
                        ErrorResponse(
                            code = "UNAUTHENTICATED",
                            message = "An authenticated caller is required",
                        ),
                    ),
                    contentType = ContentType.Application.Json.toString(),
                )
            // Only the hosted forward carries the principal and staffRealm; the plain forward
            // sends neither.
            coordinator.forwardHostedAssessmentReportRendererRequest(
                method = method,
                path = path,
                principal = principal,
                bearerToken = bearer,
                body = body,
                correlationId = correlationId,
                idempotencyKey = idempotencyKey,
                staffRealm = requestContext.staffRealm,
            )
        } ?: coordinator.forwardAssessmentReportRendererRequest(
            method = method,
            path = path,
            body = body,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
            bearerToken = requestContext.callerAuthorization,
        )
        // A coordinator Failure keeps its own status, and its code and message are rewrapped as an
        // ErrorResponse JSON body.
        return when (response) {
            is AccountAuthControlPlaneResult.Failure -> AssessmentPortalArtifactGatewayResult.Rejected(
                status = response.status,
                body = json.encodeToString(
                    ErrorResponse.serializer(),
                    ErrorResponse(response.code, response.message),
                ),
                contentType = ContentType.Application.Json.toString(),
            )
            is AccountAuthControlPlaneResult.Success -> {
                // result is the control plane reply: status, body and contentType.
                val result = response.value
                // The branches are checked in order, so the 404 test must stay ahead of the range
                // test.
                when {
                    // A 404 becomes NotFound and its body is dropped. Any other status outside
                    // 200..299 falls to the next branch.
                    result.status == HttpStatusCode.NotFound.value ->
                        AssessmentPortalArtifactGatewayResult.NotFound
                    // A reply such as 409 becomes Rejected(409, body, contentType) with the
                    // control plane's body passed on unchanged. 1xx and 3xx statuses also land
                    // here.
                    result.status !in 200..299 -> AssessmentPortalArtifactGatewayResult.Rejected(
                        status = result.status,
                        body = result.body,
                        contentType = result.contentType,
                    )
                    else -> try {
                        // decode runs only for 200..299. For example, a 204 with an empty body
                        // succeeds for fail, but for resolvePreview the empty body fails to parse
                        // and becomes a 502.
                        AssessmentPortalArtifactGatewayResult.Success(decode(result.body))
                    } catch (_: SerializationException) {
                        // A body that is malformed or does not match the DTO is reported as the
                        // gateway's own 502, not as the control plane's status.
                        invalidResponse()
                    } catch (_: IllegalArgumentException) {
                        // In kotlinx.serialization, SerializationException extends
                        // IllegalArgumentException, so this catch picks up the remaining argument
                        // errors. Any other exception from decode reaches the caller.
                        invalidResponse()
                    }
                }
            }
        }
    }

    // Builds the fixed 502 result with code CONTROL_PLANE_RESPONSE_INVALID and a JSON content
    // type. request uses it only for 2xx bodies that decode rejects.
    private fun invalidResponse(): AssessmentPortalArtifactGatewayResult.Rejected =
        AssessmentPortalArtifactGatewayResult.Rejected(
            status = HttpStatusCode.BadGateway.value,
            body = json.encodeToString(
                ErrorResponse.serializer(),
                ErrorResponse(
                    code = "CONTROL_PLANE_RESPONSE_INVALID",
                    message = "The Control Plane returned an invalid assessment report renderer response",
                ),
            ),
            contentType = ContentType.Application.Json.toString(),
        )
}
