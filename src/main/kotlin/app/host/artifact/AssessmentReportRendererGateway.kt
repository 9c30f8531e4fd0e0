/*
 * Defines the suspending renderer calls: a render cycle keyed by review and attempt, a final cycle
 * keyed by report and finalization, and artifact reads. Each call takes a tenant, an assessment, a
 * request context and a nullable correlation id, and all but the snapshot read return
 * AssessmentPortalArtifactGatewayResult.
 */
package app.host.artifact

import app.shared.contracts.http.AssessmentReportArtifactResolutionDto
import app.shared.contracts.http.AssessmentReportFinalizationPreparationDto
import app.shared.contracts.http.AssessmentReportRenderPreparationDto
import app.shared.contracts.http.CompleteAssessmentReportRenderRequest

interface AssessmentReportRendererGateway {
    /**
     * Starts a render from a reviewId; this and the other five state-changing calls take an
     * idempotencyKey, which the resolve calls lack.
     */
    suspend fun prepare(
        tenantId: String,
        assessmentId: String,
        reviewId: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportRenderPreparationDto>

    /**
     * Finishes the attempt named by attemptId and yields the resolved artifact, where fail yields
     * only Unit.
     */
    suspend fun complete(
        tenantId: String,
        assessmentId: String,
        attemptId: String,
        request: CompleteAssessmentReportRenderRequest,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto>

    /**
     * Ends an attempt with a failureCode string and carries no payload on success.
     */
    suspend fun fail(
        tenantId: String,
        assessmentId: String,
        attemptId: String,
        failureCode: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<Unit>

    /**
     * Starts a final render addressed by reportId and returns a finalization preparation rather
     * than a render preparation.
     */
    suspend fun prepareFinal(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportFinalizationPreparationDto>

    /**
     * Needs both reportId and finalizationId, and reuses the request type that complete takes.
     */
    suspend fun completeFinal(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        finalizationId: String,
        request: CompleteAssessmentReportRenderRequest,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto>

    suspend fun failFinal(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        finalizationId: String,
        failureCode: String,
        idempotencyKey: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<Unit>

    suspend fun resolvePreview(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto>

    /**
     * Takes no report id, so the released artifact is looked up by tenant and assessment alone.
     */
    suspend fun resolveReleased(
        tenantId: String,
        assessmentId: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): AssessmentPortalArtifactGatewayResult<AssessmentReportArtifactResolutionDto>

    /**
     * Defaults to null, so an implementation that does not override it reports no snapshot, and
     * callers must handle null.
     */
    suspend fun resolveReleasedInputSnapshot(
        tenantId: String,
        assessmentId: String,
        requestContext: AssessmentReportRendererRequestContext,
        correlationId: String?
    ): String? = null
}
