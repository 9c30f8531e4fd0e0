/*
 * Renders an assessment report from canonical JSON into HTML and PDF bytes, stores each as a
 * content-addressed artifact, and registers each with an external authority before handing back a
 * package result. renderAndStore renders once, then calls store for the HTML and afterwards for
 * the PDF, each under a child idempotency key derived from the caller's key. store validates the
 * write, finds or inserts a PENDING metadata row keyed by tenant and idempotency key, writes the
 * bytes and reads them back, then asks the gateway to register them and marks the row REGISTERED.
 * A retry with the same key reuses the existing row, so repeated calls settle on one artifact
 * instead of creating new ones. loadGenerated serves bytes only for registered rows whose stored
 * bytes still hash to the recorded digest.
 */
package app.host.artifact

import app.host.persistence.ArtifactRepository
import app.host.persistence.AssessmentPortalArtifact
import app.host.persistence.AssessmentPortalArtifactKind
import app.host.persistence.AssessmentPortalArtifactRegistrationStatus
import app.shared.contracts.http.RegisterGeneratedAssessmentReportArtifactRequest

import java.security.MessageDigest
import java.sql.SQLException
import java.util.UUID

/**
 * Keeps no mutable state of its own. Idempotency lives in the repository rows and the bytes live
 * in the content-addressed store, so separate instances over the same repository and directory
 * reach the same outcomes.
 */
