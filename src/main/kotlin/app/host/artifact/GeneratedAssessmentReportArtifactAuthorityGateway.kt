/*
 * Declares the registration call for generated report artifacts, which returns a gateway result
 * wrapping the artifact authority DTO.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentPortalArtifactAuthorityDto
import app.shared.contracts.http.RegisterGeneratedAssessmentReportArtifactRequest

/**
 * Callers may omit the request context and correlation id, which default to a no-argument context
 * and no correlation id.
 */
interface GeneratedAssessmentReportArtifactAuthorityGateway {
    /**
     * Non-success responses and contract drift remain visible through
     * [AssessmentPortalArtifactGatewayResult.Rejected].
     */
    suspend fun registerGeneratedReportArtifact(
        tenantId: String,
        request: RegisterGeneratedAssessmentReportArtifactRequest,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext = AssessmentReportRendererRequestContext(),
        correlationId: String? = null,
    ): AssessmentPortalArtifactGatewayResult<AssessmentPortalArtifactAuthorityDto>
}
