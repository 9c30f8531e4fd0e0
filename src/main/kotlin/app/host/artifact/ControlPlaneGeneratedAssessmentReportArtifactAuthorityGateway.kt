/*
 * Registers a generated report artifact by POSTing it through the account auth coordinator to the
 * Control Plane and mapping the reply to a gateway result. A hosted principal in the request
 * context selects the hosted forward; otherwise the plain renderer forward is used, both with the
 * same path, JSON body, correlation id and idempotency key. Coordinator failures, non-2xx replies
 * and undecodable bodies become Rejected, and a 404 becomes NotFound.
 */
package app.host.artifact

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.host.artifact.AssessmentPortalArtifactGatewayResult.Rejected
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RegisterGeneratedAssessmentReportArtifactRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The default Json rejects unknown keys, so a reply with extra fields fails decoding and is
 * reported as a 502 by invalidResponse.
 */
class ControlPlaneGeneratedAssessmentReportArtifactAuthorityGateway(
    private val coordinator: AccountAuthCoordinator,
    private val json: Json = Json { encodeDefaults = true; ignoreUnknownKeys = false },
) : GeneratedAssessmentReportArtifactAuthorityGateway {
    override suspend fun registerGeneratedReportArtifact(
        tenantId: String,
        request: RegisterGeneratedAssessmentReportArtifactRequest,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> {
        // For tenant t1, assessment a1 and attempt r1 this yields
        // /tenants/t1/assessments/a1/report/render/r1/generated-artifacts.
        val path = "/tenants/$tenantId/assessments/${request.assessmentId}/report/render/${request.attemptId}/generated-artifacts"
        // With a hosted principal, a missing caller authorization returns a 401 before any forward
        // is attempted, while the plain forward accepts a null authorization.
        val hosted = requestContext.hostedPrincipal
        // A hosted forward that yields no result falls back to the plain renderer forward.
        val result = hosted?.let { principal ->
            coordinator.forwardHostedAssessmentReportRendererRequest(
                AssessmentPortalProxyMethod.POST,
                path,
                principal,
                requestContext.callerAuthorization ?: return invalidCaller(),
                json.encodeToString(request),
                correlationId,
                idempotencyKey,
                requestContext.staffRealm,
            )
        } ?: coordinator.forwardAssessmentReportRendererRequest(
            AssessmentPortalProxyMethod.POST,
            path,
            json.encodeToString(request),
            correlationId,
            idempotencyKey,
            requestContext.callerAuthorization,
        )
        return result.toGeneratedGatewayResult { body -> json.decodeFromString(body) }
    }

    // Coordinator failures keep their status, but their code and message are rewrapped as a JSON
    // ErrorResponse.
    private inline fun <T> AccountAuthControlPlaneResult<HttpResponseResult>.toGeneratedGatewayResult(decode: (String) -> T): AssessmentPortalArtifactGatewayResult<T> =
        when (this) {
            is AccountAuthControlPlaneResult.Failure -> Rejected(
                status,
                json.encodeToString(ErrorResponse(code, message)),
                ContentType.Application.Json.toString(),
            )
            is AccountAuthControlPlaneResult.Success -> when {
                // This is checked before the 2xx range so that a 404 maps to NotFound instead of
                // Rejected; other statuses such as 409 pass through with the upstream body and
                // content type unchanged.
                value.status == HttpStatusCode.NotFound.value -> AssessmentPortalArtifactGatewayResult.NotFound
                value.status !in 200..299 -> Rejected(value.status, value.body, value.contentType)
                else -> try {
                    // Only 2xx bodies are decoded, and a decode error of either caught type yields
                    // a 502 instead of propagating.
                    AssessmentPortalArtifactGatewayResult.Success(decode(value.body))
                } catch (_: SerializationException) {
                    invalidResponse()
                } catch (_: IllegalArgumentException) {
                    invalidResponse()
                }
            }
        }

    private fun invalidResponse() = Rejected(
        HttpStatusCode.BadGateway.value,
        json.encodeToString(ErrorResponse("CONTROL_PLANE_RESPONSE_INVALID", "The Control Plane returned an invalid generated report artifact response")),
        ContentType.Application.Json.toString(),
    )

    private fun invalidCaller() = Rejected(
        HttpStatusCode.Unauthorized.value,
        json.encodeToString(ErrorResponse("UNAUTHENTICATED", "An authenticated caller is required")),
        ContentType.Application.Json.toString(),
    )
}
