/*
 * Declares the calls the host makes to an artifact authority, each scoped by tenant and returning
 * AssessmentPortalArtifactGatewayResult: register an artifact, list a tenant's artifacts, fetch
 * one by artifact ID and fetch one by purchase order ID. Every call has two overloads; the
 * extended one adds hostedPrincipal and staffRealm and by default forwards to the plain one. An
 * implementation must therefore supply the four plain methods, and overrides the extended ones
 * only when it uses the caller's identity.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.RegisterAssessmentPortalArtifactRequest
import app.shared.domain.AuthenticatedHuman

interface AssessmentPortalArtifactAuthorityGateway {
    /**
     * Only register takes an idempotency key, and it has no default, so every caller must supply
     * one.
     */
    suspend fun register(
        tenantId: String,
        request: RegisterAssessmentPortalArtifactRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String? = null,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    // By default the hosted principal and realm are ignored.
    suspend fun register(
        tenantId: String,
        request: RegisterAssessmentPortalArtifactRequest,
        correlationId: String?,
        idempotencyKey: String,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> {
        // This overload is reached only when the caller passes hostedPrincipal, even as null,
        // since it has no default; calls without it resolve to the abstract overload.
        return register(tenantId, request, correlationId, idempotencyKey, callerAuthorization)
    }

    suspend fun list(
        tenantId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
    ): AssessmentPortalArtifactGatewayResult<List<AssessmentPortalArtifactAuthorityDto>>

    suspend fun list(
        tenantId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactGatewayResult<List<AssessmentPortalArtifactAuthorityDto>> {
        return list(tenantId, correlationId, callerAuthorization)
    }

    suspend fun get(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    suspend fun get(
        tenantId: String,
        artifactId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> {
        return get(tenantId, artifactId, correlationId, callerAuthorization)
    }

    /**
     * Looks up by purchase order ID but returns the same artifact DTO type as get.
     */
    suspend fun getPurchaseOrder(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>

    suspend fun getPurchaseOrder(
        tenantId: String,
        orderId: String,
        correlationId: String?,
        callerAuthorization: String? = null,
        hostedPrincipal: AuthenticatedHuman?,
        staffRealm: Boolean = false,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto> {
        return getPurchaseOrder(tenantId, orderId, correlationId, callerAuthorization)
    }
}
