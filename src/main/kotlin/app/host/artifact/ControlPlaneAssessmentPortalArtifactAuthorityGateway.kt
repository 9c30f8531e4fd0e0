/*
 * Forwards assessment portal artifact operations (register, list, get by id and purchase-order
 * lookup) to the control plane through AccountAuthCoordinator and turns each reply into a gateway
 * result. Each short overload calls its full form with no hosted principal and staffRealm false,
 * so it takes the plain proxy route. Each full form builds a control-plane path and hands it to
 * forward, which picks one of three coordinator routes. The reply and a body decoder then go to
 * toGatewayResult, which maps failures, 404s, non-2xx statuses and undecodable bodies to NotFound
 * or Rejected. One Json instance is shared for encoding requests, decoding replies and building
 * error bodies.
 */
package app.host.artifact

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AssessmentPortalProxyMethod
import app.host.module.auth.HttpResponseResult
import app.shared.contracts.http.AssessmentPortalArtifactAuthoritiesResponseDto
import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.RegisterAssessmentPortalArtifactRequest
import app.shared.domain.AuthenticatedHuman
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ControlPlaneAssessmentPortalArtifactAuthorityGateway(
    private val coordinator: AccountAuthCoordinator,
    private val json: Json = Json {
        encodeDefaults = true
        /**
         * With unknown keys not ignored, any field in a control-plane reply that the DTO lacks
         * makes decoding throw, and toGatewayResult then turns the reply into a 502 Rejected;
         * encodeDefaults makes default-valued request fields appear in the forwarded body.
         */
        ignoreUnknownKeys = false
    },
) : AssessmentPortalArtifactAuthorityGateway {
    // Passing a null principal means forward always uses the plain proxy here, whatever
    // callerAuthorization holds.
    override suspend fun register(
        tenantId: String,
        request: RegisterAssessmentPortalArtifactRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        register(tenantId, request, correlationId, idempotencyKey, callerAuthorization, null, false)

    // Only register sends a body and an idempotency key; the request is serialized with the shared
    // json, and the GET operations leave both at forward's null defaults.
    override suspend fun register(
        tenantId: String,
        request: RegisterAssessmentPortalArtifactRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> = toGatewayResult(
        forward(
            AssessmentPortalProxyMethod.POST,
            tenantId.portalArtifactsPath(),
            json.encodeToString(request),
            correlationId,
            idempotencyKey,
            callerAuthorization,
            hostedPrincipal,
            staffRealm,
        ),
    ) { body -> json.decodeFromString<AssessmentPortalArtifactAuthorityDto>(body) }

    // Delegates with no principal and staffRealm false, so only the plain proxy route is used.
    override suspend fun list(
        tenantId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<List<AssessmentPortalArtifactAuthorityDto>> =
        list(tenantId, correlationId, callerAuthorization, null, false)

    // The reply is decoded as the wrapper DTO and only its artifacts list is returned, so callers
    // never see the wrapper.
    override suspend fun list(
        tenantId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean,
    ): AssessmentPortalArtifactGatewayResult<List<AssessmentPortalArtifactAuthorityDto>> = toGatewayResult(
        forward(
            AssessmentPortalProxyMethod.GET,
            tenantId.portalArtifactsPath(),
            correlationId = correlationId,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = staffRealm,
        ),
    ) { body -> json.decodeFromString<AssessmentPortalArtifactAuthoritiesResponseDto>(body).artifacts }

    // Same delegation as the other short overloads: no principal, not staff realm.
    override suspend fun get(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        get(tenantId, artifactId, correlationId, callerAuthorization, null, false)

    // The artifact id is appended as given, so tenant "t1" and id "a9" give
    // "/tenants/t1/portal-artifacts/a9".
    override suspend fun get(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> = toGatewayResult(
        forward(
            AssessmentPortalProxyMethod.GET,
            "${tenantId.portalArtifactsPath()}/$artifactId",
            correlationId = correlationId,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = staffRealm,
        ),
    ) { body -> json.decodeFromString<AssessmentPortalArtifactAuthorityDto>(body) }

    // Delegates with no principal, so the lookup goes through the plain proxy.
    override suspend fun getPurchaseOrder(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String?,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> =
        getPurchaseOrder(tenantId, orderId, correlationId, callerAuthorization, null, false)

    // This path lies under assessment-orders rather than portal-artifacts: tenant "t1" and order
    // "o7" give "/tenants/t1/assessment-orders/o7/purchase-order-artifact".
    override suspend fun getPurchaseOrder(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String?,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> = toGatewayResult(
        forward(
            AssessmentPortalProxyMethod.GET,
            "/tenants/$tenantId/assessment-orders/$orderId/purchase-order-artifact",
            correlationId = correlationId,
            callerAuthorization = callerAuthorization,
            hostedPrincipal = hostedPrincipal,
            staffRealm = staffRealm,
        ),
    ) { body -> json.decodeFromString<AssessmentPortalArtifactAuthorityDto>(body) }

    // Hosted principals with a caller token use the hosted routes; anything else goes through the plain proxy.
    private suspend fun forward(
        method: AssessmentPortalProxyMethod,
        controlPlanePath: String,
        canonicalJsonBody: String? = null,
        correlationId: String? = null,
        idempotencyKey: String? = null,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman? = null,
        staffRealm: Boolean = false,
    ): AccountAuthControlPlaneResult<HttpResponseResult> = if (hostedPrincipal != null && callerAuthorization != null) {
        // staffRealm only counts once both a principal and a caller token are present; without
        // either, a staff caller falls through to the plain proxy.
        if (staffRealm) {
            coordinator.forwardHostedStaffRequest(
                method,
                controlPlanePath,
                hostedPrincipal,
                callerAuthorization,
                canonicalJsonBody,
                correlationId,
                idempotencyKey,
            )
        } else {
            // Non-staff hosted callers pass the same arguments in the same order, only to the
            // assessment portal route.
            coordinator.forwardHostedAssessmentPortalRequest(
                method,
                controlPlanePath,
                hostedPrincipal,
                callerAuthorization,
                canonicalJsonBody,
                correlationId,
                idempotencyKey,
            )
        }
    } else {
        // The plain proxy takes no principal, so any hostedPrincipal given without a token is
        // dropped here, and callerAuthorization may still be null.
        coordinator.forwardAssessmentPortalRequest(
            method = method,
            controlPlanePath = controlPlanePath,
            canonicalJsonBody = canonicalJsonBody,
            correlationId = correlationId,
            idempotencyKey = idempotencyKey,
            callerAuthorization = callerAuthorization,
        )
    }

    // Receiver is the tenant id: "t1" becomes "/tenants/t1/portal-artifacts".
    private fun String.portalArtifactsPath(): String = "/tenants/$this/portal-artifacts"

    // Coordinator failures become Rejected with the coordinator's status and an ErrorResponse JSON
    // body built from its code and message; successful transport replies are then judged by their
    // HTTP status.
    private fun <T> toGatewayResult(
        result: AccountAuthControlPlaneResult<HttpResponseResult>,
        decode: (String) -> T,
    ): AssessmentPortalArtifactGatewayResult<T> = when (result) {
        is AccountAuthControlPlaneResult.Failure -> AssessmentPortalArtifactGatewayResult.Rejected(
            status = result.status,
            body = json.encodeToString(
                ErrorResponse(result.code, result.message),
            ),
            contentType = ContentType.Application.Json.toString(),
        )

        is AccountAuthControlPlaneResult.Success -> {
            val response = result.value
            when {
                // 404 is tested first so it becomes NotFound, and the upstream body is discarded.
                response.status == HttpStatusCode.NotFound.value -> AssessmentPortalArtifactGatewayResult.NotFound
                // Any other status outside 200..299, redirects included, is passed back unchanged
                // with its body and content type; a 409, for example, reaches the caller as a 409.
                response.status !in 200..299 -> AssessmentPortalArtifactGatewayResult.Rejected(
                    response.status,
                    response.body,
                    response.contentType,
                )
                else -> try {
                    // Decoding runs only for 2xx replies, so a 2xx whose body is empty or shaped
                    // unlike the DTO ends up in the catches below.
                    AssessmentPortalArtifactGatewayResult.Success(decode(response.body))
                } catch (_: SerializationException) {
                    // Malformed or unexpected JSON is reported as a control-plane fault instead of
                    // being thrown to the caller.
                    invalidControlPlaneResponse()
                } catch (_: IllegalArgumentException) {
                    // Decoding can also signal bad input with IllegalArgumentException; it gets
                    // the same 502 mapping, while any other exception still propagates.
                    invalidControlPlaneResponse()
                }
            }
        }
    }

    // Builds a fixed 502 Bad Gateway with a JSON ErrorResponse, marking the fault as upstream
    // rather than in the caller's request.
    private fun invalidControlPlaneResponse(): AssessmentPortalArtifactGatewayResult.Rejected =
        AssessmentPortalArtifactGatewayResult.Rejected(
            status = HttpStatusCode.BadGateway.value,
            body = json.encodeToString(
                ErrorResponse(
                    "CONTROL_PLANE_RESPONSE_INVALID",
                    "The Control Plane returned an invalid portal artifact response",
                ),
            ),
            contentType = ContentType.Application.Json.toString(),
        )
}