class GeneratedAssessmentReportArtifactService(
    private val repository: ArtifactRepository,
    portalArtifactDir: String,
    private val authorityGateway: GeneratedAssessmentReportArtifactAuthorityGateway,
    private val renderer: AssessmentMaturityReportRenderer = AssessmentMaturityReportRenderer(),
    private val clockMillis: () -> Long = SystemClockMillis,
) {
    /**
     * 25 MiB, which is 26,214,400 bytes. store checks this limit itself and also passes it to the
     * storage layer.
     */
    private val maxBytes = 25L * 1024L * 1024L
    private val storage = HostContentAddressedArtifactStore(
        storageDirectory = portalArtifactDir,
        maxBytes = maxBytes,
    )

    /**
     * The HTML is always stored before the PDF. If the PDF step fails after the HTML succeeded,
     * PartialFailure carries the stored HTML artifact so the caller can see which half completed.
     */
    suspend fun renderAndStore(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        attemptId: String,
        idempotencyKey: String,
        canonicalInputJson: String,
        stage: GeneratedAssessmentReportPackageStage = GeneratedAssessmentReportPackageStage.PREVIEW,
        requestContext: AssessmentReportRendererRequestContext = AssessmentReportRendererRequestContext(),
        correlationId: String? = null,
    ): GeneratedAssessmentReportPackageResult {
        // This uses the same inclusive 8..200 rule as store: a 7-character key is rejected here,
        // before any rendering work is done.
        if (idempotencyKey.length !in 8..200) {
            return GeneratedAssessmentReportPackageResult.Conflict("report render idempotency key is invalid")
        }
        // Only IllegalArgumentException and IllegalStateException from the renderer become
        // Conflict; any other exception propagates to the caller.
        val rendered = try {
            renderer.render(canonicalInputJson)
        } catch (error: IllegalArgumentException) {
            return GeneratedAssessmentReportPackageResult.Conflict(
                error.message ?: "report snapshot cannot be rendered",
            )
        } catch (error: IllegalStateException) {
            return GeneratedAssessmentReportPackageResult.Conflict(
                error.message ?: "report snapshot cannot be rendered",
            )
        }
        // The child key suffix depends on the stage, for example "html" for a preview and
        // "final-html" for a final report. One parent key used for both stages therefore maps to
        // distinct repository rows.
        val htmlResult = store(
            GeneratedAssessmentReportArtifactWrite(
                tenantId = tenantId,
                assessmentId = assessmentId,
                reportId = reportId,
                attemptId = attemptId,
                idempotencyKey = childIdempotencyKey(
                    idempotencyKey,
                    if (stage == GeneratedAssessmentReportPackageStage.PREVIEW) "html" else "final-html",
                ),
                kind = stage.htmlKind,
                bytes = rendered.htmlBytes,
            ),
            requestContext,
            correlationId,
        )
        // No artifact exists yet at this point, so authority and storage failures report a null
        // HTML artifact.
        val html = when (htmlResult) {
            is GeneratedAssessmentReportArtifactResult.Stored -> htmlResult.artifact
            is GeneratedAssessmentReportArtifactResult.Conflict -> return GeneratedAssessmentReportPackageResult.Conflict(htmlResult.message)
            is GeneratedAssessmentReportArtifactResult.AuthorityFailure -> return GeneratedAssessmentReportPackageResult.PartialFailure(
                null,
                htmlResult.message,
            )
            is GeneratedAssessmentReportArtifactResult.StorageFailure -> return GeneratedAssessmentReportPackageResult.PartialFailure(
                null,
                htmlResult.message,
            )
        }
        val pdf = when (val result = store(
            GeneratedAssessmentReportArtifactWrite(
                tenantId = tenantId,
                assessmentId = assessmentId,
                reportId = reportId,
                attemptId = attemptId,
                idempotencyKey = childIdempotencyKey(
                    idempotencyKey,
                    if (stage == GeneratedAssessmentReportPackageStage.PREVIEW) "pdf" else "final-pdf",
                ),
                kind = stage.pdfKind,
                bytes = rendered.pdfBytes,
            ),
            requestContext,
            correlationId,
        )) {
            is GeneratedAssessmentReportArtifactResult.Stored -> result.artifact
            is GeneratedAssessmentReportArtifactResult.Conflict -> return GeneratedAssessmentReportPackageResult.Conflict(result.message)
            is GeneratedAssessmentReportArtifactResult.AuthorityFailure -> return GeneratedAssessmentReportPackageResult.PartialFailure(
                html,
                result.message,
            )
            is GeneratedAssessmentReportArtifactResult.StorageFailure -> return GeneratedAssessmentReportPackageResult.PartialFailure(
                html,
                result.message,
            )
        }
        // The package id is derived only from the stage, the ids and the two content digests.
        // Rendering identical bytes again for the same attempt yields the same packageId.
        return GeneratedAssessmentReportPackageResult.Ready(
            GeneratedAssessmentReportPackage(
                packageId = deterministicPackageId(reportId, attemptId, rendered.htmlDigest, rendered.pdfDigest, stage),
                html = html,
                pdf = pdf,
                rendererId = "assessment-maturity-html",
                rendererVersion = "3",
                renderProfileDigest = rendered.renderProfileDigest,
                pageCount = rendered.pageCount,
            ),
        )
    }

    /**
     * Ordering: validate, fingerprint, find or create the row, confirm the bytes in storage, then
     * register. A row is marked REGISTERED only after its bytes were read back intact and the
     * authority echoed them.
     */
    suspend fun store(
        write: GeneratedAssessmentReportArtifactWrite,
        requestContext: AssessmentReportRendererRequestContext = AssessmentReportRendererRequestContext(),
        correlationId: String? = null,
    ): GeneratedAssessmentReportArtifactResult {
        // Every validation failure returns this same Conflict message, whichever field caused it.
        val invalid = GeneratedAssessmentReportArtifactResult.Conflict("generated report artifact request is invalid")
        if (write.tenantId.isBlank() || write.assessmentId.isBlank() || write.reportId.isBlank() || write.attemptId.isBlank()) {
            return invalid
        }
        // Bytes must be non-empty and at most maxBytes, and the kind must be one of the four
        // generated kinds. An empty payload is rejected here rather than stored.
        if (write.idempotencyKey.length !in 8..200 || write.kind !in GENERATED_KINDS || write.bytes.isEmpty() || write.bytes.size > maxBytes) {
            return invalid
        }

        val digest = sha256(write.bytes)
        val fingerprint = sha256(
            listOf(
                "generated-assessment-report-v1",
                write.assessmentId,
                write.reportId,
                write.attemptId,
                write.kind.name,
                digest,
            ).joinToString("\u001F").toByteArray(Charsets.UTF_8),
        )
        // If the lookup or the insert throws SQLException, a second lookup lets a row written in
        // the meantime be reused. Only when no row exists even then is StorageFailure returned.
        val existing = try {
            repository.generatedReportArtifactByIdempotency(write.tenantId, write.idempotencyKey)
                ?: createPending(write, digest, fingerprint)
        } catch (e: SQLException) {
            repository.generatedReportArtifactByIdempotency(write.tenantId, write.idempotencyKey)
                ?: return GeneratedAssessmentReportArtifactResult.StorageFailure(
                    e.message ?: "generated report metadata is unavailable",
                )
        }
        // Reusing a key with different bytes, scope or kind ends here, because the fingerprint
        // covers all of them.
        if (existing.requestFingerprint != fingerprint) {
            return GeneratedAssessmentReportArtifactResult.Conflict(
                "idempotency key was already used for different generated report content",
            )
        }
        // This compares the scope fields directly against the row as well.
        if (!existing.matchesGeneratedScope(write)) {
            return GeneratedAssessmentReportArtifactResult.Conflict(
                "generated report artifact is already bound to a different report attempt",
            )
        }

        // The fingerprint includes the digest, so once it matches, existing.sha256 is the digest
        // of write.bytes. The bytes are read back and compared byte for byte before any
        // registration.
        try {
            storage.ensureStored(write.bytes, existing.sha256)
            val stored = storage.loadStored(existing.sha256)
            if (!stored.contentEquals(write.bytes)) {
                return GeneratedAssessmentReportArtifactResult.StorageFailure(
                    "generated report artifact bytes did not survive content-addressed storage",
                )
            }
        } catch (e: HostArtifactStorageException) {
            return GeneratedAssessmentReportArtifactResult.StorageFailure(
                e.message ?: "generated report artifact storage is unavailable",
            )
        }

        // A row that is already registered skips the gateway. Its bytes are still re-verified
        // above on every call.
        if (existing.registrationStatus == AssessmentPortalArtifactRegistrationStatus.REGISTERED) {
            return GeneratedAssessmentReportArtifactResult.Stored(existing.toGeneratedArtifact())
        }

        // The same idempotency key is sent to the authority, so a retry after a lost response
        // re-sends an identical request.
        return when (
            val result = authorityGateway.registerGeneratedReportArtifact(
                tenantId = write.tenantId,
                request = RegisterGeneratedAssessmentReportArtifactRequest(
                    assessmentId = write.assessmentId,
                    reportId = write.reportId,
                    attemptId = write.attemptId,
                    artifactId = existing.artifactId,
                    storageReference = existing.storageReference,
                    integrityDigest = existing.sha256,
                    artifactKind = existing.artifactKind.name,
                ),
                idempotencyKey = write.idempotencyKey,
                requestContext = requestContext,
                correlationId = correlationId,
            )
        ) {
            is AssessmentPortalArtifactGatewayResult.Success -> {
                val authority = result.value
                // The authority must echo the same artifact id and the digest (compared ignoring
                // case) and report the status ACTIVE. On any mismatch the row stays PENDING, so a
                // later retry tries registration again.
                if (
                    authority.artifactId != existing.artifactId ||
                    !authority.integrityDigest.equals(existing.sha256, ignoreCase = true) ||
                    authority.status != "ACTIVE"
                ) {
                    GeneratedAssessmentReportArtifactResult.AuthorityFailure(
                        "generated report authority does not match stored bytes",
                    )
                } else {
                    try {
                        // If this update throws, the authority has already accepted the artifact
                        // but the row stays PENDING. A retry with the same key repeats the
                        // registration and then this update.
                        val registered = repository.markAssessmentPortalArtifactRegistered(
                            artifactId = existing.artifactId,
                            authorityVersion = authority.version,
                            registeredAtMillis = clockMillis(),
                        )
                        GeneratedAssessmentReportArtifactResult.Stored(registered.toGeneratedArtifact())
                    } catch (e: SQLException) {
                        GeneratedAssessmentReportArtifactResult.StorageFailure(
                            e.message ?: "generated report metadata could not be completed",
                        )
                    }
                }
            }
            // NotFound and Rejected both leave the row PENDING and are reported as
            // AuthorityFailure.
            AssessmentPortalArtifactGatewayResult.NotFound ->
                GeneratedAssessmentReportArtifactResult.AuthorityFailure("generated report authority was not found")
            is AssessmentPortalArtifactGatewayResult.Rejected ->
                GeneratedAssessmentReportArtifactResult.AuthorityFailure("generated report authority rejected storage registration")
        }
    }

    /**
     * Returns null for every failure (wrong kind, missing row, unregistered row, unreadable or
     * altered bytes) without saying which one occurred.
     */
    fun loadGenerated(
        tenantId: String,
        assessmentId: String,
        reportId: String,
        attemptId: String,
        artifactId: String,
        kind: AssessmentPortalArtifactKind,
    ): ByteArray? {
        if (kind !in GENERATED_KINDS) return null
        val artifact = repository.generatedReportArtifact(
            tenantId = tenantId,
            assessmentId = assessmentId,
            reportId = reportId,
            reportAttemptId = attemptId,
            artifactId = artifactId,
        ) ?: return null
        // A PENDING row is never served, even when its bytes are already on disk.
        if (artifact.artifactKind != kind || artifact.registrationStatus != AssessmentPortalArtifactRegistrationStatus.REGISTERED) {
            return null
        }
        return try {
            // The loaded bytes are hashed again, so content that was changed on disk after
            // registration yields null instead of wrong bytes.
            storage.loadStored(artifact.sha256).takeIf {
                sha256(it).equals(artifact.sha256, ignoreCase = true)
            }
        } catch (e: HostArtifactStorageException) {
            null
        }
    }

    /**
     * Builds the PENDING row and inserts it before returning it. The file name and MIME type
     * follow from whether the kind is one of the HTML kinds.
     */
    private fun createPending(
        write: GeneratedAssessmentReportArtifactWrite,
        digest: String,
        fingerprint: String,
    ): AssessmentPortalArtifact {
        // The artifact id is random, so idempotency depends on the tenant-and-key lookup in store,
        // not on this id.
        val artifactId = "host-generated-assessment-report-${UUID.randomUUID()}"
        return AssessmentPortalArtifact(
            artifactId = artifactId,
            tenantId = write.tenantId,
            assessmentId = write.assessmentId,
            reportId = write.reportId,
            reportAttemptId = write.attemptId,
            idempotencyKey = write.idempotencyKey,
            requestFingerprint = fingerprint,
            fileName = if (write.kind in GENERATED_HTML_KINDS) {
                "ai-maturity-governance-assessment.html"
            } else {
                "ai-maturity-governance-assessment.pdf"
            },
            mimeType = if (write.kind in GENERATED_HTML_KINDS) "text/html" else "application/pdf",
            sizeBytes = write.bytes.size.toLong(),
            sha256 = digest,
            confidentiality = "CONFIDENTIAL",
            storageReference = "host-generated-assessment-report:$artifactId",
            artifactKind = write.kind,
            registrationStatus = AssessmentPortalArtifactRegistrationStatus.PENDING,
            authorityVersion = null,
            createdAtMillis = clockMillis(),
            registeredAtMillis = null,
        ).also { repository.insertAssessmentPortalArtifactPending(it) }
    }

    private fun AssessmentPortalArtifact.toGeneratedArtifact() = GeneratedAssessmentReportArtifact(
        artifactId = artifactId,
        integrityDigest = sha256,
        sizeBytes = sizeBytes,
    )

    private fun AssessmentPortalArtifact.matchesGeneratedScope(
        write: GeneratedAssessmentReportArtifactWrite,
    ) = assessmentId == write.assessmentId &&
        reportId == write.reportId &&
        reportAttemptId == write.attemptId &&
        artifactKind == write.kind

    /**
     * Produces lowercase hex, 64 characters long; for example the byte 0x0A becomes "0a".
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    /**
     * The parent key is hashed, so the child key has a fixed length whatever the parent key's
     * length. For example "report-html-" plus 48 hex characters gives 60 characters, which passes
     * store's 8..200 check.
     */
    private fun childIdempotencyKey(parentKey: String, kind: String): String {
        val digest = sha256(
            "generated-assessment-report-child-key-v1\u001F$kind\u001F$parentKey".toByteArray(Charsets.UTF_8),
        )
        return "report-$kind-${digest.take(48)}"
    }

    /**
     * The result is the prefix followed by the first 32 hex characters of the hash. PREVIEW and
     * final stages use different tags, so the same bytes produce different ids per stage.
     */
    private fun deterministicPackageId(
        reportId: String,
        attemptId: String,
        htmlDigest: String,
        pdfDigest: String,
        stage: GeneratedAssessmentReportPackageStage,
    ): String = "host-assessment-report-package-${sha256(
        listOf(
            if (stage == GeneratedAssessmentReportPackageStage.PREVIEW) {
                "generated-assessment-report-package-v1"
            } else {
                "generated-assessment-final-report-package-v1"
            },
            reportId,
            attemptId,
            htmlDigest,
            pdfDigest,
        ).joinToString("\u001F").toByteArray(Charsets.UTF_8),
    ).take(32)}"

    private companion object {
        /**
         * HTML kinds get an .html file name and text/html; every other generated kind is treated
         * as a PDF.
         */
        val GENERATED_HTML_KINDS = setOf(
            AssessmentPortalArtifactKind.GENERATED_REPORT_HTML,
            AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_HTML,
        )
        /**
         * store and loadGenerated both accept only these four kinds.
         */
        val GENERATED_KINDS = setOf(
            AssessmentPortalArtifactKind.GENERATED_REPORT_HTML,
            AssessmentPortalArtifactKind.GENERATED_REPORT_PDF,
            AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_HTML,
            AssessmentPortalArtifactKind.GENERATED_FINAL_REPORT_PDF,
        )
    }
}
